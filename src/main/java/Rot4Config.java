/**
 *  Stores rotation configuration in 4D, and does related mx ops.
 */
public class Rot4Config {
	
	/**
	 *  Rotation transformation matrix, in the form of 4x4 rows
	 *  of x, y, z, and w. 
	 */
	public double[][] rot4 = makeIdentity4();
	
	/**
	 *  Work array for mx multiply 
	 */
	private double[][] work4;
	
	public Rot4Config() { }

	/**
     *  Add a rotation to the current rotation.
     *  Multiply the matrix v times the current matrix rot4,
     *  placing the result as the new current matrix.
     *
	 *  @param v		matrix to add to current rotation configuration.
	 */
	public void incrementRotation(double[][] v) {
		// The product goes to a separate buffer, and then the buffers are swapped, so the old rot4
		// array is overwritten by the next call.
		if (work4 == null)
			work4 = new double[4][4];
		mxMultiply(v, rot4, work4);
		double[][] swap = rot4;
		rot4 = work4;
		work4 = swap;
	}

	/**
	 *  Copy the content of the given matrix to this object's
	 *  current matrix.
	 *  
	 *  @param v	matrix to copy the current rotation configuation.
	 */
	public void copyFrom(double[][] v) {
		// Copies into the existing rows, so holders of rot4 see the change.
		for (int i = 0; i < 4; i++) {
			double[] ii = rot4[i];
			double[] ix = v[i];
			for (int k = 0; k < 4; k++)
				ii[k] = ix[k];
		}
	}
	
	/**
	 *  Check if this objects current rotation equals the state
	 *  of another Rot4Config.
	 */
	public boolean equals(Object other) {
		// Exact element comparison, with no tolerance.
		if (! (other instanceof Rot4Config))
			return false;
		Rot4Config ro4 = (Rot4Config) other;
		for (int i = 0; i < 4; i++) {
			double[] ii = rot4[i];
			double[] ix = ro4.rot4[i];
			for (int k = 0; k < 4; k++)
				if (ii[k] != ix[k])
					return false;
		}
		return true;
	}
	
	/**
	 *  Helper to make a 4x4 identity matrix.
	 */
	public static double[][] makeIdentity4() {
		double[][] v = new double[4][4];
		for (int i = 0; i < 4; i++)
			v[i][i] = 1.0;
		return v;
	}

	/**
	 *  Matrix-multiply two 4x4 matricies.
	 *  
	 *  @param a	first input 4x4 matrix.
	 *  @param b	second input 4x4 matrix.
	 *  @param vout	output 4x4 matrix, the product of a*b.
	 */
	public static void mxMultiply(double[][] a, double[][] b, double[][] vout) {
		// vout must differ from a and b, or later terms would read partially overwritten values.
		for (int i = 0; i < 4; i++) {
			double[] ia = a[i];
			double[] iout = vout[i];
			for (int j = 0; j < 4; j++) {
				double dot = 0.0;
				for (int k = 0; k < 4; k++)
					dot += ia[k] * b[k][j];
				iout[j] = dot;
			}
		}
	}

}
