/*
 * Orders one polygon's edges into a vertex loop. Each edge's two vertex indices start as a
 * separate chain. From the last chain backwards, each chain is glued onto an earlier chain that
 * shares an endpoint, with one of them reversed when needed, until chain 0 holds the loop. Scratch
 * arrays grow on demand and are reused across calls.
 */
package com.rennoren.fullpolytope;

/** Joins edges of polygon to form polygon vertex loop. **/
public class EdgeJoiner {

    public int[] merge (int[] indices,  int[][] elems) {
	int sz = indices.length;
	// Rows get alloc+1 slots because sz edges joined into a closed chain give sz+1 vertices, with
	// the first vertex repeated at the end.
	if (sz > alloc) {
	    alloc = sz*2;
	    vertIndices = new int[alloc][alloc+1];
	    counts = new int[alloc];
	}
	for (int i=0; i<sz; i++) {
	    int[] elem = elems[indices[i]];
	    int[] vi = vertIndices[i];
	    vi[0] = elem[0];
	    vi[1] = elem[1];
	    counts[i] = 2;
	}

	// Start with last two edges, then work our way backwards.
	for (int i=sz-1; i>=1; i--) {
	    int j;
	    for (j = i-1; j >=0; j--) {
		if (tryToMerge (i,j)) break;
	    }
	    // Chain i shares no endpoint with any earlier chain, so the edges do not form one
	    // connected loop.
	    if (j<0) throw new RuntimeException ("bad polygon");
	}
	int[] outIndices = new int [sz];
	// Drops the repeated closing vertex. For edges (0,1),(1,2),(2,0), chain 2 joins chain 1 as
	// [1,2,0]; that chain then joins chain 0 as [1,2,0,1], and the result is [1,2,0].
	System.arraycopy (vertIndices[0], 0, outIndices, 0, sz);
	return outIndices;
    }

    /**
     * The merged chain always ends up at index j, because the outer loop never reads index i
     * again. Endpoints that match head-to-head or tail-to-tail are made consistent first by
     * reversing one chain.
     */
    private boolean tryToMerge (int i, int j) {
	int[] vi = vertIndices[i];
	int[] vj = vertIndices[j];
	int cntI = counts[i];
	int cntJ = counts[j];
	
	int iFirst = vi[0];
	int iLast = vi[cntI-1];
	int jFirst = vj[0];
	int jLast = vj[cntJ-1];
	
	if (jFirst == iFirst) {
	    PolyUtils.reverseIntArray (vj, cntJ);
	} else if (jFirst == iLast) {
	    append (j,i);
	    swap (i, j); // Swap loses which edge is where, but we don't care any more.
	    return true;
	} else if (jLast == iFirst) {
	    append (i,j);
	    return true;
	} else if (jLast == iLast) {
	    PolyUtils.reverseIntArray (vi, cntI);
	} else {
	    return false;
	}
	append (i,j);
	return true;
    }

    private void swap (int i, int j) {
	int[] ii = vertIndices[i];
	vertIndices[i] = vertIndices[j];
	vertIndices[j] = ii;
	int ci = counts[i];
	counts[i] = counts[j];
	counts[j] = ci;
    }
	
    /**
     * Skips the first vertex of src, which equals the last vertex of dest.
     */
    private void append (int src, int dest) {
	int dcnt = counts[dest];
	int scnt = counts[src] - 1;
	System.arraycopy (vertIndices[src], 1, vertIndices[dest], dcnt, scnt);
	counts[dest] = dcnt + scnt;
    }

    private int[][] vertIndices;
    private int[] counts;
    private int alloc;
}
