package com.rennoren.fullpolytope;

import java.util.Arrays;

/**
 * Generate a slice of a fully defined polytope by a hyperplane.
 * The result is a polytope with one dimension less.
 */
public class PolySlice {
	private static final double NEG_ERRORMARGIN=-1e-8;
	/**
	 * Per-call working state. It is set at the start of slice and dropped by cleanup, so one
	 * instance must not run two slices at once.
	 */
	private int dim;
	private FullPolytope r;
	private double[] plane;
	private double[][] basis;
	private byte[] vertSign;
	private byte[][] elemStatus;
	private int[][] elemMap;
	private ElemVec[] elemVec;
	private VertVec vertVec;
	private double[] vertWrkVec;
	
	/** 
	* Slice the polytope <code>r</code> at the hyperplane designated
	* by <code>plane</code>.
	* @param r the <code>FullPolytope</code> to slice.  The result
	* is a polytope of the same type with one dimension less.
	* @param plane represents the plane normal as a
	* weighted sum of the <code>r.dim</code> coordinates, followed
	* by the constant term, so its length is <code>dim+1</code>.
	* @param basis specifies a hyper-plane's coordinates as a linear
	* combination of the original <code>dim</code> coordinates.
	* This allows a slice polytope of <code>dim-1</code> dimensions
	* to be constructed which is independent of the original
	* number of dimensions.
	* <p>
	* The basis is an array of unit vectors, 
	* expressed in terms of the <code>dim</code> input dimensions.
	* They should also all be at 90 degrees to one another.  This is
	* not checked.
	* <p>
	* The basis can be produced by calling {@link #makeBasis} on
	* the plane.
	* @return The sliced polytope; an empty polytope if the plane
	* does not touch <code>r</code>.
	*/
	public FullPolytope slice(FullPolytope r,double[] plane,
							  double[][] basis) {
		if( basis == null)
			throw new NullPointerException("basis");
		final int dim=r.dim;
		if( dim<2)
			throw new IllegalArgumentException("r.dim");
		checkPlane( plane,dim);
		this.r=r;
		this.dim=dim;
		this.plane=plane;
		this.basis=basis;
		// setVertSigns stores vertSign, which every later step reads, so it must run before any
		// status is set.
		if( !setVertSigns(dim,r.verts,plane)) {
			// Slice doesn't intersect polytope, therefore no
			// sensible slice result can be produced.
			cleanup();
			// cleanup leaves r and dim in place, and makeEmptyPolyResult still reads both.
			return makeEmptyPolyResult();
		}
		// elemStatus holds status for edges, sides and elements.  0 => not
		// touched by plane, 1 => cut by plane, 2 => touches plane,
		// 3 => lies in plane.
		// 
		elemStatus=new byte[dim+1][];
		// For each dimension, the index of the corresponding element
		// of the slice, or -1 if not yet made.
		//
		elemMap=new int[dim+1][];
		for( int i=1;i<=dim;i++) {
			final int elemsDim=r.elems[i].length;
			elemStatus[i]=new byte[elemsDim];
			elemMap[i]=new int[elemsDim];
			Arrays.fill(elemMap[i],-1);
		}
		{
			// Also needed to identify verts: -1 if not yet been dealt
			// with, else the index of the corresponding new vert into
			// vertVec.
			//
			final int vertsDim=r.verts.length;
			elemMap[0]=new int[vertsDim];
			Arrays.fill(elemMap[0],-1);
		}
		// One is needed for vertex creation.
		//
		vertWrkVec=new double[dim];
		// Classify the edges from the signs of their verts.
		//
		setEdgeStatus(r.elems[1],vertSign,elemStatus[1]);
		// Propogate edge status upward to sides, then elements, then
		// cells, etc, setting each one's status to <code>0</code> 
		// to <code>3</code>.
		//
		for( int i=2;i<=dim;i++) {
			// Each dimension reads the statuses of the dimension below, so this loop must run
			// upward from 2, after the edges are set.
			setElemStatus(r.elems[i],elemStatus[i-1],elemStatus[i]);
		}
		// For <code>PolyElem</code> collections which will
		// hold the elements of the slice, per dimension.
		//
		elemVec=new ElemVec[dim];
		// Slot 0 stays null because vertices go into vertVec. Slots 1 to dim-1 hold the slice's
		// edges up to its facets.
		for( int i=1;i<dim;i++)
			elemVec[i]=new ElemVec();
		// For <code>double[]</code> vectors
		//
		vertVec=new VertVec();
		// Now let's make ourselves some cells to slice.
		//
		final int[][] dimElems=r.elems[dim];
		final byte[] dimStatus=elemStatus[dim];
		final int dimElemsCount=dimElems.length;
		for( int i=0;i<dimElemsCount;i++) {
			final byte status = dimStatus[i];
			switch(status) {
				case 0:// Not touched by the plane
					break;
				case 1:// Cut by plane
				case 2:// Touches the slice plane
					recurse(dimElems[i],i,dim,status);
					break;
				case 3:// A whole cell lying in the plane is not
					   // expected here.
					throw new RuntimeException("programming error");
			}
		}
		// We should have created our output in elemVec[dim-1],
		// so retrieve and stuff it into a <code>FullPolytope</code>
		//
		FullPolytope p=makePolyResult();
		// A slice with fewer than two elements is always treated
		// as separate.
		//
		p.bSeparateElements = r.bSeparateElements || p.elems[dim-1].length<2;
		cleanup();
		return p;
	}
	
	/** 
	* Returns a copy of the plane whose normal coefficients are
	* scaled to unit length; the last coefficient is copied unchanged.
	*/
	public static double[] normalizePlane(final double[] p) {
		int dim = p.length-1;
		double dist=0;
		for( int i=dim-1;i>=0;i--)
			dist += p[i]*p[i];
		// A normal shorter than 1e-8 is rejected before the division. For example, {3,4,10}
		// becomes {0.6,0.8,10}.
		if( Math.abs(dist=Math.sqrt(dist)) < 1e-8)
			throw new IllegalArgumentException("plane");
		dist = 1/dist;
		double[] np = new double[dim+1];
		for( int i=dim-1;i>=0;i--) {
			double v = p[i];
			v *= dist;
			np[i]=v;
		}		
		np[dim]=p[dim];
		return np;
	}
	
	/** 
	* Build the slice image of an element.
	* @param e The element represented as the indices of its
	* sub-elements.
	* @param eIndex The index of this element in
	* <code>r.elems[dim]</code>.  The mapping of input elements
	* is kept so that two elements sharing one of these
	* will give back the same slice.
	* @param dim The dimension of the element.
	* @param status The element's status: 1 if cut by the plane,
	* 2 if it touches the plane, 3 if it lies in the plane.
	* @return the index of the resulting element in
	* <code>elemVec</code>.
	*/
	private int recurse(int[] e,int eIndex,int dim,int status) {
		// If this element has been handled already, return the
		// existing index.
		//
		int elemVecIndex;
		final int[] eMap=elemMap[dim];
		// A status-2 element never records itself here. It is rebuilt on each visit from its
		// in-plane sub-element, whose image is cached.
		if( (elemVecIndex=eMap[eIndex]) >= 0) 
			return elemVecIndex;
		
		// Pick the collection the resulting element belongs to.
		//
		ElemVec ev=null;
		switch(status) {
			case 1:// Slice plane cuts the element
			case 2:// Slice plane touches the element
				ev=elemVec[dim-1];
				break;
			case 3:// Element lies in the plane and keeps its
				   // dimension.
				ev=elemVec[dim];
				break;
			default:
				break;
		}
		PolyElem fin=null;// elem into which sub-elems will be appended
		int finIndex=-1;
		if( status!=2) {// create the output element,
						// unless we're a touching (status=2) element.
			finIndex=ev.count;
			// Save the mapping from r.elem to the new element.
			eMap[eIndex]=finIndex;
			ev.addElement(fin=new PolyElem());
		}
		// Sub-stuff
		final int[][] elems=r.elems[dim-1];
		final byte[] eStatus=elemStatus[dim-1];
		final int ee1=e.length;
		if( status==3) {
			// Keep all of the sub elems, which must have status=3
			for( int i=0;i<ee1;i++) {
				final int ei=e[i];
				if( eStatus[ei]!=3)
					throw new RuntimeException("programming error");
				final int subIndex;
				if( dim>2)
					subIndex=recurse(elems[ei],ei,dim-1,3);
				else
					subIndex=handleEdge(elems[ei],ei,3);
				appendSub(fin,subIndex,3);
			}
		} else if( status==2) {
			// The element touches the plane only in one sub-element
			// lying in the plane; that sub-element is its image.
			for( int i=0;i<ee1;i++) {
				final int ei=e[i];
				if( eStatus[ei]!=3)
					continue;
				final int subIndex;
				if( dim>2)
					subIndex=recurse(elems[ei],ei,dim-1,3);
				else
					subIndex=handleEdge(elems[ei],ei,3);
				// The in-plane sub-element was placed in elemVec[dim-1], the same collection as
				// ev, so subIndex indexes ev directly and no new element is made.
				fin=ev.items[subIndex];
				finIndex=subIndex;
				break;
			}
			if( finIndex<0)
				throw new RuntimeException("programming error");
		} else if( status==1) {
			// Keep the images of all sub-elements the plane
			// cuts or touches.
			for( int i=0;i<ee1;i++) {
				final int ei=e[i];
				final byte estat=eStatus[ei];
				switch(estat) {
					case 0:// Not touched by the plane
					case 1:// Cut by the plane
					case 2:// Touches the plane
						break;
					case 3:// A sub-element in the plane would make
						   // this element touch, not be cut.
						throw new RuntimeException("programming error");
				}
				if( estat==0)
					continue;
				final int subIndex;
				if( dim>2)
					subIndex=recurse(elems[ei],ei,dim-1,estat);
				else
					subIndex=handleEdge(elems[ei],ei,estat);
				appendSub(fin,subIndex,estat);
			}
		}
		fin.minimizeSubAlloc();
		return finIndex;
	}
	
	private static void appendSub(PolyElem fin,int subIndex,int status) {
		// Two touching siblings can share one image. For example, the two edges meeting at a
		// vertex in the plane both map to that vertex, and it must appear only once.
		if( status==2) {
			// If we're appending a touching (status=2) sub-element,
			// then make sure it's not already there courtesy of a
			// sibling that shares it.
			//
			final int[] subElems=fin.sub;
			for(int j=fin.subCount-1;j>=0;j--) {
				if( subElems[j] == subIndex)
					return;
			}
		}
		fin.checkSubAlloc( fin.subCount+1,true);
		fin.sub[fin.subCount++]=subIndex;
	}
	
	
	/** Slice an edge.  Status 3 copies the edge into the slice,
	* status 2 returns its vert lying in the plane and status 1
	* returns the vert where the plane cuts it.
	*/
	private int handleEdge(int[] elem,int index,int status) {// elem is a plain 2-elem array
		// Has this structural element already been mapped?
		//
		int[] emap;
		// elemMap[1] holds an edge index for status 3 but a vertex index for statuses 1 and 2. An
		// edge's status is fixed for one slice, so one edge never gets both kinds of index.
		if( 
			(emap=elemMap[1])[index]>=0) {
			return emap[index];
		}
		
		int v0=elem[0];
		double[] p0=r.verts[v0];
		byte s0=vertSign[v0];
		int v1=elem[1];
		double[] p1=r.verts[v1];
		byte s1=vertSign[v1];
		// Verts in the plane that have already been mapped.
		//
		double[] c0=null;
		double[] c1=null;
		int c0Index=-1;
		int c1Index=-1;
		// In-plane vertices are cached per original vertex in elemMap[0]. Every edge through such
		// a vertex therefore reuses one output vertex.
		if( s0==0) {
			if( ( c0Index=elemMap[0][v0])>=0)
				c0=vertVec.items[c0Index];
		}
		if( s1==0) {
			if( ( c1Index=elemMap[0][v1])>=0)
				c1=vertVec.items[c1Index];
		}

		if( status==3) {
			if( s0==0 && s1==0) {
				// No new verts required.  Create and populate a new 
				// edge.
				//
				if( c0==null) {
					c0Index=makeVertFromOldVert(p0,v0);
				}
				if( c1==null) {
					c1Index=makeVertFromOldVert(p1,v1);
				}
				
				final int finElemIndex=elemVec[1].count;
				final PolyElem fin=new PolyElem();
				fin.checkSubAlloc(2,false);
				fin.subCount=2;
				elemVec[1].addElement(fin);
				emap[index]=finElemIndex;
				
				fin.sub[0]=c0Index;
				fin.sub[1]=c1Index;
				return finElemIndex;
			}
			throw new RuntimeException("programming error");
		} else if( status==2) {
			if( s1==0) {
				if( s0==0)
					throw new RuntimeException("programming error");
				// Swap the verts so that the vert in the plane
				// is first.
				//
				p0=p1;
				v0=v1;
				c0=c1;
				c0Index=c1Index;
			} else if( s0!=0)
				throw new RuntimeException("programming error");
				
			if( c0==null) {
				c0Index=makeVertFromOldVert(p0,v0);
			}
			
			emap[index]=c0Index;
			return c0Index;
		} else if( status==1) {
			// Both verts must be off the plane, on opposite sides.
			//
			if( s0==0 || s1==0)
				throw new RuntimeException("programming error");
			if( s0!=s1) {
				// Cut points are cached per edge rather than per vertex, so every cell sharing
				// this edge gets the same point.
				int finElemIndex=makeVertFromEdgeVerts(p0,p1);
				emap[index]=finElemIndex;
				return finElemIndex;
			}
			throw new RuntimeException("programming error");
		}
		throw new RuntimeException("programming error");
	}
	
	private int makeVertFromEdgeVerts(final double[] p0,final double[] p1) {
		final int dim=this.dim;
		final double[] plane=this.plane;
		double t0=dotProduct(p0,plane,dim);
		double t1=dotProduct(p1,plane,dim);
		// t = (d0 + c) / (d0 - d1), where d is the dot product with the normal and c is the
		// constant term. Opposite signs keep the divisor nonzero. For the plane {1,0,-1} (x=1),
		// p0=(0,0) and p1=(4,0) give t = -1/-4 = 0.25, so the cut point is (1,0).
		t1 = t0-t1;
		t0 += plane[dim];
		t0 /= t1;
		// That's the t ratio we're after.	
		// d[i]=p1[i]*t + p0[i]*(1-t)
		final double[] cp=vertWrkVec;
		final double tc0=1-t0;
		for( int i=dim-1;i>=0;i--) {
			double v0=p0[i];
			double v1=p1[i];
			cp[i]=v1*t0+v0*tc0;
		}
		int finVertIndex=vertVec.count;
		vertVec.addElement( transformToBasis(cp));
		return finVertIndex;
	}
	
	/**
	* Translate an original vertex lying in the plane to the
	* coordinates of the slice hyperspace and record the mapping.
	*/
	private int makeVertFromOldVert(final double[] p0,final int index) {
		final double[] tp0=transformToBasis(p0);
		final int finVertIndex=vertVec.count;
		vertVec.addElement(tp0);
		elemMap[0][index]=finVertIndex;
		return finVertIndex;
	}

	/**
	* Transform a vector expressed in 'old' dimensions to
	* 'slice-coordinates'.
	*/
	private double[] transformToBasis(final double[] orig) {
		final double[][] basis=this.basis;
		// The result has basis.length coordinates, which is dim-1 when the basis comes from
		// makeBasis.
		final double[] tp0=new double[basis.length];
		final int dim=this.dim;
		for( int i=basis.length-1;i>=0;i--) {
			tp0[i]=dotProduct( orig,basis[i],dim);
		}
		return tp0;
	}
	
   	/** Record on which side of the plane each vertex lies and
   	* tell whether the plane touches the polytope.
   	*/
   	private boolean setVertSigns(int dim,double[][] verts,double[] plane) {
	   	int npos=0;
	   	int nneg=0;
	   	// This returns before vertSign is allocated, so vertSign is not refreshed for an empty
	   	// polytope.
	   	if( verts.length==0) {
		   	// No vertices, nothing to slice.
		   	//
	   		return false;
	   	}
		byte[] vertSign=new byte[verts.length];
	   	for( int i=verts.length-1;i>=0;i--) {
		   	final double[] vert=verts[i];
		   	// ppos is the signed value of the plane equation. Anything within 1e-8 of zero counts
		   	// as lying in the plane.
		   	double ppos=plane[dim];
		   	for( int j=dim-1;j>=0;j--) {
				ppos += vert[j]*plane[j];
		   	}
		   	// only needs to be +ve, 0 or -ve 
		   	//
		   	if( ppos > 1e-8) {
			   	vertSign[i]=1;
			   	npos++;
		   	} else if( ppos<NEG_ERRORMARGIN) {
			   	vertSign[i]=-1;
			   	nneg++;
			} else {
			   	vertSign[i]=0;
			}
	   }
	   this.vertSign=vertSign;
	   
	   // The plane touches the polytope if some point lies in it,
	   // or there are points on both its positive and negative side.
	   //
	   if( npos+nneg!=verts.length)
		   return true;
	   
	   if( npos!=0 && nneg!=0)
	   		return true;
		else
			return false;
	}
   	
	private void cleanup() {
		plane=null;
		basis=null;
		vertSign=null;
		elemStatus=null;
		elemMap=null;
		elemVec=null;
		vertVec=null;
		vertWrkVec=null;
	}

	private static void checkPlane( double[] plane,int dim) {
		if( plane==null)
			throw new NullPointerException("plane");
		if( plane.length != dim+1)
			throw new IllegalArgumentException( "plane.length="+plane.length+
					", s/b "+(dim+1));
		// Reject a plane whose normal is zero.
		for( int i=dim-1;i>=0;i--) {
			if( Math.abs(plane[i]) >= 1e-8)
				return;
		}
		throw new IllegalArgumentException("plane");
	}
	
	/**
	* Compute an orthonormal basis suitable for subsequent slicing of a
	* polytope with <code>dim</code> dimensions by a hyperplane 
	* described by the <code>dim+1</code> parameter <code>plane</code>.<br>
	* The calculation is rather expensive
	* -- O(original_dimensions**3) -- but it should only be done
	* whenever the slicing plane is changed.
	* <p>
	* The second parameter is the original number of dimensions.
	* The result holds <code>dim-1</code> vectors, each orthogonal
	* to the plane's normal.
	*/
	public static double[][] makeBasis(double[] plane,int dim) {
		checkPlane(plane,dim);
		// Working set of dim vectors each with dim elements.
		//
		double[][] basisv=new double[dim][];
		// First basis vector is just the plane's normal.
		//
		double[] normal=new double[dim];
		System.arraycopy( plane,0,normal,0,dim);
		double scl=getVecLength(normal,dim);
		scl=1.0/scl;
		for( int i=dim-1;i>=0;i--) {
			normal[i] *= scl;
		}
		// Make this the zeroth basis vector so that the other
		// basis vectors will be orthogonal to it; it is not
		// returned.
		//
		basisv[0]=normal;
					 
		int have=1;// vector 0 is already there
		// The normal and the dim unit axes span the whole space, so exactly dim of these dim+1
		// candidates survive and one axis reduces to zero. For normal (0,0,1) in 3 dimensions,
		// (1,0,0) and (0,1,0) are kept and (0,0,1) is skipped.
		for( int i=0;i<dim;i++) {
			// Make a vector with the i'th coordinate 
			// initialized but the rest of the elems zero
			// 
			double[] v=new double[dim];
			v[i]=1.0;
			// bleed out all the projections of existing vectors
			//
			for( int j=have-1;j>=0;j--) {
				final double[] basisj=basisv[j];
				// v is updated after each projection, so later projections act on the already
				// reduced vector.
				final double projv=dotProduct(v,basisj,dim);
				for( int k=dim-1;k>=0;k--) {
					v[k] -= projv*basisj[k];
				}
			}
			// if all the coordinates of this are `too close to zero'
			// -- this particular coordinate is in perfect alignment
			// with existing vectors, so skip it.
			//
			double vscale=0;
			boolean bnull=true;
			for( int k=dim-1;k>=0;k--) {
				double coord=v[k];
				if( Math.abs(coord)>1e-8)
					bnull=false;
				vscale += coord*coord;
			}
			if( bnull)
				continue;
			// Scale to unit length.
			//
			vscale=Math.sqrt(vscale);
			vscale=1.0/vscale;
			for( int k=dim-1;k>=0;k--)
				v[k] *= vscale;
			basisv[have++]=v;
		}
		if( have != dim)
			throw new RuntimeException("programming error");
		// Return basisv[1] to basisv[dim-1];
		//
		double[][] basis=new double[dim-1][];
		// basisv[0] is the normal, so it is left out of the result.
		System.arraycopy( basisv,1,basis,0,dim-1);
		return basis;
	}
	
	/**
	* Set each edge's status from the signs of its two verts:
	* 0 (both on one side), 1 (cut), 2 (one vert in plane) or
	* 3 (both verts in plane).
	*/
	private static final void setEdgeStatus( int[][] e,byte[] vstatus,
											   byte[] edgeStatus) {
		for( int i=e.length-1;i>=0;i--) {
			int[] estats=e[i];
			byte sv0=vstatus[estats[0]];
			byte sv1=vstatus[estats[1]];
			int statusvalue=-1;
			if( sv0==0 && sv1==0) 
				statusvalue=3;
			else if( sv0==0 || sv1==0)
				statusvalue=2;
			else {
				if( sv0==sv1) 
					statusvalue=0;
				else
					statusvalue=1;
			}
			edgeStatus[i]=(byte)statusvalue;
		}
	}
	
	/**
	* Set the element statii to 0 (not touched by plane), 1 (cut by
	* plane), 2 (touches plane) or 3 (lies in plane), based on the
	* statuses of the sub-elements.
	*/
	private static final void setElemStatus( int[][] e,byte[] estatus,
											   byte[] status) {
		for( int i=e.length-1;i>=0;i--) {
			final int[] estats=e[i];
			int nCut=0;
			int nTouch=0;
			int nInPlane=0;
			for( int j=estats.length-1;j>=0;j--) {
				switch( estatus[estats[j]]) {
					case 0:break;
					case 1:nCut++;break;
					case 2:nTouch++;break;
					case 3:nInPlane++;break;
				}
			}
			int results=-1;
			// Two or more sub-elements in the plane mean the element lies in it, so none of its
			// other sub-elements may be cut or touching.
			if(nInPlane>=2) {
				if( nCut>0 || nTouch>0)
					throw new RuntimeException("bad slice");
				results=3;
			} else if( nInPlane==1) {
				results=2;
			} else if( nCut > 0) {
				results=1;
			} else { 
				// More than two sub-elements touching the plane
				// means it passes through this element.
				if( nTouch>2)
					results=1;
				else
					results=0;
			}
			status[i]=(byte)results;
		}
	}

	/** 
	* Compute the dot product over the first <code>dim</code>
	* coordinates.
	*/
	private static double dotProduct(double[] v1,double[] v2,int dim) {
		double result=0;
		int i=dim-1;
		while( i>=0 ) {
			result += v1[i]*v2[i];
			i--;
		};
		return result;
	}

	private static double getVecLength(double[] v,int ve) {
		double df2=0;
		for( ve--; ve>=0; ve--) {
			double d=v[ve];
			df2 += d*d;
		}
		double df=Math.sqrt(df2);
		return df;
	}
	
	/** 
	* Create a repr of the slice layer.
	*/
	private FullPolytope makePolyResult() {
		FullPolytope po=new FullPolytope();
		po.bIsTiling=r.bIsTiling;
		po.dim=dim-1;
		// elems[0] stays null because the vertices are in verts. The sub arrays of the built
		// elements are shared, not copied.
		po.elems=new int[dim][][];
		for( int i=dim-1;i>0;i--) {
			final ElemVec ev=elemVec[i];
			int[][] ei=new int[ev.count][];
			po.elems[i]=ei;
			for( int j=ev.count-1;j>=0;j--) {
				ei[j]=ev.items[j].sub;
			}
		}
		po.verts=new double[vertVec.count][];
		System.arraycopy( vertVec.items,0,po.verts,0,vertVec.count);
		// And the result is a polytope of one less dimension!
		// For 3- and 4-dimensional input add the polygon vertex indices.
		//
		if( dim == 3 || dim==4)
			PolyUtils.appendPolygonVertexIndices(po,r.bIsTiling);
		return po;
	}
	
	/** 
	* Create a representation for a degenerate plane that has completely
	* missed the polytope.
	*/
	private FullPolytope makeEmptyPolyResult() {
		FullPolytope po=new FullPolytope();
		po.bIsTiling=r.bIsTiling;
		po.dim=dim-1;
		po.elems=new int[dim][][];
		for( int i=dim-1;i>0;i--) {
			final int[][] ei=new int[0][];
			po.elems[i]=ei;
		}
		po.verts=new double[0][];
		po.bSeparateElements = true;
		// And the result is a polytope of one less dimension!
		// For 3- and 4-dimensional input add the polygon vertex indices.
		//
		if( dim == 3 || dim==4)
			PolyUtils.appendPolygonVertexIndices(po,r.bIsTiling);
		return po;
	}
	
	private static class VertVec {
		double[][] items = new double[16][];
		int count;
		void addElement(double[] elem) {
			if( items==null || count>=items.length) {
				// The start size of 10 applies only when items is null. Otherwise the array starts
				// at 16 and doubles.
				int newLength = count==0?10:2*count;
				double[][] repl=new double[newLength][];
				if( items!=null)
					System.arraycopy(items,0,repl,0,count);
				items=repl;
			}
			items[count]=elem;
			count++;
		}
	}
	
	
	private static class ElemVec {
		PolyElem[] items = new PolyElem[16];
		int count;
		void addElement(PolyElem pe) {
			if( items==null || count>=items.length) {
				int newLength = count==0?10:2*count;
				PolyElem[] repl=new PolyElem[newLength];
				if( items!=null)
					System.arraycopy(items,0,repl,0,count);
				items=repl;
			}
			items[count]=pe;
			count++;
		}
	}
}
