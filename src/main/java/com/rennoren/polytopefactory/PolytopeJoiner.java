package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Given a set of polytopes, creates a new set with all the vertices that are
 * collocated joined into one.  Coordinates are compared one axis at a time
 * within a small tolerance.
 */
public class PolytopeJoiner {

    public static class JoinerVertexMap {
        public double[][] verts;
        /** map[i][j] = new index of vertex j in original poly i. */
        public int[][] map;

        /** invMap[index in new vertex list] = old vertices
         * corresponding to the new vertex.  An array of 2-element arrays,
         * [old poly, old vertex] corresponding to the new index.
         * Starts at index 0 not 1.
         */
        public int[][][] invMap;

        /** vertCounts[new vertex index] = Number of parental vertices. */
        public int[] vertCounts;
    }

    /**
     * Merges coincident vertices across all polytopes. Every polytope is taken to have
     * oldPolys[0].dim coordinates. Each output vertex is the coordinate array of the first member
     * of its set, shared with the input.
     */
    public static JoinerVertexMap joinVertices(FullPolytope[] oldPolys)
    {
        JoinerVertexMap m = new JoinerVertexMap();
        // With no polytopes, vertCounts is left null.
        if (oldPolys.length == 0) {
            m.verts = new double[0][];
            m.map = new int[0][];
            m.invMap = new int[0][][];
            return m;
        }

        JoinerVertInfo[] verts = loadVertInfos(oldPolys);
        int setCount = sortVertInfos(verts, oldPolys[0].dim);

        double[][] newVerts = new double[setCount][];
        int[][] oldToNew = new int[oldPolys.length][];
        for (int p = 0; p < oldPolys.length; p++) {
            oldToNew[p] = new int[oldPolys[p].verts.length];
        }
        // inverse map:
        int[][][] newToOld = new int[setCount][][];
        int[] vertCounts = new int[setCount];
        m.verts = newVerts;
        m.map = oldToNew;
        m.invMap = newToOld;
        m.vertCounts = vertCounts;

        // build output and mapping:
        JoinerVertInfo v0 = verts[0];
        newVerts[0] = v0.vert;
        oldToNew[v0.p][v0.v] = 0;
        int vCount = 1;
        int prevSet = v0.set;
        int scanStart = 0;
        int vLen = verts.length;
        // After the last pass, each set is contiguous and set numbers rise by one from 0. The set
        // number is therefore the new vertex index, and each run [scanStart, v) becomes one invMap
        // entry.
        for (int v = 1; v < vLen; v++) {
            JoinerVertInfo vi = verts[v];
            oldToNew[vi.p][vi.v] = vi.set;
            int curSet = vi.set;
            if (curSet != prevSet) {
                vertCounts[prevSet] = vCount;
                vCount = 0;
                newVerts[curSet] = vi.vert;
                newToOld[prevSet] = makeInvMapEntry(verts, scanStart, v);
                prevSet = curSet;
                scanStart = v;
            }
            vCount++;
        }
        vertCounts[prevSet] = vCount;
        newToOld[prevSet] = makeInvMapEntry(verts, scanStart, vLen);

        return m;
    }

    public static int sortVertInfos(JoinerVertInfo[] verts, int dims)
    {
        // Refine the sets one axis at a time
        ViComparator viComp = new ViComparator();
        int vLen = verts.length;
        int setCount = 0;
        // Each pass sorts within the current sets on one axis and splits a set wherever neighbours
        // differ by more than errorMargin. Vertices split on an earlier axis stay split.
        for (int dim = 0; dim < dims; dim++) {
            viComp.axis = dim;
            Arrays.sort(verts, viComp);
            setCount = 0;
            int prevSet = 0;
            // verts[0] keeps set 0, because sorting by set puts a set-0 vertex first and the scan
            // starts at 1.
            double lastDim = verts[0].vert[dim];
            for (int i = 1; i < vLen; i++) {
                JoinerVertInfo vi = verts[i];
                double thisDim = vi.vert[dim];
                int thisSet = vi.set;
                // Tolerance is checked between neighbours only, so sets chain. For example, 0,
                // 6e-10 and 1.2e-9 share a set although the ends differ by more than 1e-9.
                if (thisSet != prevSet || Math.abs(thisDim - lastDim) > errorMargin) {
                    setCount++;
                }
                vi.set = setCount;
                lastDim = thisDim;
                prevSet = thisSet;
            }
        }
        setCount++;  // count starts at zero
        return setCount;
    }

    private static int[][] makeInvMapEntry(JoinerVertInfo[] verts, int start,
            int stop)
    {
        int[][] entry = new int[stop - start][2];
        int v2 = 0;
        for (int v = start; v < stop; v++) {
            entry[v2][0] = verts[v].p;
            entry[v2][1] = verts[v].v;
            v2++;
        }
        return entry;
    }

    private static class ViComparator implements Comparator<JoinerVertInfo>
    {
        private int axis;

        @Override
        public int compare(JoinerVertInfo x, JoinerVertInfo y) {
            // Ordering by set first keeps each set contiguous, which the neighbour scan in
            // sortVertInfos relies on.
            if (x.set < y.set) return -1;
            if (x.set > y.set) return 1;
            double xx = x.vert[axis];
            double yy = y.vert[axis];
            if (xx < yy) return -1;
            if (xx > yy) return 1;
            return 0;
        }
    }

    private static final double errorMargin = 1.0e-9;

    private static JoinerVertInfo[] loadVertInfos(FullPolytope[] polys)
    {
        int polyCount = polys.length;
        int vertCount = 0;
        for (int p = 0; p < polyCount; p++) {
            vertCount += polys[p].verts.length;
        }
        JoinerVertInfo[] vertArray = new JoinerVertInfo[vertCount];
        int vIndex = 0;
        for (int p = 0; p < polyCount; p++) {
            double[][] pVerts = polys[p].verts;
            int pvCount = pVerts.length;
            for (int v = 0; v < pvCount; v++) {
                // set starts at 0, so the first pass treats all vertices as one set.
                JoinerVertInfo vi = new JoinerVertInfo();
                vi.p = p;
                vi.v = v;
                vi.vert = pVerts[v];
                vertArray[vIndex] = vi;
                vIndex++;
            }
        }
        return vertArray;
    }

    public static class JoinerVertInfo
    {
        /** parental polytope index. */
        public int p;

        /** parental vertex index. */
        public int v;

        /**
         * set number: index of the group of coincident vertices this vertex
         * belongs to.
         */
        public int set;

        /** vertex coordinates, shared with the parental polytope -- not copied. */
        public double[] vert;
    }
}
