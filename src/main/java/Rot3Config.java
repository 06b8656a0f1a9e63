/**
 *  Stores rotation configuration in 3D, and does related mx ops.
 */
public class Rot3Config {
	/**
	 * Below this vector length, vecToRotation returns the identity instead of dividing by a
	 * near-zero length.
	 */
	private static final double ERROR_MARGIN = 1e-8;

	/**
	 *  Rotation transformation matrix, in the form of 3x3 rows
	 *  of x, y, and z. 
	 */
	public double[][] rot3 = makeIdentity3();
	
	/**
	 *  Work array for mx multiply 
	 */
	private double[][] work3;

	/**
	 * Set this object to "no rotation".
	 */
	public void setToIdentity() {
		// Replaces the array rather than clearing it, so holders of the old rot3 keep the old
		// values.
		rot3 = makeIdentity3();
	}
	
	public Rot3Config() { }

	/**
     *  Add a rotation to the current rotation.
     *  Multiply the matrix v times the current matrix rot3,
     *  placing the result as the new current matrix.
     *
	 *  @param v		matrix to add to current rotation configuration.
	 */
	public void incrementRotation(double[][] v) {
		// v is applied after the existing rotation. The product goes to a separate buffer because
		// mxMultiply reads both inputs while writing. After the swap, the old rot3 array becomes
		// scratch and is overwritten by the next call.
		if (work3 == null)
			work3 = new double[3][3];
		mxMultiply(v, rot3, work3);
		double[][] swap = rot3;
		rot3 = work3;
		work3 = swap;
	}

	/**
	 *  Copy the content of the given matrix to this object's
	 *  current matrix.
	 *  
	 *  @param v	matrix to copy the current rotation configuation.
	 */
	public void copyFrom(double[][] v) {
		// Copies into the existing rows, so anyone holding rot3 sees the new values.
		for (int i = 0; i < 3; i++) {
			double[] ii = rot3[i];
			double[] ix = v[i];
			for (int k = 0; k < 3; k++)
				ii[k] = ix[k];
		}
	}
	
	/**
	 *  Check if this objects current rotation equals the state
	 *  of another Rot3Config.
	 */
	public boolean equals(Object other) {
		// Exact element comparison, with no tolerance.
		if (! (other instanceof Rot3Config))
			return false;
		Rot3Config ro3 = (Rot3Config) other;
		for (int i = 0; i < 3; i++) {
			double[] ii = rot3[i];
			double[] ix = ro3.rot3[i];
			for (int k = 0; k < 3; k++)
				if (ii[k] != ix[k])
					return false;
		}
		return true;
	}
	
	/**
	 *  Helper to make a 3x3 identity matrix.
	 */
	public static double[][] makeIdentity3() {
		double[][] v = new double[3][3];
		for (int i = 0; i < 3; i++)
			v[i][i] = 1.0;
		return v;
	}

	/**
	 *  Matrix-multiply two 3x3 matricies.
	 *  
	 *  @param a	first input 3x3 matrix.
	 *  @param b	second input 3x3 matrix.
	 *  @param vout	output 3x3 matrix, the product of a*b.
	 */
	private static void mxMultiply(double[][] a, double[][] b, double[][] vout) {
		// vout must be a different array from a and b.
		for (int i = 0; i < 3; i++) {
			double[] ia = a[i];
			double[] iout = vout[i];
			for (int j = 0; j < 3; j++) {
				double dot = 0.0;
				for (int k = 0; k < 3; k++)
					dot += ia[k] * b[k][j];
				iout[j] = dot;
			}
		}
	}

	/**
	 *  Set vout[][] to the rotation matrix that rotates around
	 *  the axis described by [vin] with angle magnitude |vin|.
	 */
	public static void vecToRotation(double[] vin, double[][] vout) {
		// The vector length is the angle in radians; (0, 0, pi/2) gives a quarter turn about z.
		double r2 = 0.0;
		for (int i = 0; i < 3; i++) {
			double vi = vin[i];
			r2 += vi * vi;
		}
		double r = Math.sqrt(r2);
		if (r < ERROR_MARGIN) {
			for (int y = 0; y < 3; y++) {
				double[] yi = vout[y];
				for (int x = 0; x < 3; x++)
					yi[x] = (x == y) ? 1.0 : 0.0;
			}
			return;
		}
		vecToRotation(vin[0]/r, vin[1]/r, vin[2]/r, r, vout);
	}
	
	/**
	 *  Set vout[][] to the rotation matrix that rotates around
	 *  the axis described by [vx, vy, vz] with the given angle
	 *  magnitude.  WARNING: the vector [vx, vy, vz] must have magnitude 1.
	 */
	public static void vecToRotation(double vx, double vy, double vz, double angle, double[][] vout) {
		double sinAngle = Math.sin(angle);
		double ca = Math.cos(angle);
		double ca1 = 1.0 - ca;

		// Axis-angle formula; for axis z and angle a, the upper-left block is [cos a, -sin a; sin
		// a, cos a] and [2][2] is 1.
		vout[0][0] = ca1 * vx * vx + ca;
		vout[0][1] = ca1 * vx * vy - sinAngle * vz;
		vout[0][2] = ca1 * vx * vz + sinAngle * vy;
		vout[1][0] = ca1 * vx * vy + sinAngle * vz;
		vout[1][1] = ca1 * vy * vy + ca;
		vout[1][2] = ca1 * vy * vz - sinAngle * vx;
		vout[2][0] = ca1 * vx * vz - sinAngle * vy;
		vout[2][1] = ca1 * vy * vz + sinAngle * vx;
		vout[2][2] = ca1 * vz * vz + ca;
	}
}
