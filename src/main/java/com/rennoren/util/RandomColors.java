package com.rennoren.util;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

/** Picks colors as far apart as possible from one another (and optionally
    from white).  Uses random numbers to introduce variation into the
    results.
*/
public class RandomColors
{
    /** The most extreme colors, such as the primaries, may be picked. */
    public final static int PRIMARY_OK = 0;

    /** The three most extreme colors, such as the primaries, are skipped. */
    public final static int PRIMARY_NO = 1;

    /** A random number (0 to 3) of the most extreme colors is skipped. */
    public final static int PRIMARY_RANDOM = 2;

    /**
     * Floor on the color count used to size both the search and the selection. Any n below it is
     * treated as this many.
     */
    private final static int minColors = 1;

    private Random random;

    /**
     * This holds the triangles of the current pass. It swaps with workTriangles after each pass,
     * so the two act as front and back buffers.
     */
    private Vector triangles = new Vector(); // needed for multi-pass
    private Vector workTriangles = new Vector();

    private Vector goodVerts = new Vector();
    /**
     * Scratch output for vecTransform, whose output must not be its input vector.
     */
    private double[] work = new double[3];

    private int mode = PRIMARY_RANDOM;
    private boolean bAvoidWhite = true;

    /**
       Creates a new RandomColors which may use primary colors and avoids
       white, and which uses the current system time in milliseconds
       as a seed for the random number generator.
    */
    public RandomColors()
    {
        this(PRIMARY_RANDOM, true, -1);
    }

    /**
       Creates a new RandomColors which may use primary colors and avoids
       white.

       @param seed the random number generator seed
    */
    public RandomColors(long seed)
    {
        this(PRIMARY_RANDOM, true, seed);
    }

    /**
       Creates a new RandomColors seeded with the current system time.

       @param mode PRIMARY_OK, PRIMARY_NO or PRIMARY_RANDOM
       @param bAvoidWhite true iff we should avoid white
    */
    public RandomColors(int mode, boolean bAvoidWhite)
    {
        this(mode, bAvoidWhite, -1);
    }

    /**
       Creates a new RandomColors.

       @param mode PRIMARY_OK, PRIMARY_NO or PRIMARY_RANDOM
       @param bAvoidWhite true iff we should avoid white
       @param seed the random number generator seed
    */
    public RandomColors(int mode, boolean bAvoidWhite, long seed)
    {
        // Any negative seed, not only -1, means seed from the clock.
        if (seed < 0)
            seed = new Date().getTime();
        random = new Random(seed);

        setMode(mode);
        setAvoidWhite(bAvoidWhite);
    }

    /**
       Sets whether the color chosen will be as different as possible from
       white.
    */
    public void setAvoidWhite(boolean bAvoidWhite)
    {
        this.bAvoidWhite = bAvoidWhite;
    }

    /**
       Sets how many of the most extreme colors are skipped.

       @param mode PRIMARY_OK, PRIMARY_NO or PRIMARY_RANDOM
    */
    public void setMode(int mode)
    {
        switch (mode)
        {
            case PRIMARY_OK:
            case PRIMARY_NO:
            case PRIMARY_RANDOM:
                this.mode = mode;
                break;

            default:
                throw new IllegalArgumentException("mode");
        }
    }

    /**
       Picks n colors and returns their RGB values.  Colors are chosen from
       as large a color space as possible.
    */
    public float[][] pickColors(int n, int mode)
    {
        setMode(mode);
        return pickColors(n);
    }

    /**
       Picks n colors and returns their RGB values.  Colors are chosen from
       as large a color space as possible.
    */
    public float[][] pickColors(int n)
    {
        if (n == 0)
            return new float[0][];

        // Number of most extreme colors to skip
        int skipCount = 0;
        // nextPositiveInt never returns a negative, so % 4 lies in 0..3. That many of the
        // first-chosen, most extreme colors are skipped.
        if (mode == PRIMARY_RANDOM)
            skipCount = nextPositiveInt() % 4;
        else if (mode == PRIMARY_NO)
            skipCount = 3;
 
        goodVerts.removeAllElements();

        int i;

        // Make an octahedron, transforming as we go
        
        double[][] axes = new double[6][3];
        // Unit vectors along +x, -x, +y, -y, +z, -z. They come in opposite pairs, which the octant
        // loop below relies on.
        axes[0][0] = 1;
        axes[1][0] = -1;
        axes[2][1] = 1;
        axes[3][1] = -1;
        axes[4][2] = 1;
        axes[5][2] = -1;

        // A rotation keeps the six vertices unit length and mutually orthogonal. Every later
        // vertex therefore stays on the unit sphere.
        double[][] m = makeRandomRotation();
        for (i = 0; i < axes.length; ++i)
        {
            // vecTransform reads v while it writes w, so the result goes through work and is
            // copied back.
            vecTransform(m, axes[i], work);
            System.arraycopy(work, 0, axes[i], 0, 3);
            
            if (vertInFirstOctant(axes[i]))
                goodVerts.addElement(axes[i]);
        }
        
        // Each face takes one vertex from each opposite pair, giving 2*2*2 triangles that cover
        // the sphere.
        double[][][] octants = new double[2 * 2 * 2][3][];
        int n2 = 0;
        for (int i2 = 0; i2 < 2; ++i2)
        {
            double[] v0 = i2 == 0 ? axes[0] : axes[1];

            for (int i3 = 0; i3 < 2; ++i3)
            {
                double[] v1 = i3 == 0 ? axes[2] : axes[3];

                for (int i4 = 0; i4 < 2; ++i4)
                {
                    double[] v2 = i4 == 0 ? axes[4] : axes[5];

                    octants[n2][0] = v0;
                    octants[n2][1] = v1;
                    octants[n2][2] = v2;
                    ++n2;
                }
            }
        }
        
        triangles.removeAllElements();
        for (i = 0; i < 8; ++i)
            triangles.addElement(octants[i]);

		// The algorithm is a recursive subdivision of a triangle in space,
		// limited to the positively-valued octant
		
        double[][] t = null;
        int p = n;
        if (p < minColors)
            p = minColors;
        int needed;
        // Example: n = 5 needs 50 good vertices, and n = 30 needs 200 + 2*10 = 220, before skipCount is
        // added. needed is never below what selectVerts takes (colorCount + skipCount, plus white), so
        // selection cannot run past its array.
        if (p <= 20)	// 10*20 = 200
            needed = 10 * p;
		else
			needed = 200 + 2*(p - 20);
        needed += skipCount;

        for (int pass = 1; true; ++pass)
        {
            workTriangles.removeAllElements();
            int ntriangles = triangles.size();
            for (int triangleno = 0; triangleno < ntriangles; ++triangleno)
            {
                t = (double[][])triangles.elementAt(
                    triangleno);

                // Compute the center, keep it only if it's good.
                double[] vc = new double[3];
                // The average is normalized back onto the unit sphere.
                vecAverage(t, vc);

                if (vertInFirstOctant(vc))
                    goodVerts.addElement(vc);

                // Throw out unallowed triangles or fan them out
                // based on what we found
                for (i = 0; i < 3; ++i)
                {
                    double[][] a = new double[3][];
                    a[0] = t[i];
                    a[1] = t[(i + 1) % 3];
                    a[2] = vc;

                    // The first pass keeps every sub-triangle whatever its corners. From the
                    // second pass on, a triangle survives only if a corner is good. Each kept
                    // triangle splits into three per pass.
                    if (pass == 1 || triInFirstOctant(a))
                        workTriangles.addElement(a);
                }
            }

            // Swap out back and front buffer
            Vector temp = workTriangles;
            workTriangles = triangles;
            triangles = temp;
            
            // See if we have enough
            int nGood = goodVerts.size();
            // If a pass yields no usable vertex, the search stops with an exception instead of
            // looping.
            if (nGood == 0)
                throw new RuntimeException("RandomColors failed");
            
            // Both buffers are emptied before selection, so the triangle arrays are not held
            // between calls.
            if (nGood >= needed)
            {
                workTriangles.removeAllElements();
                triangles.removeAllElements();
                return selectVerts(n, skipCount);
            }
        }
    }

    private double[][] adjustVerts()
    {
        int n = goodVerts.size();
        // The fourth column holds each row's distance to the nearest color chosen so far. When
        // white is avoided, row 0 is white.
        double[][] a = new double[bAvoidWhite ? n + 1 : n][4];

        int i, j;
        if (bAvoidWhite)
        {
            for (i = 0; i < 3; ++i)
                a[0][i] = 1;
        }
            
        i = bAvoidWhite ? 1 : 0;
        for (j = 0; j < n; ++j, ++i)
        {
            double[] dv = (double[])goodVerts.elementAt(j);
            // This scales the goodVerts array in place. The row gets a copy of the first three
            // components.
            adjustColor(dv);
            
            // Rescale as our answer
            System.arraycopy(dv, 0, a[i], 0, 3);
        }
        
        return a;
    }

    private float[][] selectVerts(int colorCount, int skipCount)
    {
    	// Scale the good vertices so the largest component is 1
        double[][] a = adjustVerts();
        goodVerts.removeAllElements();
        
        int nNeeded = colorCount;
        int n = a.length;

        // The first entry is the reference point (white when avoiding white)
        work = a[0];

        // Initialize remaining list w/ distance from the first entry
        int i;
        // Without white, a[0] is itself a candidate with distance 0. The first pick is then the
        // row farthest from it, not a[0].
        for (i = 1; i < n; ++i)
            a[i][3] = colorDist(work, a[i]);

        if (nNeeded < minColors)
            nNeeded = minColors;
        // Example: colorCount 4, skipCount 2, avoiding white gives nNeeded = 7. Rows 1..6 are chosen,
        // rows 1..2 are skipped as most extreme, and rows 3..6 are returned.
        nNeeded += skipCount;
        if (bAvoidWhite)
            ++nNeeded;

        // Iterate to pull out farthest vertex
        // (partial selection sort)
    
        int k;
        // Farthest-point selection: each step takes the row with the largest minimum distance to
        // everything chosen so far. It then lowers the remaining distances against that row.
        for (k = bAvoidWhite ? 1 : 0; k < nNeeded; ++k)
        {
            // -1 is below every squared distance, so some row is always picked.
            double dFarthest = -1.0;
            int iFarthest = -1;
            for (i = k; i < n; ++i)
            {
                double di = a[i][3];
                if (di > dFarthest)
                {
                    dFarthest = di;
                    iFarthest = i;
                }
            }

            // Swap farthest vertex out
            double[] chosen = a[iFarthest];
            a[iFarthest] = a[k];
            a[k] = chosen;
            
            // Tally distances from new points chosen
            for (i = k + 1; i < n; ++i)
            {
                double dNew = colorDist(chosen, a[i]); 
                if (dNew < a[i][3])
                    a[i][3] = dNew;
            }
        }

        // OK, now we have the colors we want at the front of a[]
        // Now pick n of the colors we got in a[], at random
        // * Shuffling to avoid sorting of colors from computation.
            
        int[] which = randomIntegers(
            Math.max(1, colorCount));

        // Output starts after white and the skipCount skipped rows. It comes in random order, so the
        // result is not ranked by distance.
        i = 0;
        if (bAvoidWhite)
            ++i;

        float[][] result = new float[colorCount][3];
        for (k = 0; k < colorCount; ++k)
        {
            int m = which[k];
            float[] dn = result[k];
            // which is a permutation of 0..colorCount-1, so each of the colorCount rows is used
            // exactly once.
            double[] src = a[i + skipCount + m];
            for (int m2 = 0; m2 < 3; ++m2)
                dn[m2] = (float)src[m2];
        }

        return result;
    }
    
    /**
     * Returns a random permutation of 0..colorCount-1 by drawing without replacement from a
     * shrinking list. The cost is quadratic in colorCount.
     */
    private int[] randomIntegers(int colorCount)
    {
        if (colorCount <= 0)
            return new int[0];
        
        int[] a = new int[colorCount];
        
        for (int i = 0; i < colorCount; ++i)
            a[i] = i;
        
        int m = colorCount;
        int[] b = new int[colorCount];
        
        for (int j = 0; j < colorCount; ++j)
        {
            int k = nextPositiveInt() % m;
            
            b[j] = a[k];
            
            // Remove index k from a
            if (k < m - 1)
                System.arraycopy(
                    a, 
                    k + 1, 
                    a, 
                    k, 
                    m - k - 1);
            --m;
        }
        
        return b;
    }

    /**
     * Scales so the largest component is 1. Input is a unit vector with no negative component, so
     * the maximum is at least 1/sqrt(3) and the divide is never by zero. Example: (0.6, 0.8, 0)
     * becomes (0.75, 1, 0).
     */
    private void adjustColor(double[] dv)
    {
        // Blow up the value
        double maxVal = dv[0];
        for (int i = 1; i < 3; ++i)
            maxVal = Math.max(maxVal, dv[i]);

        for (int j = 0; j < 3; ++j)
            dv[j] /= maxVal;
    }
    
    // Compute square of distance between colors
    private double colorDist(
        double[] dv0,
        double[] dv1)
    {
        // Cube the components
        double d = 0;
        // Cubing stretches differences near 1 and compresses those near 0. Example: (1,0,0)
        // against (0.5,0,0) gives (1 - 0.125)^2 = 0.765625.
        for (int i = 0; i < 3; ++i)
        {
            double a = dv0[i] * dv0[i] * dv0[i];
            double b = dv1[i] * dv1[i] * dv1[i];
            
            double x = a - b;
            d += x * x;
        }
        
        return d;
    }

    /**
     * A triangle counts if any corner is good, even when its center is not.
     */
    private boolean triInFirstOctant(double[][] t)
    {
        for (int i = 0; i < 3; ++i)
        {
            // Keep triangle if any vertex is acceptable
            if (vertInFirstOctant(t[i]))
                return true;
        }
        
        return false;
    }
    
    /**
     * Good means no negative component and at least one component below 0.85. (0.9,0.9,0.9) fails,
     * while (0.9,0.9,0.5) passes.
     */
    private boolean vertInFirstOctant(double[] dv)
    {
        // No components < 0
        for (int i = 0; i < 3; ++i)
            if (dv[i] < 0)
                return false;
        
        // Some component must be < 0.85 (must not be close to white)
        int j;
        for (j = 0; j < 3; ++j)
            if (dv[j] < 0.85)
                break;
        if (j == 3)
            return false;
        
        return true;
    }

    /**
     * A zero vector gives 1/0 = infinity here, and the components become NaN.
     */
    private static void vecNormalize(double[] a)
    {
        double d = 0;
        
        for (int i = 0; i < 3; ++i)
        {
            double c = a[i];
            d += c * c;
        }
        
        d = 1.0 / Math.sqrt(d);
        
        for (int j = 0; j < 3; ++j)
            a[j] *= d;
    }

    private static void vecAverage(double[][] ta, double[] da)
    {
        int i;
        for (i = 0; i < 3; ++i)
            da[i] = 0;
        
        for (i = ta.length - 1; i >= 0; --i)
        {
            double[] dv = ta[i];
            
            for (int j = 0; j < 3; ++j)
                da[j] += dv[j];
        }
        
        vecNormalize(da);
    }

    private void vecTransform(
        double[][] m, 
        double[] v, 
        double[] w)
    {
        for (int i = 0; i < 3; ++i)
        {
            double[] m1 = m[i]; 
            
            double d = 0.0;
            for (int j = 0; j < 3; ++j)
                d += m1[j] * v[j];
            
            w[i] = d;
        }
    }
    
    private int nextPositiveInt()
    {
        int r = random.nextInt();
        if (r < 0)
        {
            // -Integer.MIN_VALUE overflows back to itself, so it maps to 0. Results lie in
            // 0..Integer.MAX_VALUE.
            if (r == Integer.MIN_VALUE)
                r = 0;
            else
                r = -r;
        }
		return r;
    }

    private double[][] makeRandomRotation()
    {
       double[][] m = new double[3][3];

       // Create a uniform random unit vector and angle

       double z = 2.0 * random.nextDouble() - 1.0;
       double r = Math.sqrt(1.0 - z * z);
       double phi = random.nextDouble() * 2.0 * Math.PI;
       double x = r * Math.cos(phi);
       double y = r * Math.sin(phi);
       // Angle in [0, pi).
       double theta = random.nextDouble() * Math.PI;

       double stheta = Math.sin(theta);
       double ctheta = Math.cos(theta);
       double vtheta = 1 - ctheta;

       // Rotation by theta about the axis (x, y, z)
       m[0][0] = vtheta * x * x + ctheta;
       m[0][1] = vtheta * x * y - stheta * z;
       m[0][2] = vtheta * x * z + stheta * y;
       m[1][0] = vtheta * x * y + stheta * z;
       m[1][1] = vtheta * y * y + ctheta;
       m[1][2] = vtheta * y * z - stheta * x;
       m[2][0] = vtheta * x * z - stheta * y;
       m[2][1] = vtheta * y * z + stheta * x;
       m[2][2] = vtheta * z * z + ctheta;

       return m;
    }
}
