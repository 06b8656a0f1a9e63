package com.rennoren.quat;

/**
 * <p>Methods dealing with isoclinic rotations.  Any rotation in four spatial
 * dimensions can be decomposed into the product of a left and a right
 * isoclinic rotation.</p>
 */
public class Isoclinic {

	private static final double ERROR_MARGIN = 0.00000001;
	
    // reused work matrix
	private double associateMatrix[][] = new double[4][4];	

	/**
	 * Calculates the left and right isoclinic components of a rotation matrix.
	 * Creates a new return array to hold the answer.  The first element of the
	 * array is the left isoclinic component, the second is the right-handed
	 * one.
	 * 
	 * @param m a four-by-four rotation matrix
	 * @return an array of two four-vectors, the left-handed and right-handed
	 * isoclinic components of m.
	 * @throws IllegalArgumentException if <tt>m</tt> is not a
	 * four-by-four unitary matrix
	 */
	public double[][] decompose (double[][] m) {
		double ret[][] = new double[2][4];

		decompose(m, ret);

		return ret;
	}

	/**
	 * Calculates the left and right isoclinic components of a rotation matrix.
	 * Places the result in the second argument.  The first element of
	 * the array is the left isoclinic component, the second is the right-handed
	 * one.
	 * 
	 * @param m a four-by-four rotation matrix
	 * @param ret where the result goes,  a two-by-four array.  The first
     * four-vector is the left-handed component, and the second is the
     * right-handed one.
	 * @throws IllegalArgumentException if <tt>m</tt> is not a
	 * four-by-four unitary matrix
	 */
	public void decompose (double[][] m, double[][] ret) {

        // ret needs two rows of at least four elements each; both rows are overwritten.
        double leftSide[] = ret[0];
        double rightSide[] = ret[1];

		// Calls on one instance share this work matrix, so one instance must not run decompose on
		// two threads at once.
		double associateMatrix[][] = this.associateMatrix;
		// For the identity, row 0 of the associate matrix is [4, 0, 0, 0] and every other entry is
		// 0.
		getAssociateMatrix (m, associateMatrix);

        // find largest row vector in main matrix, and assume that
        // this is the right isoclinic component
        int rowIx = -1;
        double sumSq = 0;
        double largestSumSq = 0;

        for (int i=0; i<4; i++) {
            double sqThisRow = getVecSumSq(associateMatrix[i]);
            sumSq += sqThisRow;
            // The i==0 test picks an index even when every row is zero.
            if (i==0 || sqThisRow > largestSumSq) {
                rowIx = i;
                largestSumSq = sqThisRow;
            }
        }

        // For a rotation the squares of the associate entries total 16, as in the identity
        // example. Because the four rows share that total, the largest row has at least 4, so
        // normalizing it never divides by zero.
        if (Math.abs(sumSq - 16) > ERROR_MARGIN) {
            throw new IllegalArgumentException ("m is not a rotation");
        }

        System.arraycopy(associateMatrix[rowIx], 0, rightSide, 0, 4);
        normalizeVec(rightSide);

        // similarly, grab largest column vector
        int colIx = -1;
        largestSumSq = 0;
        
        for (int i=0; i<4; i++) {
            // The same bound holds for columns: the largest has a sum of squares of at least 4.
            double sqThisCol = getColSq(associateMatrix, i);
            if (i==0 || sqThisCol > largestSumSq) {
                colIx = i;
                largestSumSq = sqThisCol;
            }
        }

        for (int i=0; i<4; i++) {
            leftSide[i] = associateMatrix[i][colIx];
        }

        normalizeVec(leftSide);

        // the signs of the two isoclinic components are determined by the
        // row and column we've chosen.  The element at the corresponding
        // position of the main matrix must be positive.  However, two
        // solutions are always possible so we arbitrarily choose one by
        // saying that leftSide[0] is always positive (this arrangement
        // always has left-hand component [1 0 0 0] when the whole matrix
        // is the identity).

        int maxLeftColIx = -1;
        double maxVal = 0;

        for (int i=0; i<4; i++) {
            double thisSq = leftSide[i]*leftSide[i];
            // leftSide has unit length, so its largest square is at least 0.25 and maxLeftColIx is
            // always set.
            if (thisSq > maxVal) {
                maxVal = thisSq;
                maxLeftColIx = i;
            }
        }

        boolean flipLeft = false, flipRight = false;

        // The chosen components and the associate entry they meet at must have a positive product;
        // only the right side is flipped here, and the left sign is settled next.
        if (leftSide[maxLeftColIx]*rightSide[colIx]*associateMatrix[maxLeftColIx][colIx] < 0) {
            flipRight = true;
        }

        // if leftSide[0] is not positive, invert both components
        if (leftSide[0] < 0) {
            // Flipping both sides leaves every product leftSide[i]*rightSide[j] unchanged, so the
            // sign test above still holds.
            flipLeft = !flipLeft;
            flipRight = !flipRight;
        }

        if (flipLeft) {
            for (int i=0; i<4; i++) {
                leftSide[i] = -leftSide[i];
            }
        }

        if (flipRight) {
            for (int i=0; i<4; i++) {
                rightSide[i] = -rightSide[i];
            }
        }
	}

	/**
	 * Make unit-length.
	 */
	private static void normalizeVec (double vec[]) {
		// A zero vector would give infinite or NaN results; decompose only passes vectors whose
		// sum of squares is at least 4.
		double sumSq = getVecSumSq(vec);
		double norm = 1 / Math.sqrt(sumSq);
		for (int i=0; i<4; i++) {
			vec[i] *= norm;
		}
	}


	/**
	 * Sum the squares of a column in a matrix.
	 */
	private static double getColSq (double m[][], int col) {
		double ret = 0;
		for (int i=0; i<4; i++) {
			double v = m[i][col];
			ret += v*v;
		}
		return ret;
	}

	/**
	 * Sum the squares of a vector.
	 */
	private static double getVecSumSq (double v[]) {
		double sumSq = 0;
		for (int j=0; j<4; j++) {
			double x = v[j];
			sumSq += x*x;
		}

		return sumSq;
	}
	
    /**
     * Makes the "associate matrix" of a unitary matrix -- required in
     * order to extract the isoclinic components of a unitary matrix.
     * The result is written into the second argument.
     */
    public static  void getAssociateMatrix (double m[][], double associateMatrix[][]) {
        // Entries are written while m is still being read, so associateMatrix must not be the same
        // array as m.
        associateMatrix[0][0]=(m[0][0]+m[1][1]+m[2][2]+m[3][3]);
        associateMatrix[0][1]=(-m[0][1]+m[1][0]+m[2][3]-m[3][2]);
        associateMatrix[0][2]=(-m[0][2]-m[1][3]+m[2][0]+m[3][1]);
        associateMatrix[0][3]=(-m[0][3]+m[1][2]-m[2][1]+m[3][0]);
        associateMatrix[1][0]=(-m[0][1]+m[1][0]-m[2][3]+m[3][2]);
        associateMatrix[1][1]=(-m[0][0]-m[1][1]+m[2][2]+m[3][3]);
        associateMatrix[1][2]=(m[0][3]-m[1][2]-m[2][1]+m[3][0]);
        associateMatrix[1][3]=(-m[0][2]-m[1][3]-m[2][0]-m[3][1]);
        associateMatrix[2][0]=(-m[0][2]+m[1][3]+m[2][0]-m[3][1]);
        associateMatrix[2][1]=(-m[0][3]-m[1][2]-m[2][1]-m[3][0]);
        associateMatrix[2][2]=(-m[0][0]+m[1][1]-m[2][2]+m[3][3]);
        associateMatrix[2][3]=(m[0][1]+m[1][0]-m[2][3]-m[3][2]);
        associateMatrix[3][0]=(-m[0][3]-m[1][2]+m[2][1]+m[3][0]);
        associateMatrix[3][1]=(m[0][2]-m[1][3]+m[2][0]-m[3][1]);
        associateMatrix[3][2]=(-m[0][1]-m[1][0]-m[2][3]-m[3][2]);
        associateMatrix[3][3]=(-m[0][0]+m[1][1]+m[2][2]-m[3][3]);
    }

	/**
	 * Creates a four-by-four unitary matrix representing left isoclinic
	 * rotation by a quaternion.
	 * 
	 * @param quat the quaternion
	 * @return a four-by-four unitary matrix.  The four dimensions of this
	 * matrix correspond to the four dimensions of the quaternion.
	 */
	public static double[][] quatToLeftIsoclinicMatrix (double... quat) {
		// Accepts either an array or four separate doubles.
		if (quat.length != 4) {
			throw new IllegalArgumentException ("quat");
		}

		double a=quat[0];
        double b=quat[1];
        double c=quat[2];
        double d=quat[3];
        
        // This matrix times a column p equals quatMultiply(quat, p). For example, row 1 gives b*p0
        // + a*p1 - d*p2 + c*p3, the i part of quat*p.
        double ret[][] = new double[][] {
			{ a, -b, -c, -d },
			{ b,  a, -d,  c },
			{ c,  d,  a, -b },
			{ d, -c,  b,  a }
        };
        
        return ret;
	}

	/**
	 * Creates a four-by-four unitary matrix representing right isoclinic
	 * rotation by a quaternion.
	 * 
	 * @param quat the quaternion
	 * @return a four-by-four unitary matrix.  The four dimensions of this
	 * matrix correspond to the four dimensions of the quaternion.
	 */
	public static double[][] quatToRightIsoclinicMatrix (double... quat) {
		if (quat.length != 4) {
			throw new IllegalArgumentException ("quat");
		}
		
        double a=quat[0];
        double b=quat[1];
        double c=quat[2];
        double d=quat[3];

        // This matrix times a column p equals quatMultiply(p, quat).
        double ret[][] = new double[][] {
    		{ a, -b, -c, -d },
    		{ b,  a,  d, -c },
    		{ c, -d,  a,  b },
    		{ d,  c, -b,  a }
        };

        return ret;
	}

	/**
	 * Multiplies two quaternions, each given as a real 4-vector.
	 * 
	 * @see #quatMultiply(double[], double[], double[])
	 */
	public static double[] quatMultiply (double q1[], double q2[]) {
		double ret[] = new double[4];

		quatMultiply (q1, q2, ret);

		return ret;
	}

	/**
	 * Hamilton product c = a*b, with c[0] the real part. Order matters: i*j gives [0,0,0,1], while
	 * j*i gives [0,0,0,-1]. c must not be a or b, because later lines read a and b after c[0] is
	 * written.
	 */
	public static void quatMultiply (double a[], double b[], double c[]) {

        c[0] = (a[0]*b[0] - a[1]*b[1] - a[2]*b[2] - a[3]*b[3]);
        c[1] = (a[0]*b[1] + a[1]*b[0] + a[2]*b[3] - a[3]*b[2]);
        c[2] = (a[0]*b[2] - a[1]*b[3] + a[2]*b[0] + a[3]*b[1]);
        c[3] = (a[0]*b[3] + a[1]*b[2] - a[2]*b[1] + a[3]*b[0]);
	}

	
	/**
	 * <p>Tests whether the matrix represents a left isoclinic rotation.
	 * The matrix must have equal diagonal elements, and be antisymmetric
	 * off the diagonal, and in addition the elements at indexes [0,1], [0,2] and
	 * [0,3] must be equal to those at indexes [2,3], [3,1] and
	 * [1,2], respectively.</p>
	 * 
	 * <p>The tests ignore rounding errors of up to 0.00000001.</p>
	 */
	public static boolean isLeftIsoclinic (double m[][]) {
		// Length is not checked, so any scalar multiple of an isoclinic matrix passes, including
		// the zero matrix.
		if (!isIsoclinicHelper(m)) {
			return false;
		}

		// In quatToLeftIsoclinicMatrix these three pairs are -b, -c and -d.
		if (!dblEqual(m[0][1], m[2][3])) {
			return false;
		}

		if (!dblEqual(m[0][2], m[3][1])) {
			return false;
		}

		if (!dblEqual(m[0][3], m[1][2])) {
			return false;
		}

		return true;
	}

	/**
	 * <p>Tests whether the matrix represents a right isoclinic rotation.
     * The matrix must have equal diagonal elements, and be antisymmetric
     * off the diagonal, and in addition the elements at indexes [0,1], [0,2] and
     * [0,3] must be equal to those at indexes [3,2], [1,3] and
     * [2,1], respectively.</p>
     * 
	 * <p>The tests ignore rounding errors of up to 0.00000001.</p>
	 */
	public static boolean isRightIsoclinic (double m[][]) {
		if (!isIsoclinicHelper(m)) {
			return false;
		}

		// In quatToRightIsoclinicMatrix these three pairs are -b, -c and -d.
		if (!dblEqual(m[0][1], m[3][2])) {
			return false;
		}

		if (!dblEqual(m[0][2], m[1][3])) {
			return false;
		}

		if (!dblEqual(m[0][3], m[2][1])) {
			return false;
		}

		return true;
	}

	/**
	 * <p>Tests the conditions shared by left and right isoclinic rotations.
     * The matrix must have equal diagonal elements, and be antisymmetric
     * off the diagonal.</p>
     * 
	 * <p>The tests ignore rounding errors of up to 0.00000001.</p>
	 */
	private static boolean isIsoclinicHelper (double m[][]) {
		double diag = m[0][0];

		for (int i=1; i<4; i++) {
			if (!dblEqual(diag, m[i][i])) {
				return false;
			}
		}

		for (int i=0; i<3; i++) {
			for (int j=i+1; j<4; j++) {
				// j starts after i, so each off-diagonal pair is checked once.
				if (!dblEqual(m[i][j], -m[j][i])) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean dblEqual (double a, double b) {
		// The tolerance is absolute and strict, the same for large and small values.
		return Math.abs (a - b) < ERROR_MARGIN;
	}
}
