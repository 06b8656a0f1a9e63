/*
 * For each element at depth top, collapse collects the distinct element indices at depth bottom-1
 * beneath it. elems[d] lists, for each element at depth d, child indices at depth d-1. The first
 * pass turns each element at depth bottom+1 into deduplicated (child-of-child, element) pairs.
 * Each later pass lifts the previous pairs one depth, using makeOffsets to find each child's
 * block. Pairs are produced in ascending element order, so the blocks are contiguous.
 */
package com.rennoren.fullpolytope;

import com.rennoren.polytopefactory.PolytopeFactory;
import com.rennoren.polytopefactory.RegularPolytopeID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Collapse the elements from one point in the element stack to another:
    for each element at depth `top`, find the set of element indices at
    depth `bottom - 1` that make it up. **/

public class ElemCollapser
{
    /**
     * Runs a sample collapse from depth 3 down to 1 on a generated polytope; the result is
     * discarded.
     */
    static public void main (String[] args) {
        collapse (PolytopeFactory.makePolytope (RegularPolytopeID.POLY4_333).elems, 3, 1);
        System.out.println ("breakpoint");
    }

    // Returns underlying element index pointer per element at depth `top`,
    // which have been collapsed to equivalent row at depth of `bottom`.
    public static int[][] collapse (int[][][] elems,
                                    int top,
                                    int bottom)
    {                                
        // Requires 1 <= bottom < top < elems.length.
        if (top >= elems.length) throw new IllegalArgumentException ("top");
        if (bottom < 1) throw new IllegalArgumentException ("bottom");
        if (bottom >= top) throw new IllegalArgumentException ("bottom >= top");

        int nElems = elems[top].length; // number of elements at depth top, i.e. number row pointers to return
        if (nElems == 0) return new int[0][];

        // One hash and one list are shared by all passes, and each pass clears both first.
        HashMap<ElemPair, ElemPair> hash = new HashMap<ElemPair, ElemPair>();
        ArrayList<ElemPair> list = new ArrayList<ElemPair>();
        
        ElemPair[] sortlist = collapseFirst (elems[bottom], elems[bottom+1], hash, list);
        // Each pass maps the pairs of depth e-1 to depth e: an element at depth e gets the union
        // of its children's bottom indices.
        for (int e=bottom+2; e<=top; e++)
        {
            sortlist = collapseSubsequent (sortlist, elems[e-1].length, elems[e], hash, list);
        }
        int[] offsets = makeOffsets (sortlist, nElems);

        int[][] result = new int[nElems][];
        int m = 0;
        for (int i=0; i<nElems; i++)
        {
            // Gather the bottom indices belonging to element i.
            int b = offsets[i];
            int[] idx = new int[b-m];
            int j = 0;
            for ( ; m<b; m++)
            {
                idx[j] = sortlist[m].bottom;
                j++;
            }
            // Each returned row is sorted ascending, because pair order follows traversal order
            // and not index order.
            Arrays.sort (idx);
            result[i] = idx;
            m = b;
        }

        return result;
    }

    /**
     * offsets[i] is the exclusive end of element i's block in sortlist. Tops [0,0,1,1,1,2] give
     * [2,5,6].
     */
    private static int[] makeOffsets (ElemPair[] sortlist, int nElems)
    {
        if (nElems == 0) return new int[0];
        if (sortlist.length == 0) throw new RuntimeException ("programming error");

        // offsets[i] = end (exclusive) in sortlist of the entries for element i.
        int[] offsets = new int [nElems];
        int i=0;
        int lastTop = sortlist[0].top;
        for (int p=1; p<sortlist.length; p++)
        {
            if (lastTop != sortlist[p].top)
            {
                offsets[i] = p;
                i++;
                lastTop = sortlist[p].top; // facet index
            }
        }
        offsets[i] = sortlist.length;
        i++;
        // Throws when the number of distinct top values differs from nElems, for example when some
        // element produced no pairs.
        if (i != nElems) throw new RuntimeException ("programming error");
        return offsets;
    }

    private static ElemPair[] collapseFirst (int[][] lowerElems, int[][] upperElems, HashMap<ElemPair, ElemPair> hash, ArrayList<ElemPair> list)
    {
        hash.clear();
        list.clear();

        // A single mutable probe is reused for lookups, and a fresh pair is stored on a miss.
        // Stored keys must never change, or they would be lost from the HashMap.
        ElemPair pair = new ElemPair (0,0); // Generate list of vertices attached to facets.
        for (int i=0; i<upperElems.length; i++)
        {
            int[] currentFacet = upperElems[i];
            for (int j=0; j<currentFacet.length; j++)
            {
                int currentElemIdx = currentFacet[j];
                if (currentElemIdx < 0 || currentElemIdx >= lowerElems.length) throw new RuntimeException ("lowerElems invalid pointer");
                int[] edge = lowerElems[currentElemIdx];
                for (int k=0; k<edge.length; k++)
                {
                    // Deduplicates: a lower index reached through two children of the same element
                    // is recorded once.
                    pair.set (edge[k], i);
                    if (hash.get (pair) == null)
                    {
                        ElemPair pair2 = new ElemPair (edge[k], i);
                        hash.put (pair2, pair2);
                        list.add (pair2);
                    }
                }
            }
        }
        ElemPair[] sortlist = new ElemPair[list.size()];
        list.toArray (sortlist);
        
        return sortlist;
    }
    
    /**
     * lastlistSz is the number of elements at depth e-1; makeOffsets needs it to validate and size
     * the offsets.
     */
    private static ElemPair[] collapseSubsequent (ElemPair[] lastlist, int lastlistSz, int[][] polyhedronFaces, HashMap<ElemPair, ElemPair> hash, ArrayList<ElemPair> list)
    {
        hash.clear();
        list.clear();

        int[] lastoffsets = makeOffsets (lastlist, lastlistSz);
        
        ElemPair pair = new ElemPair (0,0); // Generate list of vertices attached to facets.
        for (int i=0; i<polyhedronFaces.length; i++)
        {
            int[] currentPolyhedron = polyhedronFaces[i];
            for (int j=0; j<currentPolyhedron.length; j++)
            {
                int currentElemIdx = currentPolyhedron[j];
                if (currentElemIdx < 0 || currentElemIdx >= lastlistSz) throw new RuntimeException ("topElems invalid pointer");
                
                // A child's pairs lie in [lastoffsets[idx-1], lastoffsets[idx]), and the first
                // block starts at 0.
                int start = (currentElemIdx == 0) ? 0 : lastoffsets[currentElemIdx-1];
                int end = lastoffsets[currentElemIdx];
                for (int k=start; k<end; k++)
                {                    
                    pair.set (lastlist[k].bottom, i);
                    if (hash.get (pair) == null)
                    {
                        ElemPair pair2 = new ElemPair (lastlist[k].bottom, i);
                        hash.put (pair2, pair2);
                        list.add (pair2);
                    }
                }
            }
        }
        ElemPair[] sortlist = new ElemPair[list.size()];
        list.toArray (sortlist);

        return sortlist;
    }
    
    private static class ElemPair
    {
        private ElemPair (int a, int b)
        {
            bottom = a;
            top = b;
        }
        private void set (int a, int b)
        {
            bottom = a;
            top = b;
        }
        public int hashCode()
        { 
            // XOR collides for swapped values: (1,2) and (2,1) both hash to 3, and equals then
            // separates them.
            return top ^ bottom;
        }
        public boolean equals (Object o)
        { 
            if (!(o instanceof ElemPair)) return false;
            ElemPair n = (ElemPair)o;
            if (n.bottom != bottom) return false;
            if (n.top != top) return false;
            return true;
        }
        private int bottom;
        private int top;
    }
}
