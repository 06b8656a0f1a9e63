package com.rennoren.polytopefactory;

import java.util.Arrays;

/**
 * Calculates a rotation transform from the edges meeting at a vertex.
 */
public class TransformFromAngle
{
	private static final double ERROR_MARGIN = 1e-9;

	private final int dim;
	/**
	 * Scratch buffers reused and overwritten on every call, so one instance serves one call at a
	 * time.
	 */
	private final double[] incoming;
	private final double[] outgoing;

	/**
	 * Create a transform object for a space of given dimension.
	 * @param dim dimension
	 */
	public TransformFromAngle(int dim)
	{
		this.dim = dim;
		incoming = new double[dim];
		outgoing = new double[dim];
	}

	/**
	 * Make a transform that rotates, within the plane of the two edges meeting at a vertex,
	 * the previous vertex onto the direction of the next vertex.
	 *
	 * @param vertex vertex where the edges meet
	 * @param nextVertex adjacent vertex, on outgoing edge
	 * @param prevVertex adjacent vertex, on incoming edge
	 * @param transform array that will be loaded with the transform
	 * @return angle of the rotation (in radians)
	 */
	public double makeTransformFromAngle(double[] vertex, double[] nextVertex, double[] prevVertex, double[][] transform)
	{
		int dim = this.dim;
		double[] incoming = this.incoming;
		double[] outgoing = this.outgoing;

		vecSub(vertex, prevVertex, incoming, dim);
		vecSub(nextVertex, vertex, outgoing, dim);
		PolytopeFactory.normalizeVec(incoming, dim);
		PolytopeFactory.normalizeVec(outgoing, dim);

		double cosAngle = PolytopeFactory.dotProduct(incoming, outgoing, dim);

		// A cosine near 1 (edges in line) or near -1 (edge doubling back) leaves no unique
		// rotation plane.
		if (Math.abs(cosAngle - 1) < ERROR_MARGIN)
			throw new RuntimeException("programming error");

		if (Math.abs(cosAngle + 1) < ERROR_MARGIN)
			throw new RuntimeException("programming error");

		// This removes the incoming component, so after normalizing, outgoing is a unit vector
		// orthogonal to incoming in the same plane.
		for (int iDim = 0; iDim < dim; ++iDim)
			outgoing[iDim] -= cosAngle * incoming[iDim];

		PolytopeFactory.normalizeVec(outgoing, dim);

		double px, py, rx, ry;
		// Coordinates of prevVertex (px, py) and nextVertex (rx, ry) in the orthonormal (incoming,
		// outgoing) basis of the plane.
		px = PolytopeFactory.dotProduct(prevVertex, incoming, dim);
		py = PolytopeFactory.dotProduct(prevVertex, outgoing, dim);
		rx = PolytopeFactory.dotProduct(nextVertex, incoming, dim);
		ry = PolytopeFactory.dotProduct(nextVertex, outgoing, dim);

		// Dividing by the squared length of prevVertex's projection scales the sine and cosine.
		// atan2 below depends only on their ratio.
		double hypot2 = px*px + py*py;
		double sinAngle = (rx*py - px*ry) / hypot2;
		cosAngle = (px*rx + py*ry) / hypot2;

		// Each row is identity, minus the projection onto the plane, plus the in-plane rotation.
		// Components orthogonal to the plane pass unchanged. transform must already hold dim rows
		// of length dim.
		for (int iRow = 0; iRow < dim; ++iRow) {
			double[] matrixRow = transform[iRow];

			Arrays.fill(matrixRow, 0);
			matrixRow[iRow] = 1;

			double vIncomingi = incoming[iRow];
			double vOutgoingi = outgoing[iRow];

			for (int iCol = 0; iCol < dim; ++iCol) {
				double vIncomingiCol = incoming[iCol];
				double vOutgoingiCol = outgoing[iCol];

				matrixRow[iCol] -= vIncomingi * vIncomingiCol + vOutgoingi * vOutgoingiCol;
				matrixRow[iCol] += vIncomingiCol * (cosAngle * vIncomingi - sinAngle * vOutgoingi) +
						vOutgoingiCol * (sinAngle * vIncomingi + cosAngle * vOutgoingi);
			}
		}

		// atan2 gives the angle in the range -pi to pi.
		return Math.atan2(sinAngle, cosAngle);
	}

	/*
	Static helper methods.
	 */

	private static void vecSub(double[] minuend, double[] subtrahend, double[] difference, int length)
	{
		for (int i = 0; i < length; ++i)
			difference[i] = minuend[i] - subtrahend[i];
	}
}
