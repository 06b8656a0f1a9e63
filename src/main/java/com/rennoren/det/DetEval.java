/*
 * Computes determinants by Gaussian elimination with partial pivoting. Each instance is fixed to
 * one size n and owns one n-by-n work array, which both det and subDet fill before calling
 * staticDet, so calls on one instance share and overwrite that buffer. staticDet reduces its input
 * in place to upper-triangular form. It multiplies the pivots together and flips the sign once for
 * each row swap.
 */
package com.rennoren.det;

/** Computes determinants for matrices. **/
public class DetEval {
    /**
     * Once the largest remaining entry in a pivot column falls below this, the matrix counts as
     * singular and the result is exactly 0.
     */
    private static final double tolerance = 1e-8;

    private final int n;
    private double [][] mwrk;

    public DetEval (int n) {
        this.n=n;
        mwrk = new double [n][n];
    }

    public double det (double[][] mtx) {
        int n = this.n;
        double[][] mwrk = this.mwrk;
        // Rows are copied into the work buffer because staticDet swaps row arrays and overwrites
        // entries; mtx needs at least n rows of at least n values.
        for (int i = n-1; i>=0; i--) {
            System.arraycopy (mtx[i],0, mwrk[i],0,n);
        }
        return staticDet (mwrk, n);
    }

    /** Similar to using det(mtx with column col and top row stripped out)
        but without the overhead. **/
    public double subDet (double[][] mtx, int col) {
        // mtx holds the n-1 rows below the stripped top row, each at least n wide; each row is
        // copied into mwrk without column col, then the (n-1)-square block is evaluated.
        if (n < 2) throw new RuntimeException ("matrix too small to get cofactors");
        if (mtx.length != n-1) throw new RuntimeException ("programming error");

        int sm = n-1;
        double[][] mwrk = this.mwrk;
        for (int i = 0 ; i < sm ; i++) {
            double[] mr = mtx[i];
            double[] wr = mwrk[i];
            if (col > 0) System.arraycopy (mr,0, wr,0, col);
            if (col<sm) System.arraycopy (mr, col+1, wr, col, sm-col);
        }
        double d = staticDet (mwrk, sm);
        // Applies the cofactor sign (-1)^col for a top-row entry; for example col=1 negates d and
        // col=2 keeps it.
        return (col%2==1) ? -d : d;
    }


    /**
     * Destroys det: row arrays are reordered and entries overwritten, and only the top-left n-by-n
     * block is read. Example [[2,1],[4,3]]: row 1 becomes the pivot row, giving d=-1 then d=-4 and
     * the row [1,0.75]; row 2 becomes [0,-0.5]; d=-4*-0.5=2.
     */
    static public double staticDet (double[][] det, int n) {
        // Process columns one at a time.
        double d = 1.;
        for (int col=0; col<n; col++) {
            // Search for largest remaining element.
            double abest = Math.abs (det[col][col]);
            int best = col;
            for (int row=col+1; row<n; row++) {
                double coef = Math.abs (det[row][col]);
                if (coef > abest) {
                    abest = coef;
                    best = row;
                }
            }
            if (abest < tolerance) return 0.;
            // Swap rows.
            if (best > col) {
                double[] rown = det[best];
                det[best] = det[col];
                det[col] = rown;
                d = -d;
            }
            // Multiply row by a factor to transform diagonal element to 1.
            double pivot = det[col][col];
            d *= pivot;
            double recip = 1./pivot;
            double[] rowi = det[col];
            // The pivot entry is set straight to 1 instead of being multiplied; entries left of
            // col are already zero and are not touched.
            rowi[col] = 1.;
            for (int i=col+1; i<n; i++) rowi[i] *= recip;

            // Subtract row from lower rows.
            for (int row=col+1; row<n; row++) {
                double[] rown = det[row];
                double fact = rown[col];
                // The eliminated entry is written as exact zero, so no rounding residue is left
                // below the diagonal.
                rown[col] = 0.;
                for (int i=col+1; i<n; i++) rown[i] -= rowi[i]*fact;
            }
        }
        return d;
    }
}
