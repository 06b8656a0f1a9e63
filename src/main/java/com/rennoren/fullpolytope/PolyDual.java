/*
 * Builds the reciprocal of a convex polytope about the origin: each facet of the source gives one
 * dual vertex, computed from determinants of dim independent points of that facet and scaled by
 * the squared radius. The dual's face lists come from PolyUtils.invertElems. Per-call data lives
 * in instance fields, which are set at the start of computeDual or computeDualVerts and cleared by
 * cleanup, so one instance cannot run two calls at once.
 */
package com.rennoren.fullpolytope;

import com.rennoren.det.DetEval;

import java.util.Arrays;

/**
 * Reciprocation of convex polytopes, using projective orthogonal duality.
 */
public class PolyDual {
	
	// Source polytope data
	public int [][][] elems;
	/** Vertices of source polytope */
	public double [][] verts;
	
	// Workspace
	private int dim;
	/**
	 * Rows are the chosen facet vertices; the last column is set to 1.0 once in computeVerts, and
	 * only the first dim columns are rewritten per facet.
	 */
	private double [][] mx;
	/**
	 * Orthonormalized homogeneous copies of the accepted rows, used only to test linear
	 * independence.
	 */
	private double [][] mxnorm;
	private int mxUsed;
	private double [][] newVerts;
	
	public double[][] computeDualVerts(FullPolytope cvxp, double radius) {
		// Rejects zero and negative radii; the dual scales with the radius squared.
		if(radius<1e-8) throw new IllegalArgumentException("radius");
		
		dim = cvxp.dim;
		elems = cvxp.elems;
		verts = cvxp.verts;
		
		// Reciprocate vertices
		computeVerts(dim, radius*radius);
		
		// Keep the result before cleanup nulls the field.
		double [][] nv = newVerts;
		cleanup();
		return nv;
	}
	
	public FullPolytope computeDual(FullPolytope cvxp, double radius) {
		if(radius<1e-8) throw new IllegalArgumentException("radius");
		// A top rank with several elements is a compound, which this single-piece construction
		// does not handle.
		if(cvxp.elems[cvxp.dim].length>1) {
			throw new IllegalArgumentException("polytope is a compound, use CompoundBuilder.computeDualOfCompound() instead");
		}
		
		dim = cvxp.dim;
		elems = cvxp.elems;
		verts = cvxp.verts;
		
		// Reciprocate vertices
		computeVerts(dim, radius*radius);
		
		FullPolytope dcvxp = new FullPolytope();
		dcvxp.dim = dim;
		dcvxp.elems = new int[dim+1][][];
		
		// Zero'th rank is left unset
		
		// Top rank: a single element holding all vertices
		int [] eli = new int[verts.length];
		for (int j=verts.length-1; j>=0; j--)
			eli[j] = j;		
		dcvxp.elems[dim] = new int[][] { eli };
		
		// Other ranks from top to bottom
		for(int i=dim-1; i>0; i--) {
			// Ranks pair off as i and dim-i; in 3D dual rank 2 comes from source rank 1 and dual
			// rank 1 from source rank 2.
			dcvxp.elems[i] = PolyUtils.invertElems(cvxp, dim-i);
		}
		
		// Vertices
		dcvxp.verts = newVerts;
		// Flag
		dcvxp.bSeparateElements = cvxp.bSeparateElements;
		dcvxp.bIsTiling = cvxp.bIsTiling;
		
		if(dim==2 || dim==3)
			// Append polygon vertex indices
			PolyUtils.appendPolygonVertexIndices(dcvxp, false);
        
		cleanup();
		return dcvxp;	
	}

	private void cleanup() {
		elems = null;
		verts = null;
		mx =  null;
		mxnorm = null;
		newVerts = null;
	}

	private void computeVerts(int dim, double sqrad) {
		// dim is dimensionality of space, and should equal number of verts per facet
		int verIdx[][] = this.elems[dim-1];
		// One dual vertex per facet, stored at the facet's index.
		double[][] nv = new double[verIdx.length][dim];

		// Vertex matrix: dim rows of dim+1 columns, the extra column being fixed at 1.0
		double [][] mx = new double[dim][dim+1];
		for(int i=dim-1; i>=0; i--)
			mx[i][dim] = 1.0;
		this.mx = mx;
		this.mxnorm = new double[dim][dim+1];

		DetEval de = new DetEval(dim+1);

		for(int i=verIdx.length-1; i>=0; i--) {
			this.mxUsed = 0;
			// recurse descends from the facet to its vertices and stops once dim independent ones
			// fill mx; false means the facet spans less than a hyperplane.
			if(!recurse(verIdx[i],dim-1))
				throw new BadPolyException("verts don't define a plane", BadPolyException.TYP_DUAL_BADPLANE);

			// First find denominator
			double det = de.subDet(mx,dim);
			if(Math.abs(det)<1e-8)
				throw new BadPolyException("unable to reciprocate -- plane passes through origin", BadPolyException.TYP_DUAL_BADORIGIN);
			// Folds the sign, squared radius and division into one factor used for every
			// coordinate.
			det = -sqrad / det;

			// Each coordinate of the dual vertex comes from a sub-determinant
			double nvt[] = nv[i];
			for(int j=dim-1; j>=0; j--)
				nvt[j] = det * de.subDet(mx,j);
		}

		this.newVerts = nv;

	}

	private boolean recurse(int[] subIdx, int curDim) {
		// At rank 1 the indices name vertices directly; higher ranks index elements of the rank
		// below.
		if(curDim==1) {
			double [][] verts = this.verts;
			// Vertices shared by neighbouring subelements are seen more than once; handleVert
			// rejects repeats as dependent.
			for(int i=subIdx.length-1; i>=0; i--)
				if(handleVert(verts[subIdx[i]]))
					return true;
		} else {
			int [][] elems = this.elems[curDim-1];
			int i;
			for(i=subIdx.length-1; i>=0; i--)
				if(recurse(elems[subIdx[i]], curDim-1))
					return true;
		}
		return false;
	}

	private boolean handleVert(double[] v) {
		int i,j;
		int dim = this.dim;
		double[][] mx = this.mx;
		double[][] mxnorm = this.mxnorm;

		// Extra coordinate fixed at 1.0
		double [] vScratch = mxnorm[mxUsed];
		System.arraycopy(v, 0, vScratch, 0, dim);
		// The appended 1.0 makes linear independence of rows equal to affine independence of
		// points, so three collinear points in 3D are rejected even when their line misses the
		// origin.
		vScratch[dim] = 1.0;

		for(i=mxUsed-1; i>=0; i--) {
			// Subtract projection of vScratch onto the ith normalized vector
			double [] mi = mxnorm[i];
			double dotp = PolyDual.dotProduct(mi, vScratch, dim+1);
			boolean bDegen = true;
			for(j=dim; j>=0; j--) {
				vScratch[j] -= dotp * mi[j];
				if(bDegen && Math.abs(vScratch[j])>1e-8)
					bDegen = false;
			}
			if(bDegen)
				return false;	// Not linearly independent
		}
		normalizeVec(vScratch, dim+1);

		System.arraycopy(v, 0, mx[mxUsed], 0, dim);	// Don't need the extra coordinate
		++mxUsed;
		// A 3D square facet stops after three of its four vertices.
		return mxUsed==dim;		// That's enough
	}

	private static double dotProduct(double[] v1, double[] v2, int numComponents) {
		double dotp = 0.0;
		for(int i=numComponents-1; i>=0; i--)
			dotp += v1[i] * v2[i];
		return dotp;
	}

	private static void normalizeVec(double [] v, int numComponents) {
		double sumsq = 0.0;
		for(int i=numComponents-1; i>=0; i--)
			sumsq += v[i] * v[i];
		double as = 1.0 / Math.sqrt(sumsq);
		for(int i=numComponents-1; i>=0; i--)
			v[i] *= as;
	}

	public static void compareResults(FullPolytope cvxp1, FullPolytope cvxp2) {
		// Compare results of the two reciprocation methods
		if(cvxp1.dim!=cvxp2.dim)
			throw new RuntimeException("different dim");
		double [][] verts1 = cvxp1.verts;
		double [][] verts2 = cvxp2.verts;
		if(verts1.length != verts2.length)
			throw new RuntimeException("different verts.length");
		for(int i=0; i<verts1.length; i++) {
			double [] vert1 = verts1[i];
			double [] vert2 = verts2[i];
			if(vert1.length != vert2.length)
				throw new RuntimeException("different verts["+i+"].length");
			if(vert1.length != cvxp1.dim)
				throw new RuntimeException("bad verts["+i+"].length");
			for(int j=0; j<vert1.length; ++j) {
				// Vertices are matched by index, so both results must list them in the same order.
				if(Math.abs(vert1[j] - vert2[j])>1e-8)
					throw new RuntimeException("different verts["+i+"]["+j+']');
			}
		}
		for(int k=1; k<=cvxp1.dim; k++) {
			int [][] elems1 = cvxp1.elems[k];
			int [][] elems2 = cvxp2.elems[k];
			if(elems1.length != elems2.length)
				throw new RuntimeException("different elems["+k+"].length");
			for(int i=0; i<elems1.length; i++) {
				int [] elem1 = elems1[i];
				int [] elem2 = elems2[i];
				if(elem1.length != elem2.length)
					throw new RuntimeException("different elems["+k+"]["+i+"].length");
				// Sorting happens in place and reorders both inputs' element lists; only the order
				// inside each element is ignored.
				Arrays.sort(elem1);
				Arrays.sort(elem2);
				for(int j=elem1.length-1; j>=0; --j)
					if(elem1[j] != elem2[j])
						throw new RuntimeException("different elems["+k+"]["+i+"].sub["+j+']');
			}
		}
	}
}
