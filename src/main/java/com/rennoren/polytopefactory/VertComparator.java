package com.rennoren.polytopefactory;

import java.util.Comparator;

/**
 * Vertex comparator.  (Compare two doubles within a margin of error, sequentially, to compare two vertex vectors.)
 */
public class VertComparator implements Comparator<double[]>
{
	/**
	 * Error margin.
	 */
	private static final double ERROR_MARGIN = 1e-8;

	/**
	 * @see Comparator#compare(Object,Object)
	 */
	public int compare(double[] vert1, double[] vert2)
	{
		// Only vert1's length is iterated, so vert2 must be at least as long. Coordinates within
		// 1e-8 count as equal, e.g. 0.5 and 0.500000005.
		int l = vert1.length;

		for (int i = 0; i < l; ++i) {
			double d1 = vert1[i];
			double d2 = vert2[i];

			if (d1 < d2 - ERROR_MARGIN)
				return -1;
			else if (d1 > d2 + ERROR_MARGIN)
				return 1;
		}

		return 0;
	}
}
