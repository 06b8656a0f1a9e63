package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;

import java.util.Comparator;

/**
 * Comparison operator for polytopes that have been put into a standard form.  Polytopes are
 * ordered by dimension, then (optionally) by vertices, then by element lists level by level.
 */
public class StandardizedPolytopeComparator implements Comparator<FullPolytope>
{
	private VertComparator vertComparator = new VertComparator();
	private ElemComparator elemComparator = new ElemComparator();
	private boolean compareVertices;
	/**
	 * Overwritten by every compare call, so getLastDiffLevel reports only the most recent
	 * comparison made through this instance.
	 */
	private int diffLevel;

	/**
	 * Set up the comparator to compare vertices or not, as given by the parameter to the constructor.
	 * @param compareVertices true if polytope vertices should be compared, false to ignore them
	 */
	public StandardizedPolytopeComparator(boolean compareVertices)
	{
		super();
		this.compareVertices = compareVertices;
	}

	/**
	 * @see Comparator#compare(Object,Object)
	 * @see FullPolytope
	 */
	public int compare(FullPolytope polytope1, FullPolytope polytope2)
	{
		int dim = polytope1.dim;

		if (dim < polytope2.dim) {
			// The level is the larger dimension plus one; for example, dimensions 3 and 4 give 5.
			diffLevel = polytope2.dim + 1;
			return -1;
		}

		if (dim > polytope2.dim) {
			diffLevel = dim + 1;
			return 1;
		}

		int result;

		if (compareVertices) {
			result = compareVerts(polytope1.verts, polytope2.verts);
			if (result != 0) {
				diffLevel = 0;
				return result;
			}
		}

		// Levels run from 1 to dim inclusive, so elems needs at least dim + 1 entries. Level 0 is
		// left to the vertex test above.
		for (int level = 1; level <= dim; ++level) {
			result = compareElems(polytope1.elems[level], polytope2.elems[level]);
			if (result != 0) {
				diffLevel = level;
				return result;
			}
		}

		diffLevel = -1;
		return 0;
	}

	/**
	 * Return the "level" at which the last compared polytopes differed.  -1 means they did not differ.
	 * A 0 means the vertices differed.  A 1 means the edge lists differed.  A 2 means the 2-face lists
	 * differed, etc.  A value of the larger dimension plus one means the dimensions differed.
	 * @return the "level" at which the polytopes differed
	 */
	public int getLastDiffLevel()
	{
		return diffLevel;
	}

	/**
	 * Lexicographic: the first differing vertex decides. If one list is a prefix of the other, the
	 * shorter list sorts first.
	 */
	private int compareVerts(double[][] vertices1, double[][] vertices2)
	{
		int vertexCount = Math.min(vertices1.length, vertices2.length);
		for (int iVertex = 0; iVertex < vertexCount; ++iVertex) {
			int result = vertComparator.compare(vertices1[iVertex], vertices2[iVertex]);
			if (result != 0)
				return result;
		}

		if (vertices1.length < vertices2.length)
			return -1;
		else if (vertices1.length > vertices2.length)
			return 1;

		return 0;
	}

	/**
	 * Same ordering rule as compareVerts, applied to element index lists with ElemComparator.
	 */
	private int compareElems(int[][] elements1, int[][] elements2)
	{
		int elementCount = Math.min(elements1.length, elements2.length);
		for (int iElement = 0; iElement < elementCount; ++iElement) {
			int result = elemComparator.compare(elements1[iElement], elements2[iElement]);
			if (result != 0)
				return result;
		}

		if (elements1.length < elements2.length)
			return -1;
		else if (elements1.length > elements2.length)
			return 1;

		return 0;
	}
}
