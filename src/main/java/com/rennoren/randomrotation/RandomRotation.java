package com.rennoren.randomrotation;

import java.text.DecimalFormat;
import java.util.Random;

/*
 * Repeatedly rotates a four-dimensional rotation in
 * four-dimensional space.  Applies a small change
 * to a rotational velocity at each step.
 */
public class RandomRotation {

	public static final int MODE_3D = 1;
	public static final int MODE_4D = 2;
	/**
	 * MODE_ALL is the bitwise OR of the other two modes, so it equals 3.
	 */
	public static final int MODE_ALL = MODE_3D | MODE_4D;

	private int mode = -1;
	
	private static final double ERROR_MARGIN = 0.00000001;

    // these are initialized in init()
    private Random rand;
    /**
     * vel is kept antisymmetric: every write to vel[i][j] is paired with vel[j][i] = -vel[i][j].
     */
    private double vel[][];

    // reused work matrices
    private double newRot[][] = new double[4][4];
    private double rot4m1[][] = new double[4][4], rot4m2[][] = new double[4][4];
    private double rot4wrk[][] = new double[4][4];

	/**
	 * With units = sqrt(10), the cap is about 0.0949 radians per step, and each component moves by
	 * at most about ±0.0095 per step.
	 */
	private static final double velmax = 0.03;		// cap on rotational velocity per unit
	private static final double velinc = 0.006;		// maximum random change of velocity per unit

	/**
	 * Entry point
	 */
	public static void main (String [] args) {
		new RandomRotation(MODE_4D).go();
	}

	/**
	 * Creates a rotation iterator.
	 * @param mode one of {@link #MODE_3D}, {@link #MODE_4D} and
	 * {@link #MODE_ALL}; {@link #MODE_3D} means that only rotations
	 * within the first three dimensions will be executed;
	 * {@link #MODE_ALL} means that any kind of rotation in
	 * four-space is allowed.
	 */
    public RandomRotation (int mode) {
        init(mode);
    }

    /**
     * Runs an example.
     */
    private void go () {
    	double units = Math.sqrt(10);
		double rot4[][] = makeIdentity4();

		int i;
		
		for (i=0; i<10000; i++) {
			singleStep (rot4, units);
			testRot4(rot4, i);
		}

		dumpMatrix ("rot4", rot4);
		dumpMatrix ("vel", vel);
		System.out.println ("finished OK");
    }
    
    /**
     * The positive pattern starts with a space so that positive and negative values line up in
     * columns.
     */
    private static final DecimalFormat formatter = new DecimalFormat(" ####0.000000000000;-####0.000000000000");
    
    private void dumpMatrix (String heading, double m[][]) {
    	System.out.print(heading);
    	System.out.println(" = {");

        for (int i=0; i<4; i++) {
            System.out.print("  { ");
            double row[] = m[i];
	        for (int j=0; j<4; j++) {
	        	if (j > 0) {
	        		System.out.print(", ");
	        	}
	        	System.out.print(formatter.format(row[j]));
	        }
	        System.out.print(" }");
	        if (i < 3) {
		        System.out.print(',');
	        }
        	System.out.println();
        }

        System.out.println("};");
    }

    
    private void testRot4 (double m[][], int step) {

        for (int i=0; i<4; i++) {
        	double v[] = m[i];
        	for (int j=0; j<4; j++) {
        		double w[] = m[j];
        		
        		double prod = 0;
        		for (int k=0; k<4; k++) {	// i.e. dot product
        			
        			prod += v[k] * w[k];
        		}

        		double isOne = (i==j) ? 1D : 0D;
        		
        		// Rows must stay orthonormal; the step number is reported on failure.
        		if (Math.abs(prod - isOne) > ERROR_MARGIN) {	//  rounding errors
        			throw new RuntimeException("no longer unitary (" + step + ")");
        		}
        	}
        }
    }

    /**
     * Sets rotation mode and clears the velocity components
     * that the mode doesn't use.
     * 
     * @see #MODE_3D
     * @see #MODE_4D
     * @see #MODE_ALL
     */
    public void setMode (int mode) {

    	switch (mode) {
    	case MODE_3D:
    		for (int i=0; i<3; i++) {
                vel[i][3] = 0;
                vel[3][i] = 0;
    		}
    		break;

        case MODE_4D:
    		// Clears the planes among the first three axes, leaving only the (i,3) planes.
    		for (int i=0; i<2; i++) {
    			for (int j=i+1; j<3; j++) {
        			vel[i][j] = 0;
        			vel[j][i] = 0;
    			}
        	}
        	break;

        case MODE_ALL:
        	// no restriction
        	break;

        default:
        	throw new IllegalArgumentException ("mode");
    	}

    	this.mode = mode;
    }

    /**
     * Sets an initial rotational velocity suited to the current mode.
     * 
     * @see #MODE_3D
     * @see #MODE_4D
     * @see #MODE_ALL
     */
    public void setInitialVel() {

        // With mode still -1, nothing is set. A velocity of 1 exceeds the cap and is scaled down
        // on the first step.
        switch (mode) {
        case MODE_3D:
        	vel[0][2] = 1;
        	vel[2][0] = -1;
        	break;

        case MODE_4D:
        case MODE_ALL:
        	vel[2][3] = 1;
        	vel[3][2] = -1;
        	break;
        }
    }


	public int getMode () {
		return mode;
	}

    /**
     * Initializes the random generator and velocity, and sets the mode.
     */
    public void init(int mode) {
    	rand = new Random();
    	vel = new double[4][4];
    	
    	setMode(mode);
    }

    /**
     * Clears the rotational velocity.
     */
    public void clear() {
        for (int i=0; i<4; i++) {
            double row[] = vel[i];
            for (int j=0; j<4; j++) {
                row[j] = 0;
            }
        }
    }
    
    /**
     * Rotates the given matrix for one time-step.  We randomly
     * alter the velocity and use the result to rotate the matrix.
     */
    public void singleStep (double rot4m[][], double units) {

    	double changeVel = changeVel (velinc * units, velmax * units);
    	
		// if there's some residual rotation,  perform it
		if (changeVel > ERROR_MARGIN) {
			rotate (rot4m,  changeVel);
		}
    }

	/**
	 * Makes a random change to the velocity.
	 * 
	 * @return the magnitude of the resulting velocity,  i.e.,  the angle of rotation
	 * to apply.
	 */
    private double changeVel (double maxVelInc, double maxVelMax) {

    	double vj;
    	double max = 0;
    	int ixi = 1;
    	int ixj = 2;
   	
		switch (mode) {
    	case MODE_3D:
    		for (int ri=0; ri<2; ri++) {
		        for (int rj=ri+1; rj<3; rj++) {
		            // nextDouble()-.5 lies in [-0.5, 0.5), so each component changes by less than
		            // half of maxVelInc.
		            vj = vel[ri][rj] + (maxVelInc * (rand.nextDouble()-.5));
		        	vel[ri][rj] = vj;
		            vel[rj][ri] = -vj;
		            
		            vj = Math.abs(vj);
		            
		            // Track the component with the largest magnitude; it is the divisor below.
		            if (vj > max) {
		                max = vj;
		                ixi = ri;
		                ixj = rj;
		        	}
    			}
        	}
    		break;

    	case MODE_4D:
    		for (int ri=0; ri<3; ri++) {
		        vj = vel[ri][3] + (maxVelInc * (rand.nextDouble()-.5));
		    	vel[ri][3] = vj;
		        vel[3][ri] = -vj;
		        
		        vj = Math.abs(vj);
		        
		        if (vj > max) {
		            max = vj;
		            ixi = ri;
		            ixj = 3;
		    	}
    		}
    		break;

    	case MODE_ALL:
    		for (int ri=0; ri<3; ri++) {
		        for (int rj=ri+1; rj<4; rj++) {
		            vj = vel[ri][rj] + (maxVelInc * (rand.nextDouble()-.5));
		        	vel[ri][rj] = vj;
		            vel[rj][ri] = -vj;
		            
		            vj = Math.abs(vj);
		            
		            if (vj > max) {
		                max = vj;
		                ixi = ri;
		                ixj = rj;
		        	}
    			}
        	}
    		break;
    	}
        
        // if absolute max velocity is negligible,  do nothing
        if (max < ERROR_MARGIN) {
            return 0;
        }

        // This sum is the Pfaffian of vel. It must be zero for I + sin*A + (1-cos)*A^2 in rotate
        // to stay orthogonal. In MODE_3D every term involves row or column 3, which that mode
        // never changes.
        if (mode != MODE_3D) {
            int nextX;
            int nextY;

            // compensate for the new self-velocity that's been introduced so as
            // to preserve unitary-ness
    		double change = (vel[0][3] * vel[1][2]) - (vel[0][2] * vel[1][3]) 
    			+ (vel[0][1] * vel[2][3]);
    		
            // Encodes the pair (ixi, ixj); for example, (0,2) becomes 2 and (1,3) becomes 13. Each
            // case names the entry that multiplies the largest one in the sum.
            switch (ixi * 10 + ixj) {
            case 12:
            	nextX = 0;
            	nextY = 3;
            	break;
            case 13:
            	nextX = 2;
            	nextY = 0;
            	break;
            case 23:
            	nextX = 0;
            	nextY = 1;
            	break;
            case 2:
            	nextX = 3;
            	nextY = 1;
            	break;
            case 3:
            	nextX = 1;
            	nextY = 2;
            	break;
            case 1:
            	nextX = 2;
            	nextY = 3;
            	break;
            default:
            	nextX = 0;
            	nextY = 1;
            }

            // Example: v01 = 0.02 and v23 = 0.01 give change = 0.0002. The largest entry is at
            // (0,1), so v23 drops by 0.01 to 0 and the sum becomes 0. The divisor is at least
            // ERROR_MARGIN because of the check above.
            change /= vel[ixi][ixj];
            
            vel[nextX][nextY] -= change;
            vel[nextY][nextX] = -vel[nextX][nextY];
        }
		
		// get squared magnitude of velocity (just total, not sqrt)
        double velSum = 0D;
        for (int i=0; i<3; i++) {
            double row[] = vel[i];
            for (int j=i+1; j<4; j++) {
                double x = row[j];
                velSum += x*x;
            }
        }
        
        if (velSum < ERROR_MARGIN) {
            return 0;
        } else {
            double velMag = Math.sqrt(velSum);

            // maximum rotational velocity is capped
            if (velMag > maxVelMax) {
            	// Scaling every component by f scales the Pfaffian by f squared, so it stays zero;
            	// the compensation must come before this step.
            	double f = maxVelMax / velMag;
                velMag = maxVelMax;
                for (int i=0; i<3; i++) {
                    for (int j=i+1; j<4; j++) {
                        vel[i][j] *= f;
                        vel[j][i] = -vel[i][j];
                    }
                }
            }

            return velMag;
        }
    }

    /**
	 * Rotates <tt>m</tt> by the current velocity.  Doesn't calculate the
	 * angle, but takes the magnitude of total rotation from {@link #changeVel}.
     */
	private void rotate (double m[][], double magRot) {
		
        double r1[][] = rot4m1;
        double r2[][] = rot4m2;
        
        // get rotor
        for (int i=0; i<4; i++) {
        	r1[i][i] = 0;
        }

        for (int i=0; i<3; i++) {
            for (int j=i+1; j<4; j++) {
                // r1 is the unit generator: its upper-triangle squares sum to 1.
                double unit = vel[i][j] / magRot;
                r1[i][j] = unit;
                r1[j][i] = -unit;
            }
        }

        mxMultiply4(r1, r1, r2);
        double cRot = 1 - Math.cos(magRot);
        double sRot = Math.sin(magRot);

        double r3[][] = rot4wrk;
        
        for (int i=0; i<4; i++) {
            double aiRow[] = r3[i];
            double m1iRow[] = r1[i];
            double m2iRow[] = r2[i];
            
            for (int j=0; j<4; j++) {
                // Example: in plane (2,3) alone, r3[2][2] = cos and r3[2][3] = sin.
                aiRow[j] = (sRot * m1iRow[j]) + (cRot * m2iRow[j]);
            }

            aiRow[i] += 1D;
        }

        // The 3x3 path uses only the top-left block of r3, which is a rotation only when no
        // index-3 velocity exists.
        if (m[0].length == 3) {
        	if (mode == MODE_3D) {
        		mxMultiply3 (r3, m, newRot);
        		mxCopy3 (newRot, m);
        	} else {
        		throw new RuntimeException ("invalid mode " + mode + " for 3d rotation ");
        	}
        } else {
    		// The product goes to newRot because mxMultiply4 would overwrite m while still reading
    		// it.
    		mxMultiply4 (r3, m, newRot);
    		mxCopy4 (newRot, m);
        }
    }

    private static void mxMultiply3 (
            double a[][],
            double b[][],
            double c[][]) {

        for (int i=0; i<3; i++) {
            double aiRow[] = a[i];
            double ciRow[] = c[i];
         
            for (int j=0; j<3; j++) {
                double s = 0D;
                
                for (int k=0; k<3; k++) {
                    s += aiRow[k] * b[k][j];
                }

                ciRow[j] = s;
            }
        }
    }

    public static void mxCopy3 (
            double a[][],
            double b[][]) {
        
    	for (int i=0; i<3; i++) {
            System.arraycopy(a[i], 0, b[i], 0, 3);
        }
    }


    private static void mxMultiply4 (
            double a[][],
            double b[][],
            double c[][]) {

        for (int i=0; i<4; i++) {
            double aiRow[] = a[i];
            double ciRow[] = c[i];
         
            for (int j=0; j<4; j++) {
                double s = 0D;
                
                for (int k=0; k<4; k++) {
                    s += aiRow[k] * b[k][j];
                }

                ciRow[j] = s;
            }
        }
    }

    public static void mxCopy4 (
            double a[][],
            double b[][]) {
        
    	for (int i=0; i<4; i++) {
            System.arraycopy(a[i], 0, b[i], 0, 4);
        }
    }

	public static boolean mxEqual (
            double a[][],
            double b[][]) {
        
    	// Two nulls compare equal. Entries are compared exactly, with no tolerance.
    	if (a == null) return b == null;
        if (b == null) return false;

        for (int i=0; i<4; i++) {
            double ai[] = a[i];
            double bi[] = b[i];
            
            for (int j=0; j<4; j++) {
                if (ai[j] != bi[j]) {
                    return false;
                }
            }
        }

        return true;
    }
    
    public static double[][] makeIdentity4() {
        double m[][] = new double[4][4];
        
        for (int i=0; i<4; i++) {
            m[i][i] = 1;
        }

        return m;
    }
}
