/*
 * Holds a polytope's vertices, its element stack and per-element geometric arrays as public
 * fields. Its methods find the largest vertex distance from the origin, scale the vertices, and
 * check element counts against the Euler-Poincaré relation. Only the first dim coordinates of each
 * vertex are read or scaled.
 */
package com.rennoren.fullpolytope;

/** Polytope with its vertices, element stack and per-element
    geometric data. */
public class FullPolytope
{
    public int dim;  // Geometric dimension.
    public double[][] verts;
    public int[][][] elems;
    public boolean bSeparateElements;
    public boolean bIsTiling;
    public double[][] topCenters;
    public double[][][] normals;
    public int[][][] polygonVertexIndices;

    public double getMaxVertRadius() {
        double[][] verts = this.verts;
        double maxRadius2 = 0.;
        for (int i=verts.length-1; i>=0; i--) {
            double[] vec = verts[i];
            double r2 = 0.;
            for (int j=dim-1; j>=0; j--) {
                double v = vec[j];
                r2 += v*v;
            }
            if (r2 > maxRadius2) maxRadius2 = r2;
        }
        double maxRadius = Math.sqrt (maxRadius2);
        return maxRadius;
    }

    public void rescaleVertices (double factor) {
        for (int i=verts.length-1; i>=0; i--) {
            double[] vec = verts[i];
            for (int j=dim-1; j>=0; j--) {
                vec[j] = vec[j] * factor;
            }
        }
    }

    public void rescaleVertices() {
        double maxRadius = getMaxVertRadius();
        // A polytope with every vertex at the origin is left alone, and one already at unit radius
        // is skipped.
        if (maxRadius < 1.e-8) return;
        if (Math.abs (maxRadius - 1.) < 1.e-8) return;
        rescaleVertices (1./maxRadius);
    }

    static public void checkEulerNumbers (FullPolytope fp) {
        // Euler-Poincaré check of the element counts.
        int dim = fp.dim;

        // Depth 0 is counted from verts, not from elems[0]; depths 1 to dim-1 come from elems.
        int[] nm = new int[dim];
        nm[0] = fp.verts.length;
        for (int i=1; i<dim; i++) {
            nm[i] = fp.elems[i].length;
        }

        int num1=0;
        for (int i=0; i<dim; i+=2) num1 += nm[i];
        int num2=0;
        for (int i=1; i<dim; i+=2) num2 += nm[i];
        // The alternating sum must be 0 for even dim and twice the top-element count for odd dim.
        // For a cube, 8-12+6=2 and elems[3] has one entry, so it passes.
        int val = (dim%2 == 0) ? 0 : (2*fp.elems[dim].length);
        
        if (num1 - num2 != val) {
            System.out.println ("**** Euler numbers mismatch ****");
            for (int i=0; i<dim; i++) System.out.println ("#elem-"+i+": "+nm[i]);
            System.out.println ("  num1="+num1+", num2="+num2+", diff= "+(num1-num2)+", should be "+val);
            throw new RuntimeException ("Euler numbers mismatch");
        }
    }
}
