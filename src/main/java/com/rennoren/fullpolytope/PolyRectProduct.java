package com.rennoren.fullpolytope;

import java.util.Arrays;

/**
 * Creates rectangular products of polytopes.
 */
public class PolyRectProduct {

	private FullPolytope poly1;
	private FullPolytope poly2;
	private double [][] verts;
	private int [][][] elems;
	/**
	 * First index is the total rank.  Second index is the rank of the first polytope.
	 * Each value is the starting index, within elems[rank], of the product elements
	 * built from elements of that rank of the first polytope.  The number of allowed
	 * values of the second index is limited by the first polytope's dimension, so it
	 * is a jagged array.
	 */
	private int [][] map;
	
	/**
	 * Constructs the rectangular product.
	 * 
	 * @param b1 One of the factors
	 * @param b2 The other one
	 * @return The rectangular product of b1 and b2
	 */
	public FullPolytope rectProduct(FullPolytope b1, FullPolytope b2) {
		poly1 = b1; poly2 = b2;
		int dim = b1.dim + b2.dim;
		elems = new int[dim +1][][];
		map = new int[dim +1][];
		map[0] = new int[] {0};
		makeVerts(b1.verts, b2.verts);
		// Ranks must be built in increasing order because makeElems reads map[rank-1].
		for(int i=1; i<=dim; ++i) makeElems(i);
		FullPolytope prod = new FullPolytope();
		prod.bIsTiling = false;
		prod.dim = dim;
		prod.elems = elems;
		prod.verts = verts;
		prod.bSeparateElements = true;
		if(dim==2 || dim==3)
			// Append polygon vertex indices
			PolyUtils.appendPolygonVertexIndices(prod, false);
		cleanup();
		return prod;
	}

	private void cleanup() {
		poly1 = null; poly2 = null; verts=null; elems=null; map=null;
	}

	/**
	 * Blocks in elems[rank] follow j, the poly1 rank, from 0 up, each starting at map[rank][j].
	 * Inside a block, the index is p*(count of poly2 rank i) + q.
	 */
	private void makeElems(int rank) {
		// Length of this jagged array:
		int nj0 = Math.min(rank, poly1.dim);
		int [] mapi = new int[nj0+1];
		map[rank] = mapi;
		int nCount = 0;
		for(int j=0; j<=nj0; ++j) {
			mapi[j] = nCount;
			int i = rank - j;
			if(i<=poly2.dim)
				nCount += (j==0 ? poly1.verts.length : poly1.elems[j].length) * (i==0 ? poly2.verts.length : poly2.elems[i].length);
		}
		int [][] elems = new int[nCount][];
		this.elems[rank] = elems;
		int eN=0;
		for(int j=0; j<=nj0; ++j) {
			int i=rank-j;
			if(i>poly2.dim) continue;
			if(j==0) {
				// Easy - simply copy contents of 2nd poly, with added offset
				int nj = poly1.verts.length;
				int [][] elemsi = poly2.elems[i];
				int nk = elemsi.length;
				// Additional offset in vertex indices
				int nAdditional = (i==1 ? poly2.verts.length : poly2.elems[i-1].length);
				for(int p=0; p<nj; p++) {
					int nOffset = p * nAdditional;
					for(int q=0; q<nk; q++) {
						int [] elem = elemsi[q];
						int nl = elem.length;
						int [] newElem = new int[nl];
						elems[eN++] = newElem;
						for(int l=0; l<nl; l++)
							newElem[l] = nOffset + elem[l];
						Arrays.sort(newElem);
					}
				}
			} else if(i==0) {
				// Make offset vertex lists
				int nOffset = map[rank-1][j-1];
				int [][] elemsj = poly1.elems[j];
				int nj = elemsj.length;
				int nk = poly2.verts.length;
				for(int p=0; p<nj; p++) {
					int [] elem = elemsj[p];
					int nl = elem.length;
					for(int q=0; q<nk; q++) {
						int [] newElem = new int[nl];
						elems[eN++] = newElem;
						for(int l=0; l<nl; l++)
							newElem[l] = nOffset + elem[l]*nk + q;
						Arrays.sort(newElem);
					}
				}
			} else {
				// Make lists of combinations
				int [][] elemsj = poly1.elems[j];
				int [][] elemsi = poly2.elems[i];
				int nj = elemsj.length;
				int nk = elemsi.length;
				for(int p=0; p<nj; p++) {
					int [] elemp = elemsj[p];
					int ni = elemp.length;
					for(int q=0; q<nk; q++) {
						int [] elemq = elemsi[q];
						int nl = elemq.length;
						int [] newElem = new int[ni+nl];
						elems[eN++] = newElem;
						// Copy elements matching q and p at the ends of the new list,
						// with appropriate offsets for diff number of verts
						int iE=0;
						int nIdx = i==1 ? poly2.verts.length : poly2.elems[i-1].length;
						// Faces from block (j, i-1): poly1 element p with each poly2 subelement.
						int nOffset = map[rank-1][j] + p*nIdx;
						for(int l=0; l<nl; l++)
							newElem[iE++] = nOffset + elemq[l];
						// Faces from block (j-1, i): each poly1 subelement with poly2 element q.
						nOffset = map[rank-1][j-1];
						for(int k=0; k<ni; k++)
							newElem[iE++] = nOffset + elemp[k]*nk + q;
						Arrays.sort(newElem);
					}
				}
			}
        }
	}

	/**
	 * Build the product vertices by concatenating coordinates of each pair.
	 */
	private void makeVerts(double[][] verts1, double[][] verts2) {
		int n1 = verts1.length;
		int n2 = verts2.length;
		int d1 = poly1.dim;
		int d2 = poly2.dim;
		double [][] verts = new double[n1*n2][d1+d2];
		int v=0;
		for(int i=0; i<n1; ++i) {
			double [] vert1 = verts1[i];
			for(int j=0; j<n2; ++j) {
				double [] vert2 = verts2[j];
				double [] vert = verts[v++];
				System.arraycopy(vert1, 0, vert, 0, d1);
				System.arraycopy(vert2, 0, vert, d1, d2);
			}
		}
		this.verts = verts;
    }


}
