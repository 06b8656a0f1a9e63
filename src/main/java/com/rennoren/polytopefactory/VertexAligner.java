package com.rennoren.polytopefactory;

import com.rennoren.det.DetEval;

import java.util.Arrays;

/**
 * Transformation matrix-based vertex aligner.  (Compares the vertices of two polytopes
 * and finds a transform matrix that overlays the two sets of vertices.)
 */
public class VertexAligner
{
	private static final double ERROR_MARGIN = 1e-8;

	private static VertComparator vertComparator = new VertComparator();

	/**
	 * Arbitrary distinct codes, checked before any work is done.
	 */
	public static final int DETSIGN_POS = 101;
	public static final int DETSIGN_NEG = 102;
	public static final int DETSIGN_DONTCARE = 103;

	/**
	 * Constructor (private)
	 */
	private VertexAligner()
	{
	}

	/**
	 * Same as the six-argument version, requiring a non-negative determinant.
	 */
	public static double[][] alignVerts(double[][] verts1, int origin1, double[][] verts2, int origin2,
		int dim)
	{
		return alignVerts(verts1, origin1, verts2, origin2, dim, DETSIGN_POS);
	}

	/**
	 * Find a transform matrix that maps the verts of one polytope onto the verts of the other.
	 * @param verts1 vertices of first polytope
	 * @param origin1 index of vertex in first polytope to use as origin
	 * @param verts2 vertices of second polytope
	 * @param origin2 index of vertex in second polytope to use as origin
	 * @param dim number of spatial dimensions
	 * @param detSign whether the determinant of the transform matrix should be positive, negative,
	 * or any sign
	 * @return the transformation matrix
	 * @throws AlignVertsException if the transformation is not possible
	 */
	public static double[][] alignVerts(double[][] verts1, int origin1, double[][] verts2, int origin2,
		int dim, int detSign)
	{
		/*
		 * We assume that each set of verts contains the origin.
		 */
		if (verts2.length != verts1.length)
			throw new AlignVertsException("verts1 length is " + verts1.length + ", verts2.length is " + verts2.length);

		if (detSign != DETSIGN_POS && detSign != DETSIGN_NEG && detSign != DETSIGN_DONTCARE)
			throw new IllegalArgumentException("detSign");

		// Both lists drop their origin and are sorted by squared distance, so index i in each
		// refers to the same distance rank.
		Vert[] verts1Processed = initVerts(verts1, origin1, dim);
		Vert[] verts2Processed = initVerts(verts2, origin2, dim);

		int vertexCount = verts1Processed.length;

		// A cheap rejection: the sorted squared distances must agree pointwise before any search
		// is tried.
		for (int iVertex = 0; iVertex < vertexCount; ++iVertex)
			if (Math.abs(verts1Processed[iVertex].dot - verts2Processed[iVertex].dot) > ERROR_MARGIN)
				throw new AlignVertsException("vertex spacings are different");

		// Make a sorted version of verts2.

		double[][] sortedVerts2 = new double[verts2.length][dim];
		// This copies row references only. The sort then reorders the new outer array and leaves
		// verts2 untouched.
		System.arraycopy(verts2, 0, sortedVerts2, 0, verts2.length);

		// Sorted with the same comparator that binarySearch uses below.
		Arrays.sort(sortedVerts2, vertComparator);

		// Make some working variables we'll need.

		double[] vecTmp = new double[dim];
		double[][] basis = findBasis(verts1Processed, dim);

		// The first dim rows of basis are the orthonormal basis built from verts1.
		
		double[][] vertexListPerUnitIndex = new double[dim][];
		System.arraycopy(basis, 0, vertexListPerUnitIndex, 0, dim);

		// The last row of basis holds the squared lengths of the vertices that produced each basis row.

		double[] basisRowDots = basis[dim];

		// For each basis row, this gives the contiguous range [start, limit) of verts2Processed
		// whose squared length matches that row's source vertex.
		int[][] setAndLimit = makeSets(basisRowDots, verts2Processed, dim);

		int[] setForUnitIndex = setAndLimit[0];
		int[] setLimitForUnitIndex = setAndLimit[1];

		int[] subunitIndices = new int[dim];
		// These start values make the first pass carry all the way back to index 0. For dim 3, the
		// pointer drops 2, 1, 0, index 0 steps to its set start, and indices 1 and 2 reset to
		// theirs.
		subunitIndices[0] = setForUnitIndex[0] - 1;

		for (int iDim = 1; iDim < dim; ++iDim)
			subunitIndices[iDim] = setLimitForUnitIndex[iDim] - 1;

		int subunitIndexPtr = dim - 1;
		// Number of leading basisInverted rows that stayed independent in the last makeBasis call.
		int maxBasisSize = 0;
		double[][] basisInverted = new double[dim][dim];
		double[][] matrix = new double[dim][dim];
		DetEval detEval = null;
		
		if (detSign != DETSIGN_DONTCARE)
			detEval = new DetEval(dim);

		// Scan through every possible combination of vertices from verts2 that could have a matrix transform
		// to align with verts1.

		for (;;) {
			// Odometer enumeration. The digit at the pointer steps forward. At its set limit it
			// carries to the previous digit, and exhausting digit 0 means no alignment exists.
			int toppedSubunitVertIdx = 1 + subunitIndices[subunitIndexPtr];

			if (toppedSubunitVertIdx == setLimitForUnitIndex[subunitIndexPtr]) {
				/*
				 * Vertex subunitIndexPtr would be in the wrong set.  Back up to an
				 * earlier vertex subunitIndexPtr.
				 */
				subunitIndexPtr--;

				if (subunitIndexPtr < 0)
					throw new AlignVertsException("could not align verts");

				continue;
			}

			int oldSubunitIndexPtr = subunitIndexPtr;

			subunitIndices[subunitIndexPtr] = toppedSubunitVertIdx;

			// Every later digit restarts at the beginning of its set.
			while (subunitIndexPtr < dim - 1) {
				++subunitIndexPtr;
				subunitIndices[subunitIndexPtr] = setForUnitIndex[subunitIndexPtr];
			}

			// A change past maxBasisSize leaves the dependent row unchanged, so this combination
			// cannot give a full basis. When maxBasisSize is dim, this test never skips.
			if (oldSubunitIndexPtr > maxBasisSize)
				/*
				 * We still have a basis at (at least) maxBasisSize, so skip until we
				 * find a new basisSize.
				 */

				continue;

			// Rows before oldSubunitIndexPtr keep their indices, so only rows from there on are
			// rebuilt.
			maxBasisSize = makeBasis(verts2Processed, subunitIndices, basisInverted, oldSubunitIndexPtr, dim);

			// Take the sum of matrix products.

			clearMatrix(matrix, dim);

			// The matrix is the sum of outer products u_i w_i^T, sending each basisInverted row
			// w_j to verts1 basis row u_j when both sets are orthonormal.
			for (int iDim = 0; iDim < dim; ++iDim) {
				double[] vertexListForCurUnitIndex = vertexListPerUnitIndex[iDim];
				double[] basisInvertedRow = basisInverted[iDim];

				for (int iRow = 0; iRow < dim; ++iRow)
					for (int iCol = 0; iCol < dim; ++iCol)
						matrix[iRow][iCol] += vertexListForCurUnitIndex[iRow] * basisInvertedRow[iCol];
			}

			// Determinant test if requested.

			switch (detSign) {
				// Only negative determinants are skipped, so a zero determinant passes. With
				// DETSIGN_DONTCARE, detEval stays null and is never called.
				case DETSIGN_POS:
					if (detEval.det(matrix) < 0)
						continue;
					break;

				case DETSIGN_NEG:
					if (detEval.det(matrix) > 0)
						continue;
					break;
			}

			// Try each vertex to see if it matches up.

			boolean success = true;

			// The raw verts1 coordinates are transformed, and every image must match some verts2
			// entry within 1e-8 per coordinate. The first miss resumes the enumeration.
			for (double[] verts1Vec : verts1) {
				PolytopeFactory.vecTransform(matrix, verts1Vec, vecTmp, dim);

				if (Arrays.binarySearch(sortedVerts2, vecTmp, vertComparator) < 0) {
					success = false;
					break;
				}
			}

			if (success)
				return matrix;
		}
	}

	// Helper functions.
			
	private static void clearMatrix(double[][] matrix, int dim)
	{
		for (int i = 0; i < dim; ++i)
			Arrays.fill(matrix[i], 0);
	}
	
	/**
	 * Gram-Schmidt from firstIdx on, assuming earlier rows are already orthonormal. Returns the
	 * first row that reduces to zero, or dim if all rows are independent.
	 */
	private static int makeBasis(Vert[] verts2, int[] subunitIndices, double[][] basis, int firstIdx, int dim)
	{
		for (int iUnitIndex = firstIdx; iUnitIndex < dim; ++iUnitIndex) {
			double[] curBasisRow = basis[iUnitIndex];

			System.arraycopy(verts2[subunitIndices[iUnitIndex]].vec, 0, curBasisRow, 0, dim);

			for (int iPrevBasisRow = 0; iPrevBasisRow < iUnitIndex; ++iPrevBasisRow) {
				double[] prevBasisRow = basis[iPrevBasisRow];

				double iProd = PolytopeFactory.dotProduct(prevBasisRow, curBasisRow, dim);

				for (int iCol = 0; iCol < dim; ++iCol)
					curBasisRow[iCol] -= iProd * prevBasisRow[iCol];
			}

			if (vecIsZero(curBasisRow, dim))
				return iUnitIndex;

			PolytopeFactory.normalizeVec(curBasisRow, dim);
		}

		return dim;
	}

	/**
	 * Greedy, taking shortest vectors first and skipping dependent ones. Row dim records each
	 * chosen vertex's squared length. Throws if fewer than dim vectors are independent.
	 */
	private static double[][] findBasis(Vert[] verts, int dim)
	{
		int nVerts = verts.length;
		double[][] basis = new double[dim + 1][dim];
		int curUnitIndex = 0;

		for (int iVert = 0; iVert < nVerts; ++iVert) {
			double[] curBasisRow = basis[curUnitIndex];

			System.arraycopy(verts[iVert].vec, 0, curBasisRow, 0, dim);

			for (int iPrevBasisRow = 0; iPrevBasisRow < curUnitIndex; ++iPrevBasisRow) {
				double[] prevBasisRow = basis[iPrevBasisRow];

				double iProd = PolytopeFactory.dotProduct(prevBasisRow, curBasisRow, dim);

				for (int iCol = 0; iCol < dim; ++iCol)
					curBasisRow[iCol] -= iProd * prevBasisRow[iCol];
			}

			if (vecIsZero(curBasisRow, dim))
				continue;

			PolytopeFactory.normalizeVec(curBasisRow, dim);

			basis[dim][curUnitIndex] = verts[iVert].dot;

			++curUnitIndex;

			if (curUnitIndex == dim)
				return basis;
		}

		throw new AlignVertsException("can't make a basis");
	}

	/**
	 * Relies on vertArray being sorted by dot so equal lengths are contiguous. For example, dots
	 * [1,1,2,2,2] with target 2 give start 2 and limit 5.
	 */
	private static int[][] makeSets(double[] dotsForEachUnitIndex, Vert[] vertArray, int dim)
	{
		int[] setForUnitIndex = new int[dim];
		int[] setLimitForUnitIndex = new int[dim];

		for (int iUnitIndex = 0; iUnitIndex < dim; ++iUnitIndex) {
			double dotWithUnitIndex = dotsForEachUnitIndex[iUnitIndex];

			int setStart = -1;
			int setLimit = vertArray.length;

			for (int i = 0; i < vertArray.length; ++i) {
				if (Math.abs(vertArray[i].dot - dotWithUnitIndex) < ERROR_MARGIN) {
					if (setStart == -1)
						setStart = i;
				} else if (setStart != -1) {
					setLimit = i;
					break;
				}
			}

			if (setStart == -1)
				throw new AlignVertsException("unable to match distances");

			setForUnitIndex[iUnitIndex] = setStart;
			setLimitForUnitIndex[iUnitIndex] = setLimit;
		}

		return new int[][] { setForUnitIndex, setLimitForUnitIndex };
	}
	
	private static boolean vecIsZero(double[] vec, int dim)
	{
		for (int i = 0; i < dim; ++i)
			if (Math.abs(vec[i]) > ERROR_MARGIN)
				return false;

		return true;
	}

	/**
	 * Returns numVerts - 1 entries, each relative to verts[originIdx], sorted by squared length.
	 */
	private static Vert[] initVerts(double[][] verts, int originIdx, int dim)
	{
		double[] origin = verts[originIdx];
		int numVerts = verts.length;
		Vert[] verts2 = new Vert[numVerts - 1];

		int i = 0;

		for (int iVert = 0; iVert < numVerts; ++iVert) {
			if (iVert == originIdx)
				continue;

			Vert vert2 = new Vert();
			verts2[i++] = vert2;

			vert2.vec = vecDiff(verts[iVert], origin, dim);
			vert2.dot = PolytopeFactory.dotProduct(vert2.vec, vert2.vec, dim);
		}

		Arrays.sort(verts2);
		return verts2;
	}

	private static double[] vecDiff(double[] minuend, double[] subtrahend, int length)
	{
		double[] diff = new double[length];

		for (int i = 0; i < length; ++i)
			diff[i] = minuend[i] - subtrahend[i];

		return diff;
	}

	/*
	Vert inner class.
	 */

	/**
	 * Basically a vertex, with an added dot attribute.
	 */
	private static class Vert implements Comparable<Vert>
	{
		/**
		 * Vertex, relative to the origin vertex.
		 */
		double[] vec;
		/**
		 * Dot product of vec with itself.
		 */
		double dot;

		/**
		 * The squared length is compared exactly, and ties fall back to the tolerant coordinate
		 * comparison.
		 */
		public int compareTo(Vert vert2)
		{
			if (dot < vert2.dot)
				return -1;
			if (dot > vert2.dot)
				return 1;

			return vertComparator.compare(vec, vert2.vec);
		}
	}

	/*
	Exceptions.
	 */

	public static class AlignVertsException extends RuntimeException
	{
		public AlignVertsException(String s)
		{
			super(s);
		}
	}
}
