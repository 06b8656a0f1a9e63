package com.rennoren.fullpolytope;

import com.rennoren.polytopefactory.ElemComparator;
import com.rennoren.polytopefactory.VertComparator;

import java.util.Arrays;
import java.util.Comparator;

public class PolyUtils {

	/**
	 * An absolute tolerance shared by coordinate comparisons, turn tests and normal lengths. It
	 * does not scale with the size of the polytope.
	 */
	public final static double ERROR_MARGIN = 1e-8;

	/**
	 * Requires appendPolygonVertexIndices to have filled polygonVertexIndices and, in 3D, normals.
	 * The polygons refer to those arrays rather than to copies.
	 */
	public static FullPolygon[] makePolygons(FullPolytope polytope) {
		int dim = polytope.dim;
		if (dim != 2 && dim != 3)
			throw new IllegalArgumentException("polytope.dim must be 2 or 3");
		PolyVec polyvec = new PolyVec();
		FullPolygon poly;
		double [][][] normals = polytope.normals;
		int [][][] polyVertIndices = polytope.polygonVertexIndices;
		int facetcount = polyVertIndices.length;
		int [][] facetPolyVertIndices;
		int polycount;
		double [][] polynormals;
		for (int facet=0; facet<facetcount; facet++) {
			facetPolyVertIndices = polyVertIndices[facet];
			polycount = facetPolyVertIndices.length;
			polynormals = dim==3 ? normals[facet] : null;
			for (int poly2=0; poly2<polycount; poly2++) {
				poly = new FullPolygon();
				poly.vertIndices = facetPolyVertIndices[poly2];
				if (dim==3)
					poly.normal = polynormals[poly2];
				polyvec.addElement(poly);
			}
		}
		FullPolygon [] ret = new FullPolygon[polyvec.count];
		System.arraycopy(polyvec.items, 0, ret, 0, polyvec.count);
		return ret;
	}
	
	/**
	 * Runs once: it returns at once if polygonVertexIndices is already set. Top centers are
	 * computed when they are missing and either needed (3D, to orient the normals) or requested.
	 * They are stored only when keepTopCenters is set.
	 */
	public static void appendPolygonVertexIndices (FullPolytope polytope, boolean keepTopCenters) {
		final int dim=polytope.dim;
		if (dim!=2 && dim!=3) throw new IllegalArgumentException("polytope.dim must be 2 or 3");
		if (polytope.polygonVertexIndices!=null) return;
		int topelemcount = polytope.elems[dim].length;

		double[][] topcenters = polytope.topCenters;
		final boolean findtopcenters = topcenters==null && (dim==3 || keepTopCenters);
		if (findtopcenters)
			topcenters = new double[topelemcount][dim];
		int[][][] polyvertindices = PolyUtils.getPolygonVertIndices(polytope);
		int[][] facetconst;
		int facetcount;
		double[][][] facetnormals;
		double[][] verts = polytope.verts;
		if (dim==2) {
			// for dim=2, we arrange each poly to be in CCW order.
			facetconst = polyvertindices[0];
			facetcount = facetconst.length;
			for (int facet=0; facet<facetcount; facet++) {
				int[] poly = facetconst[facet];
				if (findtopcenters) {
					computeCenter(poly, poly.length, verts, dim, topcenters[facet]);
				}
				fixPolygonVertexIndices(
								poly,
								null, // center, only needed for 3D
								null, // normal result, 2D has no normals
								verts, // entire vertex array
								dim, // same as verts[i].length
								null); // work arrays, allocated inside
			}
		}
		if (dim==3) {
			IntVec acc;
			if (findtopcenters)
				acc = new IntVec();
			else
				acc = null;
			int polycount;
			int[][] polys;
			int[] poly;
			double[] topcenter;
			final int edgelen = 3;
			facetcount = polyvertindices.length;
			facetnormals = new double[facetcount][][];
			for (int facet2=0; facet2<facetcount; facet2++) {
				polys = polyvertindices[facet2];
				polycount = polys.length;
				facetnormals[facet2] = new double[polycount][edgelen];
				for (int facet3=0; facet3<polycount; facet3++) {
					poly=polys[facet3];
					if (findtopcenters)
						acc.append(poly);
				}
				// When findtopcenters is false in 3D, topcenters is the existing
				// polytope.topCenters, so it is never null here.
				topcenter = topcenters[facet2];
				if (findtopcenters) {
					// computeCenter only skips adjacent duplicates, so sort first.
					Arrays.sort(acc.ar, 0, acc.count);
					computeCenter(acc.ar, acc.count, verts, dim, topcenter);
					// Resets the buffer so it is reused, with its capacity, for the next facet.
					acc.count=0;
				}
				for (int facet3=0; facet3<polycount; facet3++)
					fixPolygonVertexIndices(
									polys[facet3],
									topcenter,
									facetnormals[facet2][facet3],
									verts,
									dim,
									null);
			}
			polytope.normals = facetnormals;
		}
		polytope.polygonVertexIndices = polyvertindices;
		if (findtopcenters && keepTopCenters)
			polytope.topCenters = topcenters;
	}

	/* Adds the average of the distinct (adjacent-deduplicated) vertices into center. */
	private static void computeCenter(final int[] all,
																		final int allcount,
																		final double[][] verts,
																		final int dim,
																		final double[] center) {
		// Adds into center, so center must start at zero. allcount must be positive: with no
		// vertices q is infinite and the center entries become NaN.
		double[] vert;
		int last=-1;
		int count = 0;
		int vertx;
		for (int i=0; i<allcount; i++) {
			vertx = all[i];
			if (vertx==last) continue;
			last = vertx;
			vert = verts[vertx];
			for (int j=dim-1; j>=0; j--)
				center[j]+=vert[j];
			count++;
		}
		double q=1.0/count;
		for (int i=dim-1; i>=0; i--)
			center[i]*=q;
	}

	/**
	 * Sign of the z component of (b-a)x(c-b): 1 for a left (CCW) turn, -1 for a right turn, 0 when
	 * nearly collinear. For example a=(0,0), b=(1,0), c=(1,1) gives d=1, so 1.
	 */
	private static int getNormal2(double[] a, double[] b, double[] c, double[][] vertwk) {
		vecSub(b, a, vertwk[0]);
		vecSub(c, b, vertwk[1]);
		double d = cross2(vertwk[0], vertwk[1]);
		if (Math.abs(d)<ERROR_MARGIN) return 0;
		if (d > 0)
			return 1;
		else
			return -1;
	}

	/**
	 * The threshold tests the raw cross product, whose length scales with the product of the two
	 * edge lengths. On success normwk has unit length.
	 */
	private static boolean getNormal3(double[] a, double[] b, double[] c, double[][] vertwk, double[] normwk) {
		vecSub(b, a, vertwk[0]);
		vecSub(c, b, vertwk[1]);
		cross3(vertwk[0], vertwk[1], normwk);
		double n = vecLen(normwk);
		if (n<ERROR_MARGIN) return false;
		double k=1/n;
		for (int i=normwk.length-1; i>=0; i--)
			normwk[i]*=k;
		return true;
	}

	/**
	 * Utility function to fix the orientation of a polygon description by
	 * arranging the vertices in CCW order (2D) or by computing the outward normal (3D).
	 * 
	 * @param vertinds   The list of vertex indices defining the polygon; updated in place.
	 * @param facecenter Vertex coordinates of the center of the original facet (only needed for dim==3).
	 * @param facenormal Result arg: receives the polygon normal (only for dim==3).
	 * @param verts      The entire vertex array.
	 * @param dim        Must be 2 or 3.
	 * @param vertwk     Work arrays; allocated here if null.
	 */
	public static void fixPolygonVertexIndices(int[] vertinds,
																						 double[] facecenter,
																						 double[] facenormal,
																						 final double verts[][],
																						 final int dim, // same as verts[i].length
																						 double[][] vertwk) {
		// In 2D only the order of vertinds changes. In 3D facecenter and facenormal (length 3)
		// must be non-null. A degenerate polygon keeps its order in both cases. A supplied vertwk
		// needs two arrays of length dim, since vecSub sizes by its result.
		if (dim!=2 && dim!=3)
			throw new IllegalArgumentException("dim (vertwk1.length) must be 2 or 3");
		if (vertwk==null) vertwk = new double[2][dim];
		if (dim==2) {
			/* Compute polygon normal to determine polygon ccw or cw order,
				 using the true vertex coordinates. */
			if (getFaceNormal2(verts, vertinds, vertwk) < 0)
			reverseIntArray(vertinds, vertinds.length);
			return;
		}

		/* For 3D, compute the polygon normal and make it point away from the facet center. */
		if (getFaceNormal3(verts, vertinds, vertwk, facenormal)) {
			/* Compare with vector from facet center to vertex 0 of polygon. */
			vecSub(verts[vertinds[0]], facecenter, vertwk[0]);
			// The normal counts as outward when vertex 0 lies on its positive side as seen from
			// the facet center.
			if (vecDot(facenormal, vertwk[0], 3)<0) {
				/* Wrong direction, flip it. */
				for (int i=0; i<3; i++)
					facenormal[i]=-facenormal[i];
				// The order is reversed along with the normal, so a normal recomputed from the new
				// order matches the flipped one.
				reverseIntArray(vertinds, vertinds.length);
			}
		} else {
			/* Degenerate polygon: use a placeholder normal. */
			facenormal[0]=0;
			facenormal[1]=0;
			facenormal[2]=1;
		}
	}

	public static int getFaceNormal2(final double[][] verts,
																		final int[] vertinds,
																		double[][] vertwk) {
		if (vertwk==null) vertwk = new double[2][2];
		int facetvertcount = vertinds.length;
		int v2 = getNextUnequalVert(verts, vertinds, 0, 2);
		if (v2<0)
			/* all verts equal within error margin */
			return 0;
		int v1 = vertinds[0];
		int v2i = vertinds[v2];
		int ret;
		// The sign comes from the first non-collinear triple (vertex 0, the first vertex distinct
		// from it, a later vertex), which gives the winding when the polygon is convex.
		for (int v3=v2+1; v3<facetvertcount; v3++) {
			ret = getNormal2(verts[v1], verts[v2i], verts[vertinds[v3]], vertwk);
			if (ret!=0)
				return ret;
		}
		/* All remaining vertices are colinear. */
		return 0;
	}

	/* getFaceNormal3:  Puts a unit normal of the polygon into normwk.
	 * Returns false if no non-degenerate vertex triple was found.
	 */
	public static boolean getFaceNormal3(final double[][] verts,
																		final int[] vertinds,
																		double[][] vertwk,
																		double[] normwk) {
		if (vertwk==null) vertwk = new double[2][3];
		int facetvertcount = vertinds.length;
		int v2 = getNextUnequalVert(verts, vertinds, 0, 3);
		if (v2<0)
			/* all verts equal within error margin */
			return false;
		int v1 = vertinds[0];
		int v2i = vertinds[v2];
		for (int v3=v2+1; v3<facetvertcount; v3++) {
			if (getNormal3(verts[v1], verts[v2i], verts[vertinds[v3]], vertwk, normwk))
				return true;
		}
		/* All remaining vertices are colinear. */
		return false;
	}

	/**
	 * Return the position in vertinds, after i2 (cyclically), of the first vertex that
	 * differs from vertex vertinds[i2] by more than ERROR_MARGIN, or -1 if there is none.
	 */
	private static int getNextUnequalVert(
																				final double[][] verts,
																				final int[] vertinds,
																				final int i2,
																				final int dim) {
		if (i2<0) return -1;
		int facetvertcount = vertinds.length;
		final double [] vert2 = verts[vertinds[i2]];
		// Walks cyclically from i2+1 back round to i2. Two vertices differ if any single
		// coordinate differs by more than ERROR_MARGIN. With a single vertex the loop never runs
		// and -1 results.
		for (int i3=(i2+1)%facetvertcount; i3!=i2; i3=(i3+1)%facetvertcount) {
			final double [] vert3 = verts[vertinds[i3]];
			for (int i4=dim-1; i4>=0; i4--) {
				if (Math.abs(vert3[i4] - vert2[i4]) > ERROR_MARGIN) {
					return i3;
				}
			}
		}
		return -1;
	}

	/**
	 * Always sums three components, whatever the array length.
	 */
	private static double vecLen(double[] vec) {
		double ret=0;
		for (int i=0; i<3; i++)
			ret += vec[i]*vec[i];
		return Math.sqrt(ret);
	}

	/**
	 * Dots only the first i components.
	 */
	public static double vecDot(final double [] a, final double [] b, final int i) {
		double ret = 0;
		for (int j=i-1; j>=0; j--)
			ret += a[j]*b[j];
		return ret;
	}

	public static void cross3(
														final double[] a,
														final double[] b,
														final double[] result) {
		result[0] = a[1]*b[2] - a[2]*b[1];
		result[1] = a[2]*b[0] - a[0]*b[2];
		result[2] = a[0]*b[1] - a[1]*b[0];
	}

	private static double cross2(double[] a, double[] b) {
		return a[0]*b[1] - a[1]*b[0];
	}

	private static void vecSub(double[] a, double[] b, double[] result) {
		for (int i=result.length-1 ;i>=0; i--)
			result[i]=a[i]-b[i];
	}

	/**
	 * Return the vertindices of all polygons, grouped by facet.
	 * @param polytope
	 * @return	 Array 1:  one elem per dim3 facet (for dim2, the whole polytope).  The elems
	 *   each contain a int matrix, with one per polygon and the vertindices listed for each.
	 */
	public static int[][][] getPolygonVertIndices(FullPolytope polytope) {
		// For dim 3, elems[1] holds edges as vertex pairs, elems[2] polygons as edge indices, and
		// elems[3] facets as polygon indices.
		EdgeJoiner joiner = new EdgeJoiner();
		final int dim = polytope.dim;
		if (dim!=2 && dim!=3)
		throw new IllegalArgumentException("polytope.dim must be 2 or 3");
		int [][] edgeVertIndices = polytope.elems[1];
		/* Get facets.  For dim==2, fake it by making one facet containing all polygons. */
		int [][] polyEdgeIndices = polytope.elems[2];
		int[][] facetPolygons;
		if (dim==3)
			facetPolygons = polytope.elems[3];
		else {
			int facetcount = polyEdgeIndices.length;
			int[] facet = new int[facetcount];
			for (int i=facetcount-1; i>=0; i--) 
				facet[i]=i;
			facetPolygons = new int[1][];
			facetPolygons[0]=facet;
		}
		int[][][] polygonvertsopf = new int[facetPolygons.length][][];
		int polygoncount; 
		int [] facetPolygonIndices;
		int [][] ret1;
		int [] polyret;
		for (int dim3facet=0; dim3facet<polygonvertsopf.length; dim3facet++) {
			facetPolygonIndices = facetPolygons[dim3facet];
			polygoncount = facetPolygonIndices.length;
			ret1 = new int[polygoncount][];
			for (int dim2poly=0; dim2poly<polygoncount; dim2poly++) {
				polyret = polyEdgeIndices[facetPolygonIndices[dim2poly]];
				// Convert polyret from array of edges to array of vertices.
				polyret = joiner.merge(polyret, edgeVertIndices);
				ret1[dim2poly] = polyret;
			}
			polygonvertsopf[dim3facet] = ret1;
		}
		return polygonvertsopf;
	}

	/**
	 * Reverses the first n entries in place. An n of 0 or 1 changes nothing.
	 */
	public static void reverseIntArray(int[] ar, final int n) {
		int i=0, j=n-1;
		while (i<j) {
			int temp=ar[i];
			ar[i]=ar[j];
			ar[j]=temp;
			i++;
			j--;
		}
	}

	/**
	 * Given a polytope, return for each element of level n-1 (or each vertex, for n==1)
	 * the sorted indices of the level-n elements that contain it.
	 */
	public static int[][] invertElems(FullPolytope polytope, final int n) {
		// For n==1 the lower elements are the vertices, counted from verts.
		if (n>polytope.dim || n<1)
			throw new IllegalArgumentException("n="+n);
		int mycount = n==1 ? polytope.verts.length : polytope.elems[n-1].length;
		return invertElems(polytope.elems[n], mycount, n==polytope.dim-1, polytope.dim);
	}

	/**
	 * Entry i lists every elem that names i, in ascending order, and an elem naming i twice
	 * appears twice. For example, edges [0,1] and [1,2] give vertex 1 the list [0,1]. With
	 * hasverts each sub array starts with room for two.
	 */
	public static int[][] invertElems(int[][] elems, final int mycount, final boolean hasverts, final int dim) {
		/* One PolyElem per lower element, collecting the elems that contain it. */
		PolyElem [] ret = new PolyElem[mycount];
		if (hasverts)
			for (int eind=0; eind<mycount; eind++) {
				PolyElem elem = new PolyElem();
				elem.sub = new int[2];
				ret[eind] = elem;
			}
		else
			for (int eind=0; eind<mycount; eind++) {
				PolyElem elem = new PolyElem();
				ret[eind] = elem;
			}
		/* Record each elem as a container of every sub-element it lists. */
		PolyElem toelem;
		int[] subelems;
		for (int origelemind=elems.length-1; origelemind>=0; origelemind--) {
			subelems = elems[origelemind];
			for (int sub=subelems.length-1; sub>=0; sub--) {
				toelem = ret[subelems[sub]];
				/* Grow the sub array to fit one more entry. */
				toelem.checkSubAlloc(toelem.subCount+1, true);
				toelem.sub[toelem.subCount] = origelemind;
				toelem.subCount++;
			}
		}
		int[][] elemsdeep = new int[mycount][];
		/* Trim and sort each sub array, and collect them. */
		for (int i=mycount-1; i>=0; i--) {
			PolyElem v = ret[i];
			v.minimizeSubAlloc();
			Arrays.sort(v.sub);
			elemsdeep[i] = v.sub;

		}
		return elemsdeep;
	}

	/**
	 * Group the elems at the given level into connected sets, where two elems are
	 * connected if they share a sub-element. Returns the elem indices of each group.
	 */
	public static int[][] splitCompoundElems(FullPolytope polytope, final int level) {
		// level must be from 1 to dim, as invertElems enforces.
		final int[][] orig = polytope.elems[level];
		final int origcount = orig.length;
		final int[][] elemsbysub = invertElems(polytope, level);
		/* done[i] is 1 + the group index of elem i, or 0 if not yet grouped. */
		final int[] done = new int[origcount];
		// Each elem is marked in done before it is queued, so it enters the queue at most once and
		// origcount slots suffice.
		final int[] queue = new int[origcount];
		int donecount = 0;
		for (;;) {
			int queuecount = 0;
			// Seeds the next group from the lowest ungrouped index, so groups come out ordered by
			// their smallest elem and each group's indices ascend.
			for (int i=0; i<origcount; i++) {
				if (done[i]==0) {
					queue[0] = i;
					done[i] = donecount+1;
					queuecount = 1;
					break;
				}
			}
			if (queuecount==0) {
				/* All elems are grouped; collect each group's elem indices. */
				int[] groupSizes = new int[donecount];
				// For example done=[1,2,1] gives sizes [2,1] and the result [[0,2],[1]].
				for (int i=0; i<origcount; i++) {
					groupSizes[done[i]-1]++;
				}
				int[][] ret = new int[donecount][];
				for (int i=0; i<donecount; i++) {
					ret[i] = new int[groupSizes[i]];
				}
				int[] groupFill = new int[donecount];
				for (int i=0; i<origcount; i++) {
					int group = done[i] - 1;
					int v = groupFill[group];
					ret[group][v] = i;
					groupFill[group] = v+1;
				}
				return ret;
			}
			/* Flood-fill the new group through shared sub-elements. */
			for (int queue2=0; queue2<queuecount; queue2++) {
				for (int sub : orig[queue[queue2]]) {
					for (int joinedelem : elemsbysub[sub]) {
						if (done[joinedelem]==0) {
							done[joinedelem] = donecount+1;
							queue[queuecount] = joinedelem;
							queuecount++;
						} else if (done[joinedelem]!=donecount+1) {
							// An elem already in another group cannot be reached through a shared
							// sub-element, since that group's fill would have claimed this one
							// too.
							throw new RuntimeException("programming error");
						}
					}
				}
			}
			donecount++;
		}
	}

	/**
	 * Produces one standalone polytope per top-level elem, in the original order, each with its
	 * own renumbered elems and copied vertex coordinates.
	 */
	public static FullPolytope[] splitCompoundPolytope(FullPolytope polytope) {
		if (polytope.bIsTiling)
			throw new IllegalArgumentException("polytope is a tiling");
		final int topdim = polytope.dim;
		final int topelemcount = polytope.elems[topdim].length;
		FullPolytope [] result = new FullPolytope[topelemcount];
		FullPolytope oneresult;
		int[] inds, topelem;
		double[][] newverts;
		for (int facetind=0; facetind<topelemcount; facetind++) {
			/* inds starts as the indices of the facet's sub-elements. */
			inds = polytope.elems[topdim][facetind];
			int indscount = inds.length;
			int[][][] newelems = new int[topdim + 1][][];

			/* The new top level holds one elem containing all of its sub-elements. */
			newelems[topdim] = new int[1][indscount];
			// The kept sub-elements are renumbered to their positions in inds, so the single top
			// elem lists 0 to indscount-1.
			topelem = newelems[topdim][0];
			for (int i=0; i<indscount; i++)
				topelem[i]=i;
			int hinelcount, elemcount, v;
			int[] oldelem;
			int[][] oldelems;
			// Walks down the levels, with inds holding the original indices of the elems kept at
			// the current level. For example, a polygon with edges 4=[0,1], 7=[1,5], 9=[0,5] gets
			// edges [0,1],[1,2],[0,2], and inds becomes [0,1,5].
			for (int level=topdim-1; level>0; level--) {
				oldelems = polytope.elems[level];
				hinelcount = level==1 ? polytope.verts.length : polytope.elems[level-1].length;
				/* dedupedindsofind maps an original lower elem index to its new index, or -1. */
				int[]  dedupedindsofind = new int[hinelcount];
				/* newhinelem maps a new lower elem index back to its original index. */
				final int[] newhinelem = new int[hinelcount];
				// New lower indices are handed out in order of first appearance.
				Arrays.fill(dedupedindsofind, -1);
				elemcount = 0;
				/* collect the lower elems used by the kept elems at this level */
				for (int vertex=0; vertex<indscount; vertex++) {
					oldelem = oldelems[inds[vertex]];
					for (int v1=0; v1<oldelem.length; v1++) {
						v = oldelem[v1];
						if (dedupedindsofind[v]<0) {
							dedupedindsofind[v]=elemcount;
							newhinelem[elemcount++]=v;
						}
					}
				}
				/* Populate newelems[level] with the renumbered lower elem indices. */
				newelems[level] = new int[indscount][];
				for (int vertex=0; vertex < indscount; vertex++) {
					oldelem = oldelems[inds[vertex]];
					int n = oldelem.length;
					int[] newelem = newelems[level][vertex] = new int[n];
					for (int v1=0; v1<n; v1++) {
						int newind = dedupedindsofind[oldelem[v1]];
						// Every lower elem was registered by the loop above, so a negative index
						// cannot occur here.
						if (newind<0)
							throw new RuntimeException("programming error");
						newelem[v1] = newind;
					}
				}
				indscount = elemcount;
				/* Squish down to size and copy. */
				inds = new int[elemcount];
				System.arraycopy(newhinelem, 0, inds, 0, elemcount);
			}
			newverts = new double[indscount][polytope.dim];
			int j;
			for (int vertex=0; vertex<indscount; vertex++) {
				v = inds[vertex];
				for (j=0; j<polytope.dim; j++)
					newverts[vertex][j] = polytope.verts[v][j];
			}
			oneresult = new FullPolytope();
			// elems[0] stays null. Every level walk here starts at 1.
			oneresult.elems = newelems;
			oneresult.verts = newverts;
			oneresult.dim = polytope.dim;
			oneresult.bSeparateElements = true;
			oneresult.bIsTiling = false;
			if (polytope.dim==2  || polytope.dim==3)
				appendPolygonVertexIndices(oneresult, false);
			result[facetind] = oneresult;
		}
		return result;
	}

	/**
	 * Elems are always deep-copied. With parent_copy, verts, polygonVertexIndices, topCenters and
	 * normals are shared with the original, so changing their contents affects both.
	 */
	public static FullPolytope copyPolytope(final FullPolytope polytope, final boolean parent_copy) {
		FullPolytope ret = new FullPolytope();
		ret.dim = polytope.dim;
		if (parent_copy) {
			ret.verts = polytope.verts;
		} else {
			int vertcount = polytope.verts.length;
			ret.verts = new double[vertcount][polytope.dim];
			for (int i=0; i<vertcount; i++)
				System.arraycopy(polytope.verts[i], 0, ret.verts[i], 0, polytope.dim);
		}
		ret.elems = new int[polytope.elems.length][][];
		for (int level=1; level<polytope.elems.length; level++) {
			int[][] oldsubelems = polytope.elems[level];
			int[][] newsubelems = new int[oldsubelems.length][];
			ret.elems[level] = newsubelems;
			for (int subelemind=0; subelemind<oldsubelems.length; subelemind++) {
				int[] oldsubelem = oldsubelems[subelemind];
				int[] newsubelem = new int[oldsubelem.length];
				System.arraycopy(oldsubelem, 0, newsubelem, 0, oldsubelem.length);
				newsubelems[subelemind] = newsubelem;
			}
		}
		ret.bIsTiling = polytope.bIsTiling;
		ret.bSeparateElements = polytope.bSeparateElements;
		if (polytope.polygonVertexIndices != null) {
			if (parent_copy)
				ret.polygonVertexIndices = polytope.polygonVertexIndices;
			else {
				ret.polygonVertexIndices = new int[polytope.polygonVertexIndices.length][][];
				for (int facetind=0; facetind<polytope.polygonVertexIndices.length; facetind++) {
					int[][] oldfacetpolygons = polytope.polygonVertexIndices[facetind];
					int[][] newfacetpolygons = new int[oldfacetpolygons.length][];
					ret.polygonVertexIndices[facetind] = newfacetpolygons;
					for (int polygonind=0; polygonind<oldfacetpolygons.length; polygonind++) {
						int[] oldpolygon = oldfacetpolygons[polygonind];
						int[] newpolygon = new int[oldpolygon.length];
						newfacetpolygons[polygonind] = newpolygon;
						System.arraycopy(oldpolygon, 0, newpolygon, 0, oldpolygon.length);
					}
				}
			}
		}
		if (polytope.topCenters!=null) {
			if (parent_copy)
				ret.topCenters = polytope.topCenters;
			else {
				ret.topCenters = new double[polytope.topCenters.length][];
				for (int topelemind=0; topelemind<polytope.topCenters.length; topelemind++) {
					double [] oldcenter = polytope.topCenters[topelemind];
					double [] newcenter = new double [oldcenter.length];
					ret.topCenters[topelemind] = newcenter;
					System.arraycopy(oldcenter, 0, newcenter, 0, oldcenter.length);
				}
			}
		}
		if (polytope.normals!=null) {
			if (parent_copy)
				ret.normals = polytope.normals;
			else {
				ret.normals = new double[polytope.normals.length][][];
				for (int facetind=0; facetind<polytope.normals.length; facetind++) {
					double[][] oldfacetnormals = polytope.normals[facetind];
					double[][] newfacetnormals = new double[oldfacetnormals.length][];
					ret.normals[facetind] = newfacetnormals;
					for (int normalind=0; normalind<oldfacetnormals.length; normalind++) {
						double [] oldnormal = oldfacetnormals[normalind];
						double [] newnormal = new double [oldnormal.length];
						newfacetnormals[normalind] = newnormal;
						System.arraycopy(oldnormal, 0, newnormal, 0, oldnormal.length);
					}
				}
			}
		}
		return ret;
	}

	public static void standardizePolytope(FullPolytope polytope, boolean bSortVerts) {
		if (bSortVerts)
			sortVerts(polytope, false);
		// Verts come first, then the levels in rising order. Each sort renumbers the references
		// held by the level above, so that level must be renumbered before it is sorted itself, or
		// its comparisons would use stale indices.
		for (int i=1; i<=polytope.dim ; i++)
			sortElems(polytope, i, false);
	}

	/* Same as above, but tolerates duplicate elements if bCheckDuplicates. */
	public static void standardizePolytope(FullPolytope polytope, boolean bSortVerts, boolean bCheckDuplicates) {
		if (bSortVerts)
			PolyUtils.sortVerts(polytope, bCheckDuplicates);
		for (int i=1; i<=polytope.dim ; i++)
			PolyUtils.sortElems(polytope, i, bCheckDuplicates);
	}

	/**
	 * Duplicates are vertices that VertComparator rates equal. With bCheckDuplicates they collapse
	 * to one vertex, otherwise they throw. Needs at least one vertex. Edges are renumbered and
	 * then re-sorted, since renumbering can change their order.
	 */
	public static void sortVerts(FullPolytope polytope, boolean bCheckDuplicates) {
		final double[][] verts = polytope.verts;
		final int vertcount = verts.length;
		Integer [] sortedindex = new Integer[vertcount];
		for (int i=0; i<vertcount; i++)
			sortedindex[i] = i;
		Arrays.sort(sortedindex, new VertIndexComparator(polytope.verts));
		VertComparator comp = new VertComparator();
		double [][] newverts = new double[vertcount][];
		int [] oldtonew = new int[vertcount];
		double [] lastvert = verts[sortedindex[0]];
		newverts[0] = lastvert;
		int difcount=0;
		double [] thisvert;
		int thisi;
		for (int vertind=1; vertind<vertcount; vertind++) {
			thisvert = verts[thisi=sortedindex[vertind]];
			int result = comp.compare(thisvert, lastvert);
			// The sort used the same comparison, so a negative result can only come from an
			// inconsistent comparator.
			if (result<=0) {
				if (result<0)
					throw new RuntimeException("verts out of order");
				if (!bCheckDuplicates)
					throw new RuntimeException("dup vertex");
			} else {
				lastvert = thisvert;
				newverts[++difcount] = thisvert;
			}
			// Every original index, duplicates included, maps to its kept vertex. For example,
			// sorted order 2,0,1 with 0 and 1 equal gives oldtonew = [1,1,0] and two verts.
			oldtonew[thisi] = difcount;
		}
		difcount++;
		if (difcount<vertcount) {
			polytope.verts = new double[difcount][];
			System.arraycopy(newverts, 0, polytope.verts, 0, difcount);
		} else
			polytope.verts = newverts;
		// A polytope of dim 0 has no elems to renumber.
		if (polytope.dim<1) return;
		int [][] edges = polytope.elems[1];
		int [] edge;
		for (int i=0; i<edges.length; i++) {
			edge = edges[i];
			for (int k=0; k<edge.length; k++)
				edge[k] = oldtonew[edge[k]];
			Arrays.sort(edge);
		}
	}

	/**
	 * Given a polytope, sort the elems at the specified level, merging duplicate elements
	 * if bCheckDuplicates (otherwise throwing on them), and renumber the references
	 * to them in the next level up.
	 * @param polytope
	 * @param level
	 * @param bCheckDuplicates
	 */
	public static void sortElems(FullPolytope polytope, final int level, boolean bCheckDuplicates) {
		// Follows the same scheme as sortVerts, one level up. Needs at least one elem at this
		// level.
		int[][] oldelems = polytope.elems[level];
		final int oldcount = oldelems.length;
		Integer[] sortedindex = new Integer[oldcount];
		for (int i=0; i<oldcount; i++)
			sortedindex[i] = i;
		Arrays.sort(sortedindex, new ElemIndexComparator(oldelems));
		ElemComparator comp = new ElemComparator();
		int[][] newelems = new int[oldcount][];
		/* oldtonew is a map from each elem's original index in elems[i] to its new index. */
		final int[] oldtonew = new int[oldcount];
		int[] lastelem = oldelems[sortedindex[0]];
		newelems[0] = lastelem;
		int difcount=0;
		int[] thiselem;
		int thisi;
		for (int elemind=1; elemind<oldcount; elemind++) {
			thiselem = oldelems[thisi=sortedindex[elemind]];
			int result = comp.compare(thiselem, lastelem);
			if (result<=0) {
				if (result<0)
					throw new RuntimeException("elems out of order at level "+level);
				if (!bCheckDuplicates)
					throw new RuntimeException("dup elem at level "+level);
				// else ignore dup elements
			} else {
				lastelem = thiselem;
				newelems[++difcount] = thiselem;
			}
			oldtonew[thisi] = difcount;
		}
		difcount++;
		if (difcount<oldcount) {
			polytope.elems[level] = new int[difcount][];
			System.arraycopy(newelems, 0, polytope.elems[level], 0, difcount);
		} else
			polytope.elems[level] = newelems;
		// The top level has no containing level whose references need renumbering.
		if (level>polytope.dim-1)
			return;
		int [][] subedges = polytope.elems[level+1];
		int [] subedge;
		for (int i=0; i<subedges.length; i++) {
			subedge = subedges[i];
			for (int k=0; k<subedge.length; k++)
				subedge[k] = oldtonew[subedge[k]];
			Arrays.sort(subedge);
		}
	}

	/**
	 * Returns the lowest dim at which the two polytopes differ, otherwise -1.
	 * If the dims differ, 99.
	 */
	public static int polytopesEqual(final FullPolytope p1, final FullPolytope p2, final boolean bCheckVerts) {
		// Compares position by position, so the polytopes need the same ordering (for example both
		// standardized) to compare equal. A vertex difference returns 0.
		if (p1.dim!=p2.dim) return 99;
		int[][] edges1, edges2;
		if (bCheckVerts) {
			final double[][] verts1 = p1.verts, verts2 = p2.verts;
			if (verts1.length!=verts2.length) return 0;
			for (int i=verts1.length-1; i>=0; i--)
				if (!vertsEqual(verts1[i], verts2[i]))
					return 0;
		}
		for (int dim=1; dim<=p1.dim; dim++) {
			edges1 = p1.elems[dim];
			edges2 = p2.elems[dim];
			if (edges1.length!=edges2.length) return dim;
			int[] edge1, edge2;
			for (int i=edges1.length-1; i>=0; i--) {
				edge1 = edges1[i];
				edge2 = edges2[i];
				if (!elemsEqual(edge1, edge2))
					return dim;
			}
		}
		return -1;
	}

	/**
	 * Uses an absolute tolerance per coordinate, so vertices count as equal while differing by up
	 * to ERROR_MARGIN on each axis.
	 */
	public static boolean vertsEqual(double[] v1, double[] v2) {
		if (v1.length!=v2.length)
			return false;
		for (int i=v1.length-1; i>=0; i--) {
			if (Math.abs(v1[i]-v2[i])>ERROR_MARGIN)
				return false;
		}
		return true;
	}

	public static boolean elemsEqual(int[] e1, int[] e2) {
		if (e1.length!=e2.length)
			return false;
		for (int i=e1.length-1; i>=0; i--) {
			if (e1[i]!=e2[i])
				return false;
		}
		return true;
	}

	private static class VertIndexComparator implements Comparator<Integer> {
		/**
		 * Compare any two vertices.
		 */
		private VertComparator vcomp = new VertComparator();
		private double[][] verts;

		VertIndexComparator(double [][] verts) {
			this.verts = verts;
		}

		public int compare(Integer i1, Integer i2) {
			return vcomp.compare(verts[i1], verts[i2]);
		}
	}

	private static class ElemIndexComparator implements Comparator<Integer> {
		/**
		 * Compare any two elems, where each elem is defined by an ARRAY of vertex indices.
		 */
		private ElemComparator comp = new ElemComparator();
		private int[][] arrayofarrays;

		ElemIndexComparator (int[][] arrayofarrays) {
			this.arrayofarrays = arrayofarrays;
		}

		public int compare(Integer i1, Integer i2) {
			return comp.compare(arrayofarrays[i1], arrayofarrays[i2]);
		}
	}

	/**
	 * A growable array that starts with 8 slots and doubles when full.
	 */
	private static class PolyVec {
		FullPolygon [] items = new FullPolygon[8];
		int count;
		void addElement(FullPolygon poly) {
			if (count == items.length) {
				FullPolygon[] items2 = new FullPolygon[count*2];
				System.arraycopy(items, 0, items2, 0, count);
				items = items2;
			}
			items[count]=poly;
			count++;
		}
	}

}
