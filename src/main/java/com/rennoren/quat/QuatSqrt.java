package com.rennoren.quat;

import java.util.Arrays;

/**
 * Generates one of the possible square roots of a quaternion.
 */
public class QuatSqrt {

	private static final double ERROR_MARGIN = 1E-08;

	public static void main (String args[]) {
		go();
	}
	
	// prevent construction
	private QuatSqrt() {
	}
	
	private static void go () {
		double quat[] = new double[] {
			1/Math.sqrt(2), 0, 0, 1/Math.sqrt(2)
		};
		
		try {
			double out[] = sqrt(quat);
			Isoclinic.quatMultiply(out, out);
			System.out.println("breakpoint");
		} catch (NegRealException e) {
			System.out.println("Sqrt of negative real");
		}
	}
	
	/**
	 * Returns the quaternion square root of q.
	 * 
	 * @throws NegRealException if q represents a negative real
	 */
	public static double[] sqrt (double q[]) {
		double ret[] = new double[4];
		
		sqrt (q, ret);
		
		return ret;
	}

	/**
	 * Calculates the (non-unique) quaternion square root of q.
	 * The result is passed back in the second argument.
	 * 
	 * @throws NegRealException if q represents a negative real
	 */
	public static void sqrt (double q[], double res[]) {
		if (q.length != 4) {
			throw new IllegalArgumentException ("quat");
		}
	
		if (res.length != 4) {
			throw new IllegalArgumentException ("ret");
		}

		boolean isReal = true;

		for (int i=1; i<4; i++) {
			// Imaginary parts under the margin are treated as zero.
			if (Math.abs(q[i]) >= ERROR_MARGIN) {
				isReal = false;
				break;
			}
		}
		
		if (isReal) {
			if (Math.abs(q[0]) < ERROR_MARGIN) {
				// sqrt of zero is zero
				Arrays.fill(res, 0);
			} else {
				// For a negative real, length + q[0] is about zero, and the general formula below
				// would divide by it.
				if (q[0] > 0) {
					// sqrt of positive real
					Arrays.fill(res, 0);
					res[0] = Math.sqrt(q[0]);
				} else {
					// sqrt of negative real (no solution)
					throw new NegRealException();
				}
			}
		} else {
			double sumSq = 0;
			for (int i=0; i<4; i++) {
				double x = q[i];
				sumSq += x*x;
			}
			double length = Math.sqrt(sumSq);
			// Example: q = [3,4,0,0] has length 5, so this is sqrt(16) = 4. That gives res =
			// [2,1,0,0], and (2+i)^2 = 3+4i. res[0] is never negative.
			double root_2_length = Math.sqrt(2 * (length + q[0]));

			res[0] = 0.5 * root_2_length;
			double f = 1 / root_2_length;
			for (int i=1; i<4; i++) {
				res[i] = q[i] * f;
			}
		}
	}
	
	public static class NegRealException extends RuntimeException {
	}
}
