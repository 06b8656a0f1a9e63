/*
 * Joins one polygon's edges into a vertex loop by the same chain merging as EdgeJoiner, but each
 * chain also records its edge indices. merge rewrites indices in place into loop order. It returns
 * a flag per position that is true when that edge is stored opposite to the loop direction. The
 * returned array is the instance's reused buffer: it may be longer than sz, and the next call
 * overwrites it.
 */
package com.rennoren.fullpolytope;

/** Joins edges of polygon to form polygon vertex loop. **/
public class EdgeJoiner2 {

    public EdgeJoiner2 () {
    }

    public boolean[] merge (int[] indices,  int[][] elems) {
	int sz = indices.length;
	if (sz > alloc) {
	    alloc = sz*2;
	    vertIndices = new int[alloc][alloc+1];
	    // A chain holds one edge fewer than its vertices, so edge rows need only alloc slots.
	    edgeIndices = new int[alloc][alloc];
	    vCounts = new int[alloc];
	    eCounts = new int[alloc];
	    revArray = new boolean[alloc];
	}
	for (int i=0; i<sz; i++) {
	    int ex = indices[i];
	    int[] elem = elems[ex];
	    int[] vi = vertIndices[i];
	    vi[0] = elem[0];
	    vi[1] = elem[1];
	    vCounts[i] = 2;

	    edgeIndices[i][0] = ex;
	    eCounts[i] = 1;
	}

	// Start with last two edges, then work our way backwards.
	for (int i=sz-1; i>=1; i--) {
	    int j;
	    for (j = i-1; j >=0; j--) {
		if (tryToMerge (i,j)) break;
	    }
	    if (j<0) throw new RuntimeException ("bad polygon");
	}

	// Write the ordered edges back and record each edge's orientation.
	System.arraycopy (edgeIndices[0], 0, indices,0, sz);
	int[] vi = vertIndices[0];
	for (int i=sz-1; i>=0; i--) {
	    int[] ve = elems[indices[i]];
	    // In the loop, edge i runs from vertex vi[i] to vi[i+1]. If the edge's second stored
	    // vertex comes first, the edge is traversed backwards.
	    revArray[i] = (ve[1] == vi[i]);
	}

	return revArray;
    }

    private boolean tryToMerge (int i, int j) {
	int[] vi = vertIndices[i];
	int[] vj = vertIndices[j];
	int vCntI = vCounts[i];
	int vCntJ = vCounts[j];
	
	int iFirst = vi[0];
	int iLast = vi[vCntI-1];
	int jFirst = vj[0];
	int jLast = vj[vCntJ-1];
	
	if (jFirst == iFirst) {
	    // reverse vj, eIndex[j]
	    PolyUtils.reverseIntArray (vj, vCntJ);
	    // The edge list is reversed together with the vertices, so that edge k still lies between
	    // vertices k and k+1.
	    PolyUtils.reverseIntArray (edgeIndices[j], eCounts[j]);
	} else if (jFirst == iLast) {
	    append (j,i);
	    swap (i, j); // Swap loses which edge is where, but we don't care any more.
	    return true;
	} else if (jLast == iFirst) {
	    append (i,j);
	    return true;
	} else if (jLast == iLast) {
	    //reverse vi, eIndex[i]
	    PolyUtils.reverseIntArray (vi, vCntI);
	    PolyUtils.reverseIntArray (edgeIndices[i], eCounts[i]);
	} else {
	    return false;
	}

	// merge i onto j
	append (i,j);
	return true;
    }

    private void swap (int i, int j) {
	int[] ii = vertIndices[i];
	vertIndices[i] = vertIndices[j];
	vertIndices[j] = ii;
	int ci = vCounts[i];
	vCounts[i] = vCounts[j];
	vCounts[j] = ci;
	int[] ei = edgeIndices[i];
	edgeIndices[i] = edgeIndices[j];
	edgeIndices[j] = ei;
	int cei = eCounts[i];
	eCounts[i] = eCounts[j];
	eCounts[j] = cei;
    }
	
    private void append (int src, int dest) {
	int dVCnt = vCounts[dest];
	int sVCnt = vCounts[src] - 1;
	System.arraycopy (vertIndices[src], 1, vertIndices[dest], dVCnt, sVCnt);
	vCounts[dest] = dVCnt + sVCnt;

	int dECnt = eCounts[dest];
	int sECnt = eCounts[src];
	// Edges are copied whole, because the chains share only a vertex and no edge.
	System.arraycopy (edgeIndices[src], 0, edgeIndices[dest], dECnt, sECnt);
	eCounts[dest] = dECnt + sECnt;
    }

    private int[][] vertIndices;
    private int[][] edgeIndices;
    private int[] vCounts;
    private int[] eCounts;
    private int alloc;
    private boolean[] revArray;
}
