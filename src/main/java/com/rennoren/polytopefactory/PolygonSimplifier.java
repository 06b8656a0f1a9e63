package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolygon;
import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.IntVec;
import com.rennoren.fullpolytope.PolyScene;
import com.rennoren.fullpolytope.PolyUtils;

import java.util.Arrays;

/**
 * Take a set of 2D or 3D polygons and return a 2D or 3D PolyScene in which
 * self-intersecting polygons have been split into simple ones.
 *
 * Divide any intersecting edges, adding the cross-point vertices
 * to the vertex set.
 *
 * For each vertex, note any edges which terminate at the vertex.
 *
 * For each edge, sort any mid-edge vertices along the edge.
 *
 * Repeatedly find a polygon by picking any unused edge and then
 * walking to its second vertex (taking care to note that each edge is
 * traversed exactly twice) and each time taking the edge that turns
 * furthest around the vertex from the just-traversed edge.
 */
public class PolygonSimplifier {

	/**
	 * Simplify the faces of a polytope.
	 *
	 * @param p describes the polytope to simplify.
	 * @return a PolyScene where any cross-point vertices which are
	 * absent have been added, and the polygons describe the faces
	 * in terms of the vertices.
	 */
	public PolyScene simplify(FullPolytope p) {
		FullPolygon polys[] = PolyUtils.makePolygons(p);
		return simplify(polys, p.verts, p.dim);
	}

	/**
	 * Simplify the polygons of a scene.
	 *
	 * @param scene describes the scene to simplify.
	 * @return a PolyScene where any cross-point vertices which are
	 * absent have been added, and the polygons describe the faces
	 * in terms of the vertices.
	 */
	public PolyScene simplify(PolyScene scene) {
		return simplify(scene.polygons, scene.verts, scene.dim);
	}

	public PolyScene simplify(FullPolygon polys[], double verts[][], int dim) {
		if (dim != 2 &&
			dim != 3) {
			throw new IllegalArgumentException("dim");
		}
		boolean anySimplified = false;

		// Simplify all the polygons.  If nothing gets simplified
		// just return the original input.  If anything does get
		// simplified then return a new poly scene with those
		// polys with new verts.
		//
		this.verts = verts;
		// All working state lives in fields, so one instance must not run two simplify calls at
		// once.
		polyVec = new PolygonVec();
		addVertsVec = new VertVec();

		for (FullPolygon poly : polys) {
			if (simplifyOnePolygon(poly, dim)) {
				anySimplified = true;
			}
		}

		PolyScene mix = new PolyScene();
		mix.dim = dim;
		// When nothing changed, the caller's own polygon and vertex arrays are returned.
		if (!anySimplified) {
			mix.polygons = polys;
			mix.verts = verts;
		} else {

			// Build up a new arrays of verts with the verts
			// added from the simplification.
			//
			int addedVertCount = addVertsVec.count;
			double[][] oldVerts = verts;
			// Input verts keep indices 0 to n-1, so unsplit polygons stay valid. Added verts
			// follow in the order that idxOffset assumed.
			verts = new double[oldVerts.length + addedVertCount][];
			int idx = oldVerts.length;
			System.arraycopy(oldVerts, 0, verts, 0, idx);
			for (int i = 0; i < addedVertCount; i++) {
				verts[idx++] = addVertsVec.ar[i];
			}

			mix.verts = verts;
			// Unsplit input polygons appear here as the same objects, in input order, alongside
			// the new pieces.
			mix.polygons = new FullPolygon[polyVec.count];
			System.arraycopy(polyVec.ar, 0, mix.polygons, 0, polyVec.count);
		}

		// For tidiness.
		//
		this.verts = null;
		polyVec = null;
		addVertsVec = null;
		
		return mix;
	}

	/**
	 * Simplify a single polygon.
	 *
	 * @param poly the polygon to simplify
	 * @param dim 2 or 3 for the dimension of poly 
	 * @return true if anything was simplified.
	 */
	private boolean simplifyOnePolygon(FullPolygon poly, int dim) {
		// Populate the edges and vertices.
		//
		newVertCount = 0;
		newEdgeCount = 0;

		int polysCount = polyVec.count;
		double zDepth = 0;

		// Ensure that the verts and edges are set up ready to
		// work on.
		//
		if (dim == 2) {
			setup2d(poly);
		} else {
			zDepth = setup3d(poly);
		}

		// Search for mid-edge vertices and add them when found.
		//
		removeDupVerts();
		// Angles must be taken after removeDupVerts, because remapping can swap an edge's ends
		// through putVertsInOrder.
		assignEdgeAngles();
		int beforeVertCount = newVertCount;
		assignMidVerts();
		// Only crossings add verts. Merging duplicate verts alone keeps the input polygon
		// unchanged.
		if (beforeVertCount == newVertCount) {
			// If no new verts were found then keep the
			// original polygon.
			polyVec.addElement(poly);
			return false;
		}

		// For every new vertex which is discovered at the
		// intersection of two edges the edges should be split
		// and rewired to the vertex.
		//
		breakUpEdges();

		// Hunt for polygons in the surface.
		//
		makeNewPolygons();

		// For 3D these are new versions of the old polygon so they
		// should have the same normal.
		//
		int polysCountAfter = polyVec.count;
		if (dim == 3) {
			for (int i = polysCount; i < polysCountAfter; i++) {
				// Every piece gets the same normal array object, not a copy, so a change to one
				// piece's normal changes them all.
				polyVec.ar[i].normal = poly.normal;
			}
		}

		// Replace at all of the new polys the internal vertex indices with
		// indices into the output verts array.  New vertices are placed after
		// the original verts and any previously added verts.
		//
		int idxOffset = verts.length + addVertsVec.count;

		// Output indices must follow the order addVertsVec will grow in. With 10 input verts and 3
		// added by earlier polygons, idxOffset is 13, so this polygon's first new vertex gets
		// output index 13.
		for (int i = polysCount; i < polysCountAfter; i++) {
			FullPolygon newPoly = polyVec.ar[i];
			int vertIndices[] = newPoly.vertIndices;
			for (int j = vertIndices.length - 1; j >= 0; j--) {
				int oldIdx = vertIndices[j];
				Vert vert = newVerts[oldIdx];
				int finalIdx;
				// Verts below beforeVertCount came from setup and carry their input index in
				// origIndex. The rest were made by assignMidVerts and have no input index.
				if (oldIdx < beforeVertCount) {
					finalIdx = vert.origIndex;
				} else {
					// New verts are appended below in the same order from beforeVertCount. With
					// beforeVertCount 10 and idxOffset 13, internal vertex 12 maps to 15.
					finalIdx = idxOffset + (oldIdx - beforeVertCount);
				}
				vertIndices[j] = finalIdx;
			}
		}

		// Finally add any new vertices.  For 3D they are mapped
		// back from the polygon's basis.
		//
		int afterVertCount = newVertCount;
		if (dim == 2) {
			// Append the new verts to verts
			//
			for (int i = beforeVertCount; i < afterVertCount; i++) {
				Vert vert = newVerts[i];
				double[] u = new double[2];
				u[0] = vert.x;
				u[1] = vert.y;
				addVertsVec.addElement(u);
			}
		} else {
			for (int i = beforeVertCount; i < afterVertCount; i++) {
				Vert vert = newVerts[i];
				double x = vert.x;
				double y = vert.y;
				double []u = new double[3];
				double [][]transBasis = transposeBasis();
				for (int j = 0; j < 3; j++) {
					double []row = transBasis[j];
					// This computes u = transpose(basis) * (x, y, zDepth). The basis rows are
					// orthonormal, so the transpose undoes the projection done in setup3d.
					u[j] = x * row[0] +
						   y * row[1] +
						   zDepth * row[2];
				}
				addVertsVec.addElement(u);
			}
		}

		// We did something!
		//
		return true;
	}

	/**
	 * Removes vertices which have been found at least twice (within
	 * rounding error).
	 *
	 * When set up, verts in newVerts have been stored with
	 * an index indicating where the vertex originally occured in the
	 * verts array.  This origIndex field is kept from the vertex
	 * which was stored first.
	 */
	private void removeDupVerts() {
		Vert newVerts[] = this.newVerts;
		int count = this.newVertCount;

		// Hunt for any duplicates.
		//
		int oldDupIdx = -1;
		// Entries before the first duplicate are all distinct, so they keep their index, and
		// compaction starts there.
		for (int i = 1; i < count; i++) {
			Vert vert1 = newVerts[i];
			for (int j = 0; j < i; j++) {
				Vert vert2 = newVerts[j];
				if (Math.abs(vert1.x - vert2.x) < ERRORMARGIN &&
					Math.abs(vert1.y - vert2.y) < ERRORMARGIN) {
					oldDupIdx = i;
					break;
				}
			}
			// If we found a duplicate vertex then skip straight to
			// removing them.
			//
			if (oldDupIdx >= 0) {
				break;
			}
		}

		// No duplicates at all?
		//
		if (oldDupIdx < 0) {
			return;
		}

		// mapping of old indices to new.
		//
		int mapVerts[] = new int[count];
		for (int i = 0; i < oldDupIdx; i++) {
			mapVerts[i] = i;
		}

		// Shuffle the verts along constructing in place
		// a map of old vertex indices to new.
		//
		int newIdx = oldDupIdx;
		for (int oldIdx = oldDupIdx; oldIdx < count; oldIdx++) {
			Vert vert1 = newVerts[oldIdx];

			// Walk up to newIdx to find a match.
			//
			int i = 0;
			for (; i < newIdx; i++) {
				Vert vert2 = newVerts[i];
				if (Math.abs(vert1.x - vert2.x) < ERRORMARGIN &&
					Math.abs(vert1.y - vert2.y) < ERRORMARGIN) {
					break;
				}
			}

			// If found, append the edges and map this vertex
			// to the one found.
			//
			if (i < newIdx) {
				Vert vert = newVerts[i];
				mapVerts[oldIdx] = i;
				vert.appendEdges(vert1);
			} else {
				// Zip the body along.
				//
				newVerts[oldIdx] = newVerts[newIdx];
				newVerts[newIdx] = vert1;
				mapVerts[oldIdx] = newIdx++;
			}
		}
		newVertCount = newIdx;

		// Remap old vertex indices in edges, and compress the
		// edges according to input.
		//
		mapEdgeVerts(mapVerts);
		// Edges must be remapped before compressing. Only then do two edges between merged verts
		// have equal (vert1, vert2) pairs.
		int mapEdges[] = compressEdges();

		// Finally remap vertEdges
		// 
		if (mapEdges != null) {
			mapVertEdges(mapEdges);
		}
	}

	/**
	 * Remap the vertices for all edges.
	 */
	private void mapEdgeVerts(int mapVerts[]) {
		int count = newEdgeCount;
		Edge edges[] = newEdges;
		for (int i = 0; i < count; i++) {
			Edge edge = edges[i];
			edge.vert1 = mapVerts[edge.vert1];
			edge.vert2 = mapVerts[edge.vert2];
			// Canonical order lets compressEdges treat A-B and B-A as the same edge.
			edge.putVertsInOrder();
		}
	}

	/**
	 * Remap the edges for all vertices, dropping deleted edges.
	 */
	private void mapVertEdges(int mapEdges[]) {
		int count = newVertCount;
		Vert verts[] = newVerts;
		for (int i = 0; i < count; i++) {
			Vert vert = verts[i];
			int oldEdges[] = vert.edges;
			int oldEdgeCount = vert.edgeCount;
			int outIdx = 0;
			for (int inIdx = 0; inIdx < oldEdgeCount; inIdx++) {
				int mappedIdx = mapEdges[oldEdges[inIdx]];
				if (mappedIdx >= 0) {
					oldEdges[outIdx++] = mappedIdx;
				}
			}
			vert.edgeCount = outIdx;
		}
	}
	
	/**
	 * Remove any duplicate edges, or edges which start and end at the same
	 * vertex.
	 *
	 * @return a map of old edge indices to new (-1 for deleted edges), or
	 * null if nothing was removed.
	 */
	private int[] compressEdges() {
		Edge edges[] = newEdges;
		int count = newEdgeCount;

		// Hunt for any duplicates.
		//
		int oldDupIdx = -1;
		scanEdges:
		for (int i = 0; i < count; i++) {
			Edge edge1 = edges[i];
			// If both ends were merged into one vertex, the edge is degenerate.
			if (edge1.vert1 == edge1.vert2) {
				oldDupIdx = i;
				break;
			}
			for (int j = 0; j < i; j++) {
				Edge edge2 = edges[j];
				if (edge2.vert1 == edge1.vert1 &&
					edge2.vert2 == edge1.vert2) {
					oldDupIdx = i;
					break scanEdges;
				}
			}
		}
		if (oldDupIdx < 0) {
			// No duplicates at all.
			//
			return null;
		}

		// mapping of old indices to new, returned from this method.
		//
		int mapOldEdges[] = new int[count];
		for (int i = 0; i < oldDupIdx; i++) {
			mapOldEdges[i] = i;
		}

		// Shuffle the edges along constructing in place
		// a map of old edge indices to new.
		//
		int newIdx = oldDupIdx;
		for (int oldIdx = oldDupIdx; oldIdx < count; oldIdx++) {
			Edge edge1 = edges[oldIdx];

			// If this is a degenerate edge then delete it.
			//
			if (edge1.vert1 == edge1.vert2) {
				// A -1 entry makes mapVertEdges drop this edge from every vertex list.
				mapOldEdges[oldIdx] = -1;
				continue;
			}

			// Walk up to newIdx to find a match.
			//
			int idx = 0;
			for (; idx < newIdx; idx++) {
				Edge edge2 = edges[idx];
				if (edge1.vert1 == edge2.vert1 &&
					edge1.vert2 == edge2.vert2) {
					break;
				}
			}

			// Dup now found?  If so, map the current edge
			// to that one.
			//
			if (idx < newIdx) {
				mapOldEdges[oldIdx] = idx;
			} else {

				// Zip the edge body along.
				edges[oldIdx] = edges[newIdx];
				edges[newIdx] = edge1;
				mapOldEdges[oldIdx] = newIdx++;
			}
		}

		// This is now the new count of edges.
		//
		newEdgeCount = newIdx;

		return mapOldEdges;
	}

	/**
	 * Find polygons in the data describing the verts, edges and their
	 * relationships.
	 *
	 * First, go through all the edges adding to a list of vertices but
	 * marking the edges as done whenever they are traversed.  At the
	 * second vertex on the edge consider the angle which makes with the
	 * one just traversed and select the edge which turns furthest.
	 *
	 * When the start edge is reached again, store the vertices in the list
	 * as a polygon and repeat until all edges have been traversed on both
	 * sides.
	 *
	 * The turning angles are summed around the polygon.  Only polygons
	 * whose sum is about 360 degrees are kept; the others are discarded.
	 */
	private void makeNewPolygons() {
		int count = newEdgeCount;
		Edge edges[] = newEdges;

		// Start a polygon from each side of every edge not yet traversed.
		//
		for (int i = 0; i < count; i++) {
			Edge edge = edges[i];
			if (!edge.bDone1) {
				makePolygonFromEdge(edge, i, true);
			}
			if (!edge.bDone2) {
				makePolygonFromEdge(edge, i, false);
			}
		}
	}

	/**
	 * Build a polygon starting from a given edge.
	 *
	 * @param startEdge
	 * @param startEdgeIdx index of startEdge.
	 * @param leftToRight the turning direction of the walk.  This
	 * determines which of the done1 or done2 flags get set and whether
	 * the vertices are stored in walk order or reversed.
	 */
	private void makePolygonFromEdge(Edge startEdge,
									 int startEdgeIdx,
									 boolean leftToRight) {
		int lastEdgeIdx = startEdgeIdx;
		double lastEdgeAngle = startEdge.angle;

		IntVec thisPoly = polyVerts;
		thisPoly.count = 0;
		Vert verts[] = newVerts;
		Edge edges[] = newEdges;

		// The walk starts after the start edge, at its vert2. It ends when the start edge comes up
		// again, so vert1 is the last vertex stored and the polygon closes implicitly.
		int currVertIdx = startEdge.vert2;
		thisPoly.addElement(currVertIdx);

		// Walk around this poly adding verts as we go.
		//
		double totalAngle = 0.0;
		int spincountdown;
		// A single walk is capped at 1000 steps. A face with more vertices than that ends in the
		// exception below.
		for (spincountdown = 1000; spincountdown > 0; spincountdown--) {

			// Walk round from lastEdge.
			//
			Vert currVert = verts[currVertIdx];
			Edge nextEdge = null;
			int nextEdgeIdx = -1;
			double bestAngle = -1000;
			double bestAbsAngle = 0.0;
			int vEdges[] = currVert.edges;
			int countdown = currVert.edgeCount - 1;
			for (int i = countdown; i >= 0; i--) {
				int testEdgeIdx = vEdges[i];
				if (testEdgeIdx == lastEdgeIdx) {
					continue;
				}
				Edge testEdge = edges[testEdgeIdx];
				double testAngle = testEdge.angle;

				// If backwards from currVert then take the
				// backwards angle.
				//
				if (testEdge.vert1 == currVertIdx) {
					// Forwards already
				} else if (testEdge.vert2 == currVertIdx) {
					// An edge stored pointing into currVert leaves it in the opposite direction.
					// The result may drop below 0, which the wrapping below absorbs.
					testAngle -= 180;
				} else {
					throw new RuntimeException("programming error");
				}

				// Angle turned from the last edge, with its sign
				// depending on the walking direction, normalised
				// into [-180, 180).
				//
				double diffAngle = testAngle - lastEdgeAngle;
				// Negating turns the walk to the other side, so each edge side is traced once per
				// direction. Picking the largest turn follows the tightest face next to the edge.
				if (leftToRight) {
					diffAngle = -diffAngle;
				}
				while (diffAngle < -180) {
					diffAngle += 360;
				}
				while (diffAngle >= 180) {
					diffAngle -= 360;
				}
				// The edge just arrived by is skipped above, so a walk only turns back when the
				// vertex has no other edge.
				if (nextEdge == null ||					
					diffAngle > bestAngle) {
					nextEdge = testEdge;
					bestAngle = diffAngle;
					// This is the leaving direction, which becomes the incoming direction at the
					// next vertex.
					bestAbsAngle = testAngle;
					nextEdgeIdx = testEdgeIdx;
				}
			}

			// We should never run into a vertex with no other
			// edges at all.
			//
			if (nextEdge == null) {
				throw new RuntimeException("programming error");
			}
			
			// turns are summed with the walk's sign. A face walk sums to about +360: a square
			// walked with four turns of +90 gives 360. The walk around the outside of a region
			// sums to about -360 and is dropped below.
			totalAngle += bestAngle;
			
			boolean thisleft = nextEdge.vert1 == currVertIdx;
			
			// thisleft means the edge is walked from vert1 to vert2. Combining it with leftToRight
			// picks one flag per side, so the same side is never walked twice.
			if (thisleft == leftToRight) {
				if (nextEdge.bDone1) {
					throw new RuntimeException("programming error");
				}
				nextEdge.bDone1 = true;
			} else {
				if (nextEdge.bDone2) {
					throw new RuntimeException("programming error");
				}
				nextEdge.bDone2 = true;
			}

			// If we're back to where we started then we're
			// done here.
			//
			if (nextEdgeIdx == startEdgeIdx) {
				break;
			}

			currVertIdx = thisleft ?
				nextEdge.vert2 :
				nextEdge.vert1;
			lastEdgeIdx = nextEdgeIdx;
			lastEdgeAngle = bestAbsAngle;
			thisPoly.addElement(currVertIdx);
		}
		if (spincountdown == 0) {
			throw new RuntimeException("infinite loop?");
		}

		// Add the polygon we just found.
		//
		if (totalAngle < 359 || totalAngle > 361) {

			// Throw this polygon away because the walk in
			// this direction does not enclose a face.
			//
		} else {
			FullPolygon poly = new FullPolygon();
			poly.vertIndices = new int[thisPoly.count];
			// A leftToRight walk runs clockwise and the other runs counter-clockwise. Reversing
			// the second gives every kept face the same winding.
			if (leftToRight) {
				// Copy straight across.
				//
				System.arraycopy(thisPoly.ar, 0, poly.vertIndices, 0, thisPoly.count);
			} else {
				reverseCopy(thisPoly.ar, poly.vertIndices, thisPoly.count);
			}
			polyVec.addElement(poly);
		}
	}

	/**
	 * Copy an array backwards, so if {0,1,2,3,4} was src and
	 * end was 5, {4,3,2,1,0} would be in output.
	 *
	 * @param src source of copy.
	 * @param output destination of copy.
	 * @param end number of elements to copy.
	 */
	static void reverseCopy(int src[], int output[], int end) {
		int endIdx = end - 1;
		int idx = 0;

		while (endIdx >= 0) {
			output[endIdx--] = src[idx++];
		}
	}

	/**
	 * Break the edges into two or more lengths each time an
	 * intersection with another edge has been found.
	 *
	 * For this to work, each edge must have a sorted list of its
	 * mid-edge point vertices.  Then the edge's end vertex will
	 * need to change when the edge walks along to the mid edge
	 * vertices, and each new mid-edge vertex gets a fresh edge.
	 */
	private void breakUpEdges() {
		// Walk all edges.  If any mid edge vertices are present,
		// create new edges and discard the mid edge vertex.
		//
		Edge edges[] = newEdges;
		int count = newEdgeCount;
		for (int edgeIdx = 0; edgeIdx < count; edgeIdx++) {
			Edge edge = edges[edgeIdx];
			breakUpOneEdge(edge, edgeIdx);
		}
	}

	/**
	 * Break up one edge.
	 *
	 * @param edge edge to break up.
	 * @param edgeIdx index of edge.
	 */
	private void breakUpOneEdge(Edge edge, int edgeIdx) {

		// Are there any midverts on this edge?
		//
		int midVertsCount = edge.midVertsCount;
		MidVert mvs[] = edge.midVerts;
		if (mvs == null) {
			return;
		}

		// Consume this edge's midverts
		//
		edge.midVerts = null;

		// Sort the midverts by their fraction along the edge.
		//
		Arrays.sort(mvs, 0, midVertsCount);

		// Do an edge for each middle vert, walking to vertex2.
		//
		for (int i = 0; i < midVertsCount; i++) {
			// midVerts are in ascending u, so each step cuts at the next point from vert1. With
			// mid points M at u 0.2 and N at u 0.7 on edge A-B, the result is A-M (same index),
			// M-N and N-B.
			int origEdgeVert2Idx = edge.vert2;
			int midVertIdx = mvs[i].vertIndex;
			edge.vert2 = midVertIdx;
			
			// The rest of the edge becomes a new edge from the
			// mid vertex to the original end vertex.
			//
			int newEdgeIdx = newEdgeCount;
			// The index is taken before allocNewEdge, which must append at newEdgeCount.
			Edge newEdge = allocNewEdge();
			// Every piece lies on the original line, so the angle is copied rather than
			// recomputed.
			newEdge.angle = edge.angle;
			newEdge.vert1 = midVertIdx;
			newEdge.vert2 = origEdgeVert2Idx;
			
			// The end vertex now refers to the new edge, and the
			// mid vertex refers to both halves.
			//
			Vert newOldEdgeVert2 = newVerts[origEdgeVert2Idx];
			// The far vertex moves its reference to the remainder, while the mid vertex joins both
			// pieces.
			newOldEdgeVert2.replaceEdgeIndex(edgeIdx, newEdgeIdx);
			Vert newMidVert = newVerts[midVertIdx];
			newMidVert.addEdge(edgeIdx, true);
			newMidVert.addEdge(newEdgeIdx, true);
			
			// Continue splitting the new edge.
			//
			edge = newEdge;
			edgeIdx = newEdgeIdx;
		}		
	}

	/**
	 * Find all mid vertices in the set of edges.  When an edge
	 * intersect another edge, add at both edges a mid vertex
	 * unless it already exists.
	 */
	private void assignMidVerts() {
		int edgeCount = newEdgeCount;
		int lastEdgeIdx = edgeCount - 2;
		for (int edgeAIdx = 0; edgeAIdx < lastEdgeIdx; edgeAIdx++) {
			Edge edgeA = newEdges[edgeAIdx];
			// Adjacent edges are skipped; the first edge is also
			// adjacent to the last one.
			//
			int limit = edgeAIdx == 0 ? edgeCount - 1: edgeCount;
			// Edge i shares a vertex with edge i+1, and edge 0 shares one with the last edge, so
			// those pairs are skipped. With 5 edges the pairs tested are (0,2), (0,3), (1,3),
			// (1,4) and (2,4). With fewer than 4 edges, no pair is tested.
			for (int edgeBIdx = edgeAIdx + 2; edgeBIdx < limit; edgeBIdx++) {
				Edge edgeB = newEdges[edgeBIdx];
				assignOneMidVert(edgeA, edgeB);
			}
		}
	}

	/**
	 * Test for an intersection between edgeA and edgeB and if found,
	 * add a midvert at both.
	 */
	private void assignOneMidVert(Edge edgeA, Edge edgeB) {
		// Find where they cross, at some t for edgeA and some
		// u for edgeB, by solving
		//
		//   v1 + t * (v2 - v1) = v3 + u * (v4 - v3)
		//
		// with Cramer's rule.
		//
		double v1x = newVerts[edgeA.vert1].x;
		double v1y = newVerts[edgeA.vert1].y;
		double v2x = newVerts[edgeA.vert2].x;
		double v2y = newVerts[edgeA.vert2].y;
		double v3x = newVerts[edgeB.vert1].x;
		double v3y = newVerts[edgeB.vert1].y;
		double v4x = newVerts[edgeB.vert2].x;
		double v4y = newVerts[edgeB.vert2].y;

		double ex = v2x - v1x;
		double fx = v3x - v4x;
		double ey = v2y - v1y;
		double fy = v3y - v4y;

		// d is the cross product of the two edge directions, so its size grows with both edge
		// lengths. Collinear overlapping edges also give d near 0 and are never split.
		double d = ex*fy - ey*fx;

		// Are they parallel?
		//
		if (Math.abs(d) < ERRORMARGIN) {
			return;
		}

		// t
		//
		double h = v1x - v3x;
		double i = v1y - v3y;
		double t = (fx * i - fy * h) / d;

		// Only consider mid points.
		//
		if (t < ERRORMARGIN ||
			t > OUTER_ERRORMARGIN) {
			return;
		}
		
		// u
		//
		double u2 = (ey * h - ex * i) / d;
		// Both parameters must lie strictly inside their edges, within 1e-8 of each end. A
		// crossing at an existing endpoint adds nothing.
		if (u2 < ERRORMARGIN ||
			u2 > OUTER_ERRORMARGIN) {
			return;
		}

		// Find where the intersection actually is.
		//
		double pX = v1x + t * (v2x - v1x);
		double pY = v1y + t * (v2y - v1y);

		// Search for an existing vertex at this location.
		//
		int newVertIdx = findNewVert(pX, pY);
		// Reusing a vertex within ERRORMARGIN makes three or more edges crossing at one point
		// share a single new vertex.
		if (newVertIdx < 0) {
			// The new vertex's index is read before allocNewVert, which must append at
			// newVertCount.
			newVertIdx = newVertCount;
			allocNewVert(pX, pY);
		}

		// Record the intersection at both edges.
		//
		edgeA.addMidVert(t, newVertIdx);
		// addMidVert ignores a vertex index the edge already holds, so repeated crossings at a
		// shared vertex split an edge once.
		edgeB.addMidVert(u2, newVertIdx);
	}

	/**
	 * Find a new vertex in the verts table.
	 *
	 * @return the index of the vertex found or -1 if not.
	 */
	private int findNewVert(double px, double py) {
		Vert verts[] = newVerts;
		int countdown = newVertCount - 1;
		for (int i = countdown; i >= 0; i--) {
			Vert v = verts[i];
			if (Math.abs(v.x - px) < ERRORMARGIN &&
				Math.abs(v.y - py) < ERRORMARGIN) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Work out the angles of all edges in the list in degrees from
	 * the east.
	 */
	private void assignEdgeAngles() {
		for (int i = newEdgeCount - 1; i >= 0; i--) {
			Edge edge = newEdges[i];
			Vert vertex1 = newVerts[edge.vert1];
			Vert vertex2 = newVerts[edge.vert2];
			edge.angle = (180 / Math.PI) *
				Math.atan2(vertex2.y - vertex1.y, vertex2.x - vertex1.x);
			if (edge.angle < 0) {
				edge.angle += 360;
			}
		}
	}

	/**
	 * Set up the 2d list of vertices and edges for a 2d polygon,
	 * with each vertex referencing the edges that meet at it.
	 *
	 * @param poly the polygon to set up
	 */
	private void setup2d(FullPolygon poly) {
		int vertIndices[] = poly.vertIndices;
		int count = vertIndices.length;
		if (count == 0) {
			return;
		}
		double verts2d[][] = verts;
		
		// Copy the vertices' x, y in as 2d.  Each vertex is joined by
		// the previous edge and its own edge.
		//
		int n0 = count - 1;
		for (int i = 0; i < count; i++) {
			int n2 = vertIndices[i];
			Vert vert = allocNewVert(verts2d[n2]);
			vert.addEdge(n0, false);
			vert.addEdge(i, false);
			// Internal vertex i is the polygon's i-th position. A polygon that repeats an input
			// vertex gets two internal verts, and removeDupVerts later merges them.
			vert.origIndex = n2;
			Edge edge = allocNewEdge();
			edge.vert1 = i;
			// Edge i runs from vertex i to i+1, and the last edge wraps back to 0. Each vertex was
			// given edges i-1 and i above.
			edge.vert2 = (i + 1) % count;
			n0 = i;
		}
	}

	/**
	 * Set up the 2d list of vertices and edges for a 3d polygon,
	 * projected onto the plane of the polygon using a basis found
	 * from its normal.
	 *
	 * @param poly the polygon to set up
	 * @return the z-depth of this poly vertices in that basis.
	 */
	private double setup3d(FullPolygon poly) {
		double basis[][] = this.basis;
		makeBasis(poly.normal, basis);

		int vertIndices[] = poly.vertIndices;
		int count = vertIndices.length;
		if (count == 0) {
			return 0;
		}

		// Copy the vertices, making x,y 2d.
		//
		int n0 = count - 1;
		for (int i = 0; i < count; i++) {
			int n2 = vertIndices[i];
			Vert vert = allocNewVert(dotProduct(verts[n2], basis[0]),
									 dotProduct(verts[n2], basis[1]));
			vert.addEdge(n0, false);
			vert.addEdge(i, false);
			vert.origIndex = n2;
			Edge edge = allocNewEdge();
			edge.vert1 = i;
			edge.vert2 = (i + 1) % count;
			n0 = i;
		}
		// A planar polygon's vertices all share one depth along the normal, so the first vertex
		// supplies it.
		return dotProduct(verts[vertIndices[0]], basis[2]);
	}

	/**
	 * Find a basis for a polygon based on its normal.  The other two
	 * vectors are found by making the unit axes in turn perpendicular
	 * to the vectors found so far.  The normal ends up in the last row.
	 *
	 * @param n the normal.
	 * @param basis table into which the basis vectors get written.
	 */
	public static void makeBasis(double n[], double basis[][]) {
		// n becomes the 1st vector for now.
		//
		System.arraycopy(n, 0, basis[0], 0, 3);

		// Try each axis in turn until two more basis vectors are found.
		//
		int basisCount = 1;
		// Axes are tried in x, y, z order. An axis nearly parallel to the rows found so far leaves
		// almost nothing and is skipped; its slot is reused by the next try.
		for (int vectorToTry = 0; vectorToTry < 3; vectorToTry++) {
			double tryVector[] = basis[basisCount];
			Arrays.fill(tryVector, 0.0);
			tryVector[vectorToTry] = 1;

			// Make this vector perpendicular to all existing basis vectors by
			// subtracting the dot product of the two vectors.
			//
			for (int i = basisCount - 1; i >= 0; i--) {
				double basisOfI[] = basis[i];
				// The projection subtracts dotProd times each row without dividing by its length.
				// The normal n must therefore have unit length for the new rows to come out
				// perpendicular to it.
				double dotProd = dotProduct(tryVector, basisOfI);
				for (int j = 2; j >= 0; j--) {
					tryVector[j] -= dotProd * basisOfI[j];
				}
			}

			// Skip this vector if nothing is left of it.
			//
			double dotProd = 0;
			boolean bZero = true;
			for (int j = 2; j >= 0; j--) {
				double vec = tryVector[j];
				if (Math.abs(vec) > ERRORMARGIN) {
					bZero = false;
				}
				dotProd += vec * vec;
			}
			if (bZero) {
				continue;
			}

			// Normalise the new vector.
			//
			double invSqu = 1 / Math.sqrt(dotProd);
			for (int j = 2; j >= 0; j--) {
				tryVector[j] *= invSqu;
			}
			basisCount++;
			if (basisCount == 3) {
				break;
			}
		}
		if (basisCount != 3) {
			// We should always have found two basis vectors
			// perpendicular to the first.
			//
			throw new RuntimeException("programming error");
		}

		// Make the normal the Z direction by swapping the first and
		// last rows.
		//
		double v[] = basis[0];
		// The rows end up as two in-plane axes and then the normal. With n = (0,0,1), the basis is
		// (0,1,0), (1,0,0), (0,0,1).
		basis[0] = basis[2];
		basis[2] = v;
	}

	/**
	 * Transpose the basis vectors in this.basis into the internal
	 * transBasis array.
	 *
	 * @return this.transBasis
	 */
	private double[][] transposeBasis() {
		// The basis vectors are presented as rows but are needed as
		// columns to map back from the basis.  So we need to
		// transpose them.
		//
		double basis[][] = this.basis;
		double transBasis[][] = this.transBasis;
		for (int rowIdx = 0; rowIdx < 3; rowIdx++) {
			double u[] = basis[rowIdx];
			for (int colIdx = 0; colIdx < 3; colIdx++) {
				transBasis[colIdx][rowIdx] = u[colIdx];
			}
		}
		return transBasis;
	}

	/**
	 * Compute a dot product.
	 */
	private static double dotProduct(double v1[], double v2[]) {
		double a = 0.0;
		for (int i = 2; i >= 0; i--) {
			a += v1[i] * v2[i];
		}
		return a;
	}

	/**
	 * Append a vertex at newVertCount, reusing a pooled Vert.
	 */
	private Vert allocNewVert(double x, double y) {
		if (newVerts == null ||
			newVerts.length == newVertCount) {
			Vert newAr[] = new Vert[Math.max(16, newVertCount * 2)];
			int idx = 0;
			if (newVerts != null) {
				idx = newVerts.length;
				System.arraycopy(newVerts, 0, newAr, 0, idx);
			}
			for (; idx < newAr.length; idx++) {
				newAr[idx] = new Vert();
			}
			newVerts = newAr;
		}
		Vert vert = newVerts[newVertCount++];
		vert.init(x, y);
		return vert;
	}

	private Vert allocNewVert(double p[]) {
		return allocNewVert(p[0], p[1]);
	}

	/**
	 * Append an edge at newEdgeCount, reusing a pooled Edge.
	 */
	private Edge allocNewEdge() {
		if (newEdges == null ||
			newEdges.length == newEdgeCount) {
			Edge newAr[] = new Edge[Math.max(16, newEdgeCount * 2)];
			int idx = 0;
			if (newEdges != null) {
				idx = newEdges.length;
				System.arraycopy(newEdges, 0, newAr, 0, idx);
			}
			for (; idx < newAr.length; idx++) {
				newAr[idx] = new Edge();
			}
			newEdges = newAr;
		}
		Edge edge = newEdges[newEdgeCount++];
		edge.init();
		return edge;
	}

	// Vars we use while figuring
	//
	private double verts[][];
	private PolygonVec polyVec;
	private VertVec addVertsVec;
	private IntVec polyVerts = new IntVec();
	private Vert[] newVerts;
	private int newVertCount;
	private Edge[] newEdges;
	private int newEdgeCount;
	private double basis[][] = new double[3][3];
	private double transBasis[][] = new double[3][3];

	/**
	 * Coordinates of a vertex, and the indexes of edges which
	 * end at this vertex.
	 */	
	private static class Vert {

		private double x;
		private double y;
		private int edges[];
		private int edgeCount;
		
		// Index of this vertex in the original verts array.
		private int origIndex;

		private void init(double x, double y) {
			this.x = x;
			this.y = y;
			this.edgeCount = 0;
			this.origIndex = -1;
		}
			
		/**
		 * Find oldIndex in our list of edges and replace
		 * it with newIndex.
		 *
		 * @param oldIndex
		 * @param newIndex
		 */
		private void replaceEdgeIndex(int oldIndex, int newIndex) {
			int edges[] = this.edges;
			int countdown = edgeCount - 1;
			for (int i = countdown; i >= 0; i--) {
				if (edges[i] == oldIndex) {
					edges[i] = newIndex;
					return;
				}
			}
			// We should always be connected by that edge.
			//
			throw new RuntimeException("oldIndex not found");
		}
			
		private void addEdge(int edgeIdx, boolean bNoDups) {
			checkEdgesAlloc(edgeCount + 1, bNoDups);
			edges[edgeCount++] = edgeIdx;
		}

		/**
		 * Append the edges from vert's and consolidate-out any
		 * duplicates.
		 *
		 * @param vert data to append.
		 */
		private void appendEdges(Vert vert) {
			int newEdgesCount = this.edgeCount + vert.edgeCount;
			checkEdgesAlloc(newEdgesCount, false);
			int e[] = this.edges;
			System.arraycopy(vert.edges, 0, e, this.edgeCount, vert.edgeCount);
			// Merged edge lists come back sorted and without repeats. Their order is not kept.
			Arrays.sort(e, 0, newEdgesCount);
			int outIdx = 1;
			int prevValue = e[0];
			for (int i = 1; i < newEdgesCount; i++) {
				int thisValue = e[i];
				if (thisValue == prevValue) {
					continue;
				}
				e[outIdx++] = thisValue;
				prevValue = thisValue;
			}
			this.edgeCount = outIdx;
			this.edges = e;
		}
			
		/**
		 * Confirm that this.edges is at least count entries
		 * large.
		 */
		private void checkEdgesAlloc(int count, boolean bNoDupLimit) {
			if (edges != null &&
				edges.length >= count) {
				return;
			}

			// Allocate at least 4 entries if bNoDupLimit,
			// otherwise at least 2.
			//
			int size;
			if (bNoDupLimit) {
				size = Math.max(count, 4);
			} else {
				size = Math.max(count, 2);
			}
			int newEdges[] = new int[size];
			if (edges != null) {
				System.arraycopy(edges, 0, newEdges, 0, edges.length); 
			}
			edges = newEdges;
		}
	}

	private static class Edge
	{
		// Originating vertex, and vertex we're heading towards.
		// After remapping the vertices are put in order so that
		// vert1 <= vert2, giving a canonical ordering.
		//
		private int vert1;
		private int vert2;
	
		// Cache the angle here, measured in degrees
		// from the ray of this.vert1 to this.vert2.
		//
		private double angle;

		// Each time this edge is traversed, set the flag
		//
		private boolean bDone1;
		private boolean bDone2;

		// Sorted by 'u' before use
		//			 
		private MidVert midVerts[];
		private int midVertsCount;

		// Clear the 'done' flags so this edge can be reused.
		//
		private void init() {
			bDone1 = false;
			bDone2 = false;
			midVertsCount = 0;
		}

		/**
		 * Record further evidence that this edge has a mid point
		 * intersection with another edge somewhere.  Adds a
		 * MidVert to our list if none was present.
		 *
		 * @param frac the fraction along this edge of the
		 * intersect point.
		 * @param midVertIdx index of the vertex of the
		 * intersection (i.e., one which this edge might
		 * be split at).
		 */
		private void addMidVert(double frac, int midVertIdx) {
			MidVert midVerts[] = this.midVerts;
			for (int i = 0; i < midVertsCount; i++) {
				// Matching on vertex index, not on fraction, is what removes duplicate crossings.
				if (midVerts[i].vertIndex == midVertIdx) {
					return;
				}
			}

			// Must add a new mid edge vertex.  Make sure
			// we have enough space for verts.
			//
			if (this.midVerts == null ||
				this.midVerts.length == midVertsCount) {
				int newCount = midVertsCount + 1;
				MidVert newMidVerts[] = new MidVert[newCount];
				int idx = 0;
				if (this.midVerts != null) {
					idx = this.midVerts.length;
					System.arraycopy(this.midVerts, 0, newMidVerts, 0, midVerts.length);
				}
				for (; idx < newCount; idx++) {
					newMidVerts[idx] = new MidVert();
				}
				this.midVerts = newMidVerts;
				midVerts = newMidVerts;
			}

			// Populate in the next free slot.
			//
			midVerts[midVertsCount].set(frac, midVertIdx);
			midVertsCount++;
		}

		private void putVertsInOrder() {
			if (vert2 < vert1) {
				int vertTmp = vert1;
				vert1 = vert2;
				vert2 = vertTmp;
			}
		}
	}
	
	/**
	 * A vertex on a edge.
	 */
	private static class MidVert implements Comparable
	{
		private void set(double u, int vertIndex) {
			this.u = u;
			this.vertIndex = vertIndex;
		}

		@Override
		public int compareTo(Object o) {
			MidVert mv = (MidVert)o;
			if (u < mv.u) {
				return -1;
			}
			if (u > mv.u) {
				return 1;
			}
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MidVert)) {
				return false;
			}
			return u == ((MidVert)o).u;
		}

		// Parameter between start and end vertex of edge.
		//
		private double u;

		// Index of mid-edge vertex
		//
		private int vertIndex;
	}
		
	/**
	 * A vector of double[]s.
	 */
	private static class VertVec {
		private double ar[][] = new double[16][];
		private int count;

		private void addElement(double vert[]) {
			if (count == ar.length) {
				double newAr[][] = new double[count * 2][];
				System.arraycopy(ar, 0, newAr, 0, count);
				ar = newAr; 
			}
			ar[count] = vert;
			count++;
		}
	}

	/**
	 * A vector of FullPolygons.
	 */
	private static class PolygonVec {
		private FullPolygon ar[] = new FullPolygon[16];
		private int count;

		private void addElement(FullPolygon poly) {
			if (count == ar.length) {
				FullPolygon newAr[] = new FullPolygon[count * 2];
				System.arraycopy(ar, 0, newAr, 0, count);
				ar = newAr; 
			}
			ar[count] = poly;
			count++;
		}
	}
	/**
	 * OUTER_ERRORMARGIN is 1 minus ERRORMARGIN, which makes the margin symmetric at both ends of
	 * an edge.
	 */
	private static final double ERRORMARGIN = 1.0e-8;
	private static final double OUTER_ERRORMARGIN = 0.99999999;

	/**
	 * Main entry point for tests.
	 *
	 * Simplifies a self-intersecting ten-vertex star polygon and
	 * prints the resulting vertices and polygons.
	 */
	public static void main(String args[]) {
		int orderdegree = 5;
		
		// 5 degrees, in radians
		double outangle = 0.08726646259971647;

		double verts[][] = new double[2 * orderdegree][2];
		for (int i = 0; i < orderdegree * 2; i++) {
			// Vertex i and vertex i+5 sit on the same spoke, 5 degrees either side of it. Vertex 0
			// is at +5 degrees and vertex 5 at -5 degrees.
			double ang = 2 * Math.PI * i / orderdegree +
				(i >= orderdegree ? - outangle: outangle); 
			verts[i][0] = Math.cos(ang);
			verts[i][1] = Math.sin(ang);
		}

		FullPolygon poly = new FullPolygon();
		poly.vertIndices = new int[] { 0, 8, 2, 5, 4, 7, 1, 9, 3, 6 };
		FullPolygon polys[] = new FullPolygon[] { poly };

		PolygonSimplifier simp = new PolygonSimplifier();
		PolyScene output = simp.simplify(polys, verts, 2);

		// Print the output of the polygon simplifier.
		//
		double outVerts[][] = output.verts;
		for (int i = 0; i < outVerts.length; i++) {
			double v[] = outVerts[i];
			System.out.println("vert " + i + ": (" +
							   (float)v[0] + ", " + (float)v[1] + ")");
		}
		System.out.println();
		FullPolygon outPolys[] = output.polygons;
		for (int i = 0; i < outPolys.length; i++) {
			FullPolygon poly2 = outPolys[i];
			StringBuilder sb = new StringBuilder();
			sb.append("polygon ");
			sb.append(i);
			sb.append(": ");
			int vertIndices[] = poly2.vertIndices;
			for (int j = 0; j < vertIndices.length; j++) {
				if (j > 0) {
					sb.append(',');
				}
				sb.append(vertIndices[j]);
			}
			System.out.println(sb.toString());
			
		}	

		System.out.println("breakpoint");
	}
}
