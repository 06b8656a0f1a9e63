/*
 * Builds polytopes as vertex coordinates plus index lists for each rank of element, by closing
 * seeds under symmetry generators. make3DGenerators or make4DGenerators supply rotation matrices
 * and special points. makeVertTransforms takes the orbit of one point under those rotations and
 * records how each rotation permutes the vertices. makeElemTransforms then lifts a seed element
 * through that permutation to get the next rank and its own permutation, which feeds the rank
 * above. The make2D/3D/4DPolytope methods assemble the resulting lists into a FullPolytope. The
 * rest are small linear-algebra helpers, a hyperplane search over vertices and console printers
 * for inspecting results.
 */
package com.rennoren.polytopefactory;

import com.rennoren.det.DetEval;
import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.IntVec;
import com.rennoren.fullpolytope.PolyRectProduct;
import com.rennoren.fullpolytope.PolyUtils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

public class PolytopeFactory_deleteme {
  
  /**
   * Shared tolerance for zero tests, coplanarity and equal-height checks; Vert uses the same 1e-8
   * grid when matching coordinates.
   */
  private static final double ERROR_MARGIN = 1e-8; 
  private static final double sq2 = Math.sqrt(2); 
  
  /**
   * Golden ratio (1+√5)/2, used inside the reflector tables below.
   */
  private static final double G = 0.5*(1 + Math.sqrt(5));
  /**
   * Each row is treated as a reflection normal by make4Reflection; buildReflectionsQuat picks one
   * table from the p, q, r digits.
   */
  private static final double[][] quatReflectors5 = new double[][] { 
    { G/2, 0, -0.5/G, +0.5 }, 
    { 0.5/G, -0.5, -G/2, 0 }, 
    { 0.5/G, -G/2, 0, -0.5 }, 
    { 0, -G/2, +0.5, 0.5/G }
  };
  private static final double[][] quatReflectors16 = new double[][] { 
    { 1/sq2, 0, -1/sq2, 0 },
    { 0, 1/sq2, -1/sq2, 0 },
    { 0, 1/sq2, 0, -1/sq2 }, 
    { 0, 0, 0, -1 }
  }; 
  private static final double[][] quatReflectors24 = new double[][] { 
    { 0.5, -0.5, -0.5, +0.5 },
    { 0, 0, 0, +1 },
    { 0, 1/sq2, 0, 1/sq2 },
    { 0, 1/sq2, -1/sq2, 0 }
  }; 
  private static final double[][] quatReflectors600 = new double[][] { 
    { 0.5/G, -G/2, 0, -0.5 },
    { 0, -G/2, 0.5, 0.5/G },
    { 0, -0.5, -0.5/G, G/2 },
    { 0, -0.5/G, -G/2, 0.5 }
  }; 
  
  /**
   * Accepted values for the zAxis argument of make3DGenerators; any other value makes it throw.
   */
  public static final int ZAXIS_DEFAULT = 101, ZAXIS_P = 102, ZAXIS_Q = 103;

  public static void main(String[] args) {
    System.exit(0);
  }

  private PolytopeFactory_deleteme() {}

  /**
   * Compounds go to RegularCompoundFactory; everything else goes to RegularPolytopeFactory.
   */
  public static FullPolytope makePolytope(RegularPolytopeID id) {
    if (RegularPolytopeInfo.getInfo(id).isCompound()) {
      return new RegularCompoundFactory().makeCompound(id);
    }
    return new RegularPolytopeFactory().makePolytope(id);
  }

  /**
   * Takes repeated rectangular products of a unit edge: n=2 gives edge×edge, and n=3 multiplies
   * that by the edge once more. Values of n below 2 are rejected.
   */
  public static FullPolytope makeNCube(int n) {
    if (n < 2) {
      throw new IllegalArgumentException("n");
    }
    FullPolytope edge = makeEdge();
    FullPolytope result = edge;
    PolyRectProduct product = new PolyRectProduct();
    for (int i = 1; i < n; i++) {
      result = product.rectProduct(result, edge);
    }
    return result;
  }

  public static FullPolytope makeEdge() {
    FullPolytope polytope = new FullPolytope();
    polytope.bIsTiling = false;
    polytope.dim = 1;
    // Only ranks 0 and 1 exist; elems[0] stays null because the vertices live in verts.
    polytope.elems = new int[2][][];
    polytope.elems[1] = new int[][] { { 0, 1 } };
    polytope.verts = new double[][] { { -0.5 }, { 0.5 } };
    polytope.bSeparateElements = true;
    return polytope;
  }

  public static FullPolytope makeCoxeterPage124(int pn1, int pd1, int pn2, int pd2) {
    // Both polygons start at angle 0 before their product is taken.
    FullPolytope polygon1 = makePolygon(pn1, pd1, 0);
    FullPolytope polygon2 = makePolygon(pn2, pd2, 0);
    return new PolyRectProduct().rectProduct(polygon1, polygon2);
  }

  // Regular polygon {pn/pd} on the unit circle, starting at the given angle.
  public static FullPolytope makePolygon(int pn, int pd, double startAngle) {
    if (pn < 2) {
      throw new IllegalArgumentException("pn");
    }
    // The density pd must lie in 1..pn-1. For {5/2}, vertex i sits at 2π·2·i/5, so consecutive
    // vertices are 144° apart and the edges trace the star.
    if (pd >= 1 && pd < pn) {
      double[][] verts = new double[pn][2];
      for (int i = 0; i < pn; i++) {
        double angle = startAngle + 2 * Math.PI * pd * i / pn;
        double[] vert = verts[i];
        vert[0] = Math.cos(angle);
        vert[1] = Math.sin(angle);
      }
      int[][] edges = new int[pn][2];
      for (int i = 0; i < pn; i++) {
        int[] edge = edges[i];
        edge[0] = i;
        // The modulo closes the polygon by joining the last vertex back to vertex 0.
        edge[1] = (i + 1) % pn;
      }
      return make2DPolytope(verts, edges);
    }
    throw new IllegalArgumentException("pd");
  }

  public static FullPolytope makeCompoundOfTwoCrossPolytopes() {
    // Seed indices below refer to the discovery order produced by the orbit searches, so they stay
    // valid only while the generators, seed point and orbit order stay unchanged.
    SymmInfo symmInfo = make4DGenerators(4, 3, 3);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 4);
    int[] firstEdge = { 0, 2 };
    ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);
    int[] firstFace = { 0, 12, 7 };
    ElemInfo faceInfo = makeElemTransforms(edgeInfo.permut, firstFace, false);
    int[] firstCell1 = { 0, 17, 24, 38 };
    ElemInfo cellInfo1 = makeElemTransforms(faceInfo.permut, firstCell1, false);
    int[] firstCell2 = { 0, 2, 7, 25 };
    // The cell list is the concatenation of two separate cell orbits; the second orbit's indices
    // are shifted past the first's by combineElemInfo.
    FullPolytope polytope = make4DPolytope(vertInfo, edgeInfo, faceInfo,
        combineElemInfo(cellInfo1, makeElemTransforms(faceInfo.permut, firstCell2, false)));
    // elems[4] is replaced after assembly, so the single whole-polytope element built by
    // make4DPolytope is discarded.
    polytope.elems[4] = PolyUtils.splitCompoundElems(polytope, 3);
    return polytope;
  }

  // Returns the indices of the faces whose edges all have both endpoints in the (sorted) vertex list.
  public static int[] getFacesInHyperplane(int[][] faces, int[][] edges, int[] sortedVerts) {
    int faceCount = faces.length;
    // Sized for the worst case where every face matches; it is trimmed afterwards.
    int[] found = new int[faceCount];
    int foundCount = 0;
    for (int i = 0; i < faceCount; i++) {
      int[] face = faces[i];
      boolean bAllIn = true;
      for (int j = 0; j < face.length; j++) {
        int[] edge = edges[face[j]];
        if (Arrays.binarySearch(sortedVerts, edge[0]) < 0 || Arrays.binarySearch(sortedVerts, edge[1]) < 0) {
          bAllIn = false;
          break;
        }
      }
      if (bAllIn) {
        found[foundCount] = i;
        foundCount++;
      }
    }
    int[] result = new int[foundCount];
    System.arraycopy(found, 0, result, 0, foundCount);
    return result;
  }

  // Finds the hyperplane through the endpoints of the given edges and returns the sorted indices of
  // all verts lying in it, or null if the hyperplane passes through the origin or misses some endpoint.
  public static int[] getVertsInHyperplane(int[] edges1, int[] edges2, int[][] edges, double[][] verts) {
    // DetEval sized for the five homogeneous columns used below.
    DetEval detEval = new DetEval(5);
    double[][] planeVerts = new double[4][5];
    // The fifth column of each chosen vertex is 1, so the plane found is affine rather than forced
    // through the origin.
    for (int i = 3; i >= 0; i--) {
      planeVerts[i][4] = 1;
    }
    // Gram-Schmidt over homogeneous coordinates to pick 4 independent verts
    double[][] orthoVecs = new double[4][5];
    // count is the number of independent vertices kept so far. orthoVecs[count] doubles as scratch
    // for the candidate and is simply overwritten if that candidate is rejected.
    int count = 0;
    boolean bFound = false;
    int edgeCount = edges1.length + edges2.length;
    outer:
    for (int k = 0; k < edgeCount; k++) {
      // edges1 and edges2 are walked as one sequence, with edges1 first.
      int edgeIndex = k < edges1.length ? edges1[k] : edges2[k - edges1.length];
      for (int end = 0; end < 2; end++) {
        int vertIndex = edges[edgeIndex][end];
        double[] ortho = orthoVecs[count];
        System.arraycopy(verts[vertIndex], 0, ortho, 0, 4);
        ortho[4] = 1;
        boolean bDependent = false;
        // Projections onto the already accepted orthonormal vectors are subtracted. If nothing
        // beyond the margin remains, the candidate is in their span; repeated endpoints of
        // adjoining edges are rejected this way.
        for (int j = count - 1; j >= 0; j--) {
          double[] prev = orthoVecs[j];
          double dot = dotProduct(prev, ortho, 5);
          boolean bZero = true;
          for (int m = 4; m >= 0; m--) {
            ortho[m] -= dot * prev[m];
            if (bZero && Math.abs(ortho[m]) > ERROR_MARGIN) {
              bZero = false;
            }
          }
          if (bZero) {
            bDependent = true;
            break;
          }
        }
        if (!bDependent) {
          // Normalizing keeps later dot products equal to projection lengths, as the subtraction
          // above requires.
          normalizeVec(ortho, 5);
          System.arraycopy(verts[vertIndex], 0, planeVerts[count], 0, 4);
          if (++count == 4) {
            bFound = true;
            break outer;
          }
        }
      }
    }
    // Fewer than four independent endpoints throws an exception rather than returning null.
    if (!bFound) {
      throw new RuntimeException("faces don't define a hyperplane");
    }
    double[] plane = new double[5];
    for (int i = 0; i < 5; i++) {
      // Component i of the plane comes from the i-th subDet of the 4×5 matrix. It is used as the
      // coefficients of n·x + d = 0, with d in plane[4].
      plane[i] = detEval.subDet(planeVerts, i);
    }
    // When d is near zero, the origin satisfies the equation, and that case is reported as null.
    if (Math.abs(plane[4]) < ERROR_MARGIN) {
      return null;
    }
    // Only four endpoints defined the plane, so every endpoint is checked against it. The
    // tolerance applies to the unnormalized coefficients.
    for (int k = 0; k < edgeCount; k++) {
      int edgeIndex = k < edges1.length ? edges1[k] : edges2[k - edges1.length];
      for (int end = 0; end < 2; end++) {
        if (Math.abs(dotProduct(verts[edges[edgeIndex][end]], plane, 4) + plane[4]) >= ERROR_MARGIN) {
          return null;
        }
      }
    }
    int[] found = new int[verts.length];
    int foundCount = 0;
    int vertCount = verts.length;
    // Every vertex is scanned, not just the edge endpoints, so vertices of other elements lying in
    // the plane are included too.
    for (int i = 0; i < vertCount; i++) {
      if (Math.abs(dotProduct(verts[i], plane, 4) + plane[4]) < ERROR_MARGIN) {
        found[foundCount] = i;
        foundCount++;
      }
    }
    int[] result = new int[foundCount];
    System.arraycopy(found, 0, result, 0, foundCount);
    Arrays.sort(result);
    return result;
  }

  /**
   * Sums only the first len entries. This lets the five-entry plane be dotted with four-entry
   * vertices while leaving out its constant term.
   */
  public static double dotProduct(double[] v1, double[] v2, int len) {
    double sum = 0;
    for (int i = len - 1; i >= 0; i--) {
      sum += v1[i] * v2[i];
    }
    return sum;
  }

  public static void normalizeVec(double[] v, int len) {
    double sumSq = 0;
    for (int i = len - 1; i >= 0; i--) {
      double c = v[i];
      sumSq += c * c;
    }
    // A zero vector gives an infinite scale and turns the entries into NaN.
    double scale = 1 / Math.sqrt(sumSq);
    for (int i = len - 1; i >= 0; i--) {
      v[i] *= scale;
    }
  }

  public static FullPolytope makeGreatTriambicIcosiDodecahedron() {
    // All vertices form one orbit of centers[0] under the {5,3} rotations. There is a single edge
    // orbit and two face orbits.
    SymmInfo symmInfo = make3DGenerators(5, 3);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);
    int[] firstEdge = { 5, 6 };
    ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);
    int[] firstFace1 = { 0, 1, 3, 7, 11 };
    ElemInfo faceInfo1 = makeElemTransforms(edgeInfo.permut, firstFace1, false);
    int[] firstFace2 = { 2, 56, 23 };
    return make3DPolytope(vertInfo, edgeInfo, combineElemInfo(faceInfo1, makeElemTransforms(edgeInfo.permut, firstFace2, false)));
  }

  // Replaces the verts of the icosahedral vertex orbit by points interpolated along its edges.
  private static void interpolateVerts(VertInfo vertInfo, ElemInfo edgeInfo, double t) {
    int edgeCount = edgeInfo.elems.length;
    double[][] newVerts = new double[edgeCount][3];
    for (int i = 0; i < edgeCount; i++) {
      double[] newVert = newVerts[i];
      int[] edge = edgeInfo.elems[i];
      double[] v0 = vertInfo.verts[edge[0]];
      double[] v1 = vertInfo.verts[edge[1]];
      for (int j = 0; j < 3; j++) {
        newVert[j] = v0[j] * (1 - t) + v1[j] * t;
      }
    }
    vertInfo.verts = newVerts;
    vertInfo.permut = edgeInfo.permut;
  }

  public static FullPolytope makeMorphingPoly3(double t) {
    SymmInfo symmInfo = make3DGenerators(5, 3);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);
    int[] seedEdge = { 0, 1 };
    // bOrdered=true keeps (0,1) and (1,0) distinct, so the interpolated points form a full
    // directed-edge orbit when t≠0.5.
    ElemInfo seedEdgeInfo = makeElemTransforms(vertInfo.permut, seedEdge, true);
    interpolateVerts(vertInfo, seedEdgeInfo, t);
    int[] firstEdge1 = { 1, 12 };
    // After interpolateVerts, vertInfo refers to the new points, so these seed indices number the
    // interpolated vertices.
    ElemInfo edgeInfo1 = makeElemTransforms(vertInfo.permut, firstEdge1, false);
    int[] firstEdge2 = { 1, 20 };
    ElemInfo edgeInfo = combineElemInfo(edgeInfo1, makeElemTransforms(vertInfo.permut, firstEdge2, false));
    int[] firstFace1 = { 0, 2, 6, 60, 62, 66 };
    // Combining with null returns the second argument unchanged.
    ElemInfo faceInfo1 = combineElemInfo(null, makeElemTransforms(edgeInfo.permut, firstFace1, false));
    int[] firstFace2 = { 18, 61, 29, 67, 17, 60, 21, 63, 37, 71 };
    return make3DPolytope(vertInfo, edgeInfo, combineElemInfo(faceInfo1, makeElemTransforms(edgeInfo.permut, firstFace2, false)));
  }

  public static FullPolytope makeMorphingPoly2(double t) {
    SymmInfo symmInfo = make3DGenerators(5, 3);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);
    int[] seedEdge = { 0, 1 };
    ElemInfo seedEdgeInfo = makeElemTransforms(vertInfo.permut, seedEdge, true);
    interpolateVerts(vertInfo, seedEdgeInfo, t);
    // Same interpolation as makeMorphingPoly3, but with a different choice of edge and face seeds
    // over the new vertices.
    int[] firstEdge1 = { 0, 16 };
    ElemInfo edgeInfo1 = makeElemTransforms(vertInfo.permut, firstEdge1, false);
    int[] firstEdge2 = { 0, 5 };
    ElemInfo edgeInfo = combineElemInfo(edgeInfo1, makeElemTransforms(vertInfo.permut, firstEdge2, false));
    int[] firstFace1 = { 0, 1, 3, 7, 11, 60, 61, 62, 63, 66 };
    ElemInfo faceInfo1 = makeElemTransforms(edgeInfo.permut, firstFace1, false);
    int[] firstFace2 = { 0, 14, 16, 43, 47 };
    return make3DPolytope(vertInfo, edgeInfo, combineElemInfo(faceInfo1, makeElemTransforms(edgeInfo.permut, firstFace2, false)));
  }

  public static FullPolytope makeMorphingPoly1(double t) {
    SymmInfo symmInfo = make3DGenerators(5, 3);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);
    int[] seedEdge = { 0, 1 };
    ElemInfo seedEdgeInfo = makeElemTransforms(vertInfo.permut, seedEdge, true);
    interpolateVerts(vertInfo, seedEdgeInfo, t);
    // Same interpolation again, with yet another choice of edge and face seeds.
    int[] firstEdge1 = { 8, 28 };
    ElemInfo edgeInfo1 = makeElemTransforms(vertInfo.permut, firstEdge1, false);
    int[] firstEdge2 = { 8, 42 };
    ElemInfo edgeInfo = combineElemInfo(edgeInfo1, makeElemTransforms(vertInfo.permut, firstEdge2, false));
    int[] firstFace1 = { 0, 1, 3, 7, 11, 60, 61, 63, 67, 71 };
    ElemInfo faceInfo1 = makeElemTransforms(edgeInfo.permut, firstFace1, false);
    int[] firstFace2 = { 0, 41, 50 };
    return make3DPolytope(vertInfo, edgeInfo, combineElemInfo(faceInfo1, makeElemTransforms(edgeInfo.permut, firstFace2, false)));
  }

  public static FullPolytope makeGreatIcosiDodecahedron() {
    SymmInfo symmInfo = make3DGenerators(5, 3);
    // Seeds from centers[1] instead of centers[0], giving a different vertex orbit under the same
    // rotations.
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[1], 3);
    int[] firstEdge = { 2, 7 };
    ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);
    int[] firstFace1 = { 0, 3, 11, 1, 7 };
    ElemInfo faceInfo1 = makeElemTransforms(edgeInfo.permut, firstFace1, false);
    int[] firstFace2 = { 6, 56, 38 };
    return make3DPolytope(vertInfo, edgeInfo, combineElemInfo(faceInfo1, makeElemTransforms(edgeInfo.permut, firstFace2, false)));
  }

  public static FullPolytope makeGreatDodecaDodecahedron() {
    SymmInfo symmInfo = make3DGenerators(5, 3);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[1], 3);
    // Uses the same vertex orbit as makeGreatIcosiDodecahedron, with a different edge seed and
    // second face seed.
    int[] firstEdge = { 0, 3 };
    ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);
    int[] firstFace1 = { 0, 3, 11, 1, 7 };
    ElemInfo faceInfo1 = makeElemTransforms(edgeInfo.permut, firstFace1, false);
    int[] firstFace2 = { 5, 10, 16, 20, 2 };
    return make3DPolytope(vertInfo, edgeInfo, combineElemInfo(faceInfo1, makeElemTransforms(edgeInfo.permut, firstFace2, false)));
  }

  private static FullPolytope make2DPolytope(double[][] verts, int[][] edges) {
    int edgeCount = edges.length;
    // The single face lists every edge index in order.
    int[] face = new int[edgeCount];
    for (int i = edgeCount - 1; i >= 0; i--) {
      face[i] = i;
    }
    int[][][] elems = { null, edges, { face } };
    FullPolytope polytope = new FullPolytope();
    polytope.bIsTiling = false;
    polytope.dim = 2;
    polytope.elems = elems;
    polytope.verts = verts;
    polytope.bSeparateElements = true;
    // Unlike make4DPolytope, the 2D and 3D builders also call appendPolygonVertexIndices before
    // returning.
    PolyUtils.appendPolygonVertexIndices(polytope, false);
    return polytope;
  }

  public static FullPolytope make3DPolytope(VertInfo vertInfo, ElemInfo edgeInfo, ElemInfo faceInfo) {
    int faceCount = faceInfo.elems.length;
    int[] cell = new int[faceCount];
    for (int i = faceCount - 1; i >= 0; i--) {
      cell[i] = i;
    }
    // The single cell contains every face.
    int[][][] elems = { null, edgeInfo.elems, faceInfo.elems, { cell } };
    FullPolytope polytope = new FullPolytope();
    polytope.bIsTiling = false;
    polytope.dim = 3;
    polytope.elems = elems;
    polytope.verts = vertInfo.verts;
    polytope.bSeparateElements = true;
    PolyUtils.appendPolygonVertexIndices(polytope, false);
    return polytope;
  }

  public static FullPolytope make4DPolytope(VertInfo vertInfo, ElemInfo edgeInfo, ElemInfo faceInfo, ElemInfo cellInfo) {
    int cellCount = cellInfo.elems.length;
    // The single whole-polytope element contains every cell.
    int[] whole = new int[cellCount];
    for (int i = cellCount - 1; i >= 0; i--) {
      whole[i] = i;
    }
    int[][][] elems = { null, edgeInfo.elems, faceInfo.elems, cellInfo.elems, { whole } };
    FullPolytope polytope = new FullPolytope();
    polytope.bIsTiling = false;
    polytope.dim = 4;
    polytope.elems = elems;
    polytope.verts = vertInfo.verts;
    polytope.bSeparateElements = true;
    return polytope;
  }

  public static FullPolytope make3DRegularPolytope(int p, int q) {
    return make3DRegularPolytope(p, q, ZAXIS_DEFAULT);
  }

  /**
   * In both branches of make3DGenerators, centers[0] lies on the axis of xforms[1], so xforms[0]
   * is what moves it. The first edge joins vertex 0 to its image under xforms[0]. The first face
   * is the orbit of edge 0 under that same rotation.
   */
  public static FullPolytope make3DRegularPolytope(int p, int q, int zAxis) {
    SymmInfo symmInfo = make3DGenerators(p, q, zAxis);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);
    int[] firstEdge = { 0, vertInfo.permut[0][0] };
    ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);
    int[] firstFace = createFirstElem(0, new int[][] { edgeInfo.permut[0] });
    return make3DPolytope(vertInfo, edgeInfo, makeElemTransforms(edgeInfo.permut, firstFace, false));
  }

  public static FullPolytope make4DRegularPolytope(int p, int q, int r) {
    SymmInfo symmInfo = make4DGenerators(p, q, r);
    VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 4);
    // The first edge joins vertex 0 to its image under the first rotation.
    int[] firstEdge = { 0, vertInfo.permut[0][0] };
    ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);
    int[] firstFace = createFirstElem(0, new int[][] { edgeInfo.permut[0] });
    ElemInfo faceInfo = makeElemTransforms(edgeInfo.permut, firstFace, false);
    // The first cell is the closure of face 0 under the first two face permutations.
    int[] firstCell = createFirstElem(0, new int[][] { faceInfo.permut[0], faceInfo.permut[1] });
    return make4DPolytope(vertInfo, edgeInfo, faceInfo, makeElemTransforms(faceInfo.permut, firstCell, false));
  }

  // Closure of the seed index under the given permutations, sorted.
  public static int[] createFirstElem(int seed, int[][] permuts) {
    IntVec found = new IntVec();
    found.addElement(seed);
    int permutCount = permuts.length;
    for (int i = 0; i < found.count; i++) {
      int index = found.ar[i];
      for (int j = 0; j < permutCount; j++) {
        int image = permuts[j][index];
        if (!found.contains(image)) {
          found.addElement(image);
        }
      }
    }
    int[] result = new int[found.count];
    System.arraycopy(found.ar, 0, result, 0, found.count);
    Arrays.sort(result);
    return result;
  }

  // Generates the orbit of the first element under the sub-element permutations, and the
  // permutations the generators induce on the resulting elements.
  public static ElemInfo makeElemTransforms(int[][] subPermuts, int[] firstElem, boolean bOrdered) {
    int xformCount = subPermuts.length;
    if (!bOrdered) {
      Arrays.sort(firstElem);
    }
    HashMap<Elem, Elem> map = new HashMap<>();
    ElemVec elemVec = new ElemVec();
    PermutVec permutVec = new PermutVec();
    Elem first = new Elem(firstElem, firstElem.length, 0);
    elemVec.addElement(first);
    permutVec.addElement(makeEmptyPermut(xformCount));
    map.put(first, first);
    // One probe is reused for every lookup; its buffer grows only when a longer element appears.
    Elem probe = new Elem(firstElem, firstElem.length, -1);
    for (int i = 0; i < elemVec.count; i++) {
      int[] sub = elemVec.ar[i].sub;
      int subCount = elemVec.ar[i].subCount;
      for (int j = 0; j < xformCount; j++) {
        if (probe.sub.length < sub.length) {
          probe.sub = new int[sub.length];
        }
        elemTransform(subPermuts[j], sub, subCount, probe.sub, bOrdered);
        probe.subCount = subCount;
        // The hash must be recomputed after the sub-list changes, or the map lookup would use a
        // stale key.
        probe.computeHashCode();
        Elem existing = map.get(probe);
        if (existing == null) {
          existing = new Elem(probe.sub, probe.subCount, elemVec.count);
          elemVec.addElement(existing);
          permutVec.addElement(makeEmptyPermut(xformCount));
          map.put(existing, existing);
        }
        // Each generator is applied to each element exactly once, so every -1 placeholder is
        // replaced before the transpose.
        permutVec.ar[i][j] = existing.index;
      }
    }
    int count = elemVec.count;
    ElemInfo elemInfo = new ElemInfo();
    // Transposed so that permut[j][i] is the image of element i under generator j, the layout the
    // next rank expects.
    elemInfo.permut = transpose(permutVec.ar, count);
    int[][] elems = new int[count][];
    for (int i = 0; i < count; i++) {
      elems[i] = elemVec.ar[i].sub;
    }
    elemInfo.elems = elems;
    return elemInfo;
  }

  private static void elemTransform(int[] permut, int[] sub, int subCount, int[] dest, boolean bOrdered) {
    for (int i = subCount - 1; i >= 0; i--) {
      // Maps each sub-index through the permutation; only the first subCount entries of dest are
      // written.
      dest[i] = permut[sub[i]];
    }
    if (!bOrdered) {
      Arrays.sort(dest, 0, subCount);
    }
  }

  // Generates the orbit of the seed vertex under the transforms, and the vertex permutation of each transform.
  public static VertInfo makeVertTransforms(double[][][] xforms, double[] seed, int dim) {
    int xformCount = xforms.length;
    HashMap<Vert, Vert> map = new HashMap<>();
    VertVec vertVec = new VertVec();
    PermutVec permutVec = new PermutVec();
    Vert first = new Vert(seed, 0);
    vertVec.addElement(first);
    permutVec.addElement(makeEmptyPermut(xformCount));
    map.put(first, first);
    Vert probe = new Vert(seed, -1);
    for (int i = 0; i < vertVec.count; i++) {
      double[] coords = vertVec.ar[i].coords;
      for (int j = 0; j < xformCount; j++) {
        // The probe's coordinate array is filled in place, so no array is allocated per lookup.
        vecTransform(xforms[j], coords, probe.coords, dim);
        probe.computeHashCode();
        Vert existing = map.get(probe);
        if (existing == null) {
          // The Vert constructor copies the coordinates, so the probe can be reused after this.
          existing = new Vert(probe.coords, vertVec.count);
          vertVec.addElement(existing);
          permutVec.addElement(makeEmptyPermut(xformCount));
          map.put(existing, existing);
        }
        permutVec.ar[i][j] = existing.index;
      }
    }
    int count = vertVec.count;
    VertInfo vertInfo = new VertInfo();
    vertInfo.permut = transpose(permutVec.ar, count);
    double[][] verts = new double[count][];
    for (int i = 0; i < count; i++) {
      verts[i] = vertVec.ar[i].coords;
    }
    vertInfo.verts = verts;
    return vertInfo;
  }

  private static int[] makeEmptyPermut(int len) {
    int[] permut = new int[len];
    // -1 marks an image that has not been filled in yet.
    Arrays.fill(permut, -1);
    return permut;
  }

  public static SymmInfo make3DGenerators(int p, int q) {
    return make3DGenerators(p, q, ZAXIS_DEFAULT);
  }

  /**
   * With ZAXIS_DEFAULT, p and q are swapped when q>p, so afterwards p ≥ q. ZAXIS_Q always swaps
   * and ZAXIS_P never does.
   */
  public static SymmInfo make3DGenerators(int p, int q, int zAxis) {
    boolean bSwap = false;
    switch (zAxis) {
      case ZAXIS_DEFAULT:
        if (q > p) {
          bSwap = true;
        }
        break;
      case ZAXIS_P:
        break;
      case ZAXIS_Q:
        bSwap = true;
        break;
      default:
        throw new IllegalArgumentException("s must be one of the ZAXIS_ values");
    }
    if (bSwap) {
      int t = p;
      p = q;
      q = t;
    }
    // Worked example for p=4, q=3 (no swap): cosA = cos60°/sin45° ≈ 0.7071 and cosB =
    // cos45°/sin60° ≈ 0.8165. That gives center1 ≈ (0, 0.7071, 0.7071) and center2 ≈ (0.5774,
    // 0.5774, 0.5774), all of unit length.
    double cosA = Math.cos(Math.PI / q) / Math.sin(Math.PI / p);
    double cosB = Math.cos(Math.PI / p) / Math.sin(Math.PI / q);
    double[] center0 = { 0, 0, 1 };
    double[] center1 = { 0, Math.sin(Math.acos(cosA)), cosA };
    double[] center2 = { Math.sin(Math.acos(cosB)), cosB * center1[1], cosB * center1[2] };
    // Each mirror plane contains two of the three centers.
    double[][] reflect12 = build3Reflection(center1, center2);
    double[][] reflect02 = build3Reflection(center0, center2);
    double[][] reflect01 = build3Reflection(center0, center1);
    // rot1 is the product of two reflections whose planes both contain center0, so it fixes
    // center0. rot2 likewise fixes center2.
    double[][] rot1 = matrixMult(reflect01, reflect02, 3);
    double[][] rot2 = matrixMult(reflect02, reflect12, 3);
    SymmInfo symmInfo = new SymmInfo();
    // The centers and the rotations are reordered together, so in both branches centers[2] is the
    // axis of xforms[0] and centers[0] is the axis of xforms[1]. The reflections keep a fixed
    // order.
    if (bSwap) {
      symmInfo.centers = new double[][] { center0, center1, center2 };
    } else {
      symmInfo.centers = new double[][] { center2, center1, center0 };
    }
    if (bSwap) {
      symmInfo.xforms = new double[][][] { rot2, rot1 };
    } else {
      symmInfo.xforms = new double[][][] { rot1, rot2 };
    }
    symmInfo.reflections = new double[][][] { reflect01, reflect02, reflect12 };
    return symmInfo;
  }

  // Returns the four reflection matrices, followed (at index 4) by the four centers.
  private static double[][][] buildReflectionsQuat(int p, int q, int r) {
    boolean bReverse = false;
    double[][] reflectors;
    // The digits form the key; for example 4,3,3 gives 433. 433 and 533 reuse the 334 and 335
    // tables in reverse order.
    switch (p * 100 + q * 10 + r) {
      case 333:
        reflectors = quatReflectors5;
        break;
      case 334:
        reflectors = quatReflectors16;
        break;
      case 335:
        reflectors = quatReflectors600;
        break;
      case 343:
        reflectors = quatReflectors24;
        break;
      case 433:
        reflectors = quatReflectors16;
        bReverse = true;
        break;
      case 533:
        reflectors = quatReflectors600;
        bReverse = true;
        break;
      default:
        throw new IllegalArgumentException("p, q or r");
    }
    double[][] centers = new double[4][];
    // centers[i] is built from the three normals other than reflectors[i].
    centers[0] = calcCenters(reflectors[3], reflectors[2], reflectors[1]);
    centers[1] = calcCenters(reflectors[3], reflectors[2], reflectors[0]);
    centers[2] = calcCenters(reflectors[3], reflectors[1], reflectors[0]);
    centers[3] = calcCenters(reflectors[2], reflectors[1], reflectors[0]);
    double[][][] result = new double[5][][];
    result[4] = new double[4][];
    for (int i = 0; i < 4; i++) {
      // Reversal moves a reflection and its center to the same index, so result[k] and
      // result[4][k] stay paired.
      int index = bReverse ? 3 - i : i;
      result[index] = make4Reflection(reflectors[i]);
      result[4][index] = centers[i];
    }
    return result;
  }

  /**
   * Builds I − 2·n·nᵀ, which reflects across the hyperplane orthogonal to normal when normal has
   * unit length.
   */
  public static double[][] make4Reflection(double[] normal) {
    double[][] matrix = new double[4][4];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        matrix[i][j] = -2 * normal[i] * normal[j];
      }
      matrix[i][i] += 1;
    }
    return matrix;
  }

  /**
   * Each component comes from a subDet of the three rows, and the result is normalized with its
   * sign fixed.
   */
  private static double[] calcCenters(double[] v1, double[] v2, double[] v3) {
    DetEval detEval = new DetEval(4);
    double[][] rows = { v1, v2, v3 };
    double[] center = new double[4];
    for (int i = 0; i < 4; i++) {
      center[i] = detEval.subDet(rows, i);
    }
    vecNormalizeAndFix(center);
    return center;
  }

  public static SymmInfo make4DGenerators(int p, int q, int r) {
    double[][][] reflections = buildReflectionsQuat(p, q, r);
    double[][] reflect0 = reflections[0];
    double[][] reflect1 = reflections[1];
    double[][] reflect2 = reflections[2];
    double[][] reflect3 = reflections[3];
    double[] center0 = reflections[4][0];
    double[] center1 = reflections[4][1];
    double[] center2 = reflections[4][2];
    double[] center3 = reflections[4][3];
    // Each rotation is the product of two adjacent reflections in index order.
    double[][] rot01 = matrixMult(reflect0, reflect1, 4);
    double[][] rot12 = matrixMult(reflect1, reflect2, 4);
    double[][] rot23 = matrixMult(reflect2, reflect3, 4);
    SymmInfo symmInfo = new SymmInfo();
    symmInfo.centers = new double[][] { center0, center1, center2, center3 };
    symmInfo.xforms = new double[][][] { rot01, rot12, rot23 };
    symmInfo.reflections = new double[][][] { reflect0, reflect1, reflect2, reflect3 };
    return symmInfo;
  }

  public static void vecNormalize(double[] v) {
    double scale = 1 / Math.sqrt(vecDot(v, v));
    for (int i = 0; i < v.length; i++) {
      v[i] *= scale;
    }
  }

  // Reflection through the plane spanned by the two vectors.
  public static double[][] build3Reflection(double[] v1, double[] v2) {
    // The normal comes from the subDets of the two rows and is normalized before I − 2·n·nᵀ is
    // formed.
    double[][] rows = { v1, v2 };
    DetEval detEval = new DetEval(3);
    double[] normal = new double[3];
    for (int i = 0; i < 3; i++) {
      normal[i] = detEval.subDet(rows, i);
    }
    vecNormalize(normal);
    double[][] matrix = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        matrix[i][j] = -2 * normal[i] * normal[j];
      }
      matrix[i][i] += 1;
    }
    return matrix;
  }

  /**
   * Computes dest = a·b. dest must be a different array from a and b, because each dest row is
   * written while the matching a row is still being read.
   */
  public static void matrixMult(double[][] a, double[][] b, double[][] dest, int dim) {
    for (int i = 0; i < dim; i++) {
      double[] destRow = dest[i];
      double[] aRow = a[i];
      for (int j = 0; j < dim; j++) {
        double sum = 0;
        for (int k = 0; k < dim; k++) {
          sum += aRow[k] * b[k][j];
        }
        destRow[j] = sum;
      }
    }
  }

  public static double[][] matrixMult(double[][] a, double[][] b, int dim) {
    double[][] result = new double[dim][dim];
    matrixMult(a, b, result, dim);
    return result;
  }

  // dest = src (as a row vector) times matrix
  public static void vecTransform(double[][] matrix, double[] src, double[] dest, int dim) {
    Arrays.fill(dest, 0);
    for (int i = 0; i < dim; i++) {
      double[] row = matrix[i];
      double c = src[i];
      for (int j = 0; j < dim; j++) {
        dest[j] += c * row[j];
      }
    }
  }

  private static double vecDot(double[] v1, double[] v2) {
    double sum = 0;
    for (int i = 0; i < v1.length; i++) {
      sum += v1[i] * v2[i];
    }
    return sum;
  }

  /**
   * Only the first count rows are used, because PermutVec's backing array can be longer. A count
   * of 0 throws.
   */
  private static int[][] transpose(int[][] rows, int count) {
    if (count == 0) {
      throw new IllegalArgumentException("count");
    }
    int cols = rows[0].length;
    int[][] result = new int[cols][count];
    for (int i = 0; i < count; i++) {
      int[] row = rows[i];
      for (int j = 0; j < cols; j++) {
        result[j][i] = row[j];
      }
    }
    return result;
  }

  // Concatenates two element lists; the arrays of both inputs are released.
  public static ElemInfo combineElemInfo(ElemInfo info1, ElemInfo info2) {
    if (info2 == null) {
      return info1;
    }
    if (info1 == null) {
      return info2;
    }
    int count1 = info1.elems.length;
    int count2 = info2.elems.length;
    int[][] newElems = new int[count1 + count2][];
    int xformCount = info1.permut.length;
    if (xformCount != info2.permut.length) {
      throw new RuntimeException("programming error");
    }
    int[][] newPermut = new int[xformCount][count1 + count2];
    System.arraycopy(info1.elems, 0, newElems, 0, count1);
    System.arraycopy(info2.elems, 0, newElems, count1, count2);
    for (int i = 0; i < xformCount; i++) {
      int[] permut = newPermut[i];
      System.arraycopy(info1.permut[i], 0, permut, 0, count1);
      System.arraycopy(info2.permut[i], 0, permut, count1, count2);
      for (int j = count1 + count2 - 1; j >= count1; j--) {
        permut[j] += count1;
      }
    }
    info1.elems = null;
    info1.permut = null;
    info2.elems = null;
    info2.permut = null;
    ElemInfo result = new ElemInfo();
    result.elems = newElems;
    result.permut = newPermut;
    return result;
  }

  /**
   * Projects each vertex onto axis, sorts the values, and prints each distinct height with how
   * many vertices share it and one vertex index at that height.
   */
  public static void printZValues(double[][] verts, double[] axis) {
    System.out.println("\nprintZValues:");
    double[] zValues = new double[verts.length];
    for (int i = 0; i < verts.length; i++) {
      zValues[i] = vecDot(axis, verts[i]);
    }
    Arrays.sort(zValues);
    double prevZ = Double.MIN_VALUE;
    int count = 0;
    for (int i = 0; i < verts.length; i++) {
      double z = zValues[i];
      // Each value is compared with the previous one, not with the first of its group, so a chain
      // of close steps can merge into one group.
      if (Math.abs(z - prevZ) > ERROR_MARGIN) {
        if (prevZ != Double.MIN_VALUE) {
          System.out.println((float) prevZ + ": " + count + " (vert " + getVertForZValue(verts, axis, prevZ) + ')');
        }
        count = 0;
      }
      count++;
      prevZ = z;
    }
    System.out.println((float) prevZ + ": " + count + " (vert " + getVertForZValue(verts, axis, prevZ) + ')');
  }

  /**
   * Returns the first vertex at that height, or -1 if none is within the margin.
   */
  private static int getVertForZValue(double[][] verts, double[] axis, double z) {
    for (int i = 0; i < verts.length; i++) {
      if (Math.abs(vecDot(axis, verts[i]) - z) < ERROR_MARGIN) {
        return i;
      }
    }
    return -1;
  }

  // Prints Mathematica commands plotting the verts at the same height along the axis as the given vertex.
  public static void print2DCoords(double[][] verts, double[] axis, int vertIndex) {
    System.out.println("\n(* Using radius of vertex " + vertIndex + " *)");
    double[][] basis = new double[3][3];
    // basis[2] serves as the height direction, and basis[0] and basis[1] as the plane coordinates.
    PolygonSimplifier.makeBasis(axis, basis);
    double z = vecDot(basis[2], verts[vertIndex]);
    double txtFac = 1.1;
    double maxCoord = 0;
    for (int i = 0; i < verts.length; i++) {
      double[] vert = verts[i];
      if (Math.abs(vecDot(basis[2], vert) - z) < ERROR_MARGIN) {
        double x = vecDot(basis[0], vert);
        double y = vecDot(basis[1], vert);
        maxCoord = Math.max(Math.max(maxCoord, Math.abs(x)), Math.abs(y));
      }
    }
    // The plot range is the largest in-plane coordinate scaled by txtFac, rounded up to
    // hundredths, then enlarged by 4%.
    double plotRange = Math.ceil(100 * (maxCoord * txtFac)) / 100 * 1.04;
    System.out.println("pts = {");
    StringBuilder sb = null;
    for (int i = 0; i < verts.length; i++) {
      double[] vert = verts[i];
      if (Math.abs(vecDot(basis[2], vert) - z) < ERROR_MARGIN) {
        double x = vecDot(basis[0], vert);
        double y = vecDot(basis[1], vert);
        // Each entry is printed only once the next match is found, so the last entry can end with
        // "};" instead of a comma.
        if (sb != null) {
          sb.append(',');
          System.out.println(sb);
        }
        sb = new StringBuilder();
        sb.append("Point[{");
        sb.append(doubleToFloat(x));
        sb.append(", ");
        sb.append(doubleToFloat(y));
        sb.append("}]");
      }
    }
    if (sb != null) {
      sb.append("};");
      System.out.println(sb);
    }
    StringBuilder sbTxt = null;
    System.out.println("txtFac = " + (float) txtFac + ";");
    System.out.println("txt = {");
    for (int i = 0; i < verts.length; i++) {
      double[] vert = verts[i];
      if (Math.abs(vecDot(basis[2], vert) - z) < ERROR_MARGIN) {
        double x = vecDot(basis[0], vert);
        double y = vecDot(basis[1], vert);
        if (sbTxt != null) {
          sbTxt.append(',');
          System.out.println(sbTxt);
        }
        sbTxt = new StringBuilder();
        sbTxt.append("Text[\"");
        sbTxt.append(i);
        sbTxt.append("\", {");
        sbTxt.append(doubleToFloat(x));
        sbTxt.append(", ");
        sbTxt.append(doubleToFloat(y));
        sbTxt.append("}*txtFac]");
      }
    }
    if (sbTxt != null) {
      sbTxt.append("};");
      System.out.println(sbTxt);
    }
    StringBuilder sbShow = new StringBuilder();
    sbShow.append("Show[Graphics[{txt, PointSize[0.02], pts}], Axes->True, AspectRatio->1, PlotRange -> {{");
    sbShow.append(doubleToFloat(-plotRange));
    sbShow.append(',');
    sbShow.append(doubleToFloat(plotRange));
    sbShow.append("}, {");
    sbShow.append(doubleToFloat(-plotRange));
    sbShow.append(',');
    sbShow.append(doubleToFloat(plotRange));
    sbShow.append("}}];");
    System.out.println(sbShow);
  }

  /**
   * Looks up each vertex pair in edges by linear search, accepting either orientation. It prints
   * one line per pair and then the collected indices, with -1 for a missing edge.
   */
  public static void printEdgesForVertPairs(int[][] edges, int[][] vertPairs) {
    System.out.println("\nprintEdgesForVertPairs:");
    int edgeCount = edges.length;
    int[] sortedPair = new int[2];
    int pairCount = vertPairs.length;
    int[] edgeIndices = new int[pairCount];
    for (int i = 0; i < pairCount; i++) {
      int[] pair = vertPairs[i];
      sortedPair[0] = pair[0];
      sortedPair[1] = pair[1];
      Arrays.sort(sortedPair);
      int j;
      for (j = 0; j < edgeCount; j++) {
        int[] edge = edges[j];
        if (edge[0] == sortedPair[0] && edge[1] == sortedPair[1] || edge[1] == sortedPair[0] && edge[0] == sortedPair[1]) {
          break;
        }
      }
      edgeIndices[i] = j < edgeCount ? j : -1;
      StringBuilder sb = new StringBuilder();
      sb.append('(');
      sb.append(pair[0]);
      sb.append(',');
      sb.append(pair[1]);
      sb.append("): ");
      if (j < edgeCount) {
        sb.append(j);
      } else {
        sb.append('?');
      }
      System.out.println(sb);
    }
    StringBuilder sb = new StringBuilder();
    sb.append("{ ");
    for (int i = 0; i < pairCount; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(edgeIndices[i]);
    }
    sb.append(" }");
    System.out.println(sb);
  }

  public static void printZValueOfFace(int[] face, int[][] edges, double[][] verts) {
    // Sized for two distinct vertices per edge; trimmed after duplicates are removed.
    int[] faceVerts = new int[face.length * 2];
    int vertCount = 0;
    for (int i = face.length - 1; i >= 0; i--) {
      int[] edge = edges[face[i]];
      for (int j = edge.length - 1; j >= 0; j--) {
        int vert = edge[j];
        int k;
        // Linear search over the vertices already collected, so each vertex appears once.
        for (k = vertCount - 1; k >= 0 && faceVerts[k] != vert; k--) {}
        if (k < 0) {
          faceVerts[vertCount] = vert;
          vertCount++;
        }
      }
    }
    int[] uniqueVerts = new int[vertCount];
    System.arraycopy(faceVerts, 0, uniqueVerts, 0, vertCount);
    double[] normal = new double[3];
    // The face normal is computed over the distinct vertices, and failure throws.
    if (!PolyUtils.getFaceNormal3(verts, uniqueVerts, (double[][]) null, normal)) {
      throw new RuntimeException("couldn't compute normal");
    }
    double z = vecDot(normal, verts[uniqueVerts[0]]);
    System.out.println("face z-value is " + (float) z);
    for (int i = 1; i < vertCount; i++) {
      // Every other vertex must have the same projection on the normal, within the margin, or an
      // exception is thrown.
      if (Math.abs(z - vecDot(normal, verts[uniqueVerts[i]])) > ERROR_MARGIN) {
        throw new RuntimeException("verts are not co-planar");
      }
    }
  }

  private static float doubleToFloat(double d) {
    // Snaps tiny residues to 0 so printed output shows 0 rather than values like 1e-17.
    if (Math.abs(d) < 1e-8) {
      return 0;
    } else {
      return (float)d;
    }
  }

  /**
   * Prints one line per element, as "i: a,b,c" or, in CSV form, "i,a,b,c".
   */
  public static void printElems(int[][] elems, PrintStream out, boolean bCsv) {
    int elemCount = elems.length;
    for (int i = 0; i < elemCount; i++) {
      int[] elem = elems[i];
      StringBuilder sb = new StringBuilder();
      sb.append(i);
      if (bCsv) {
        sb.append(',');
      } else {
        sb.append(": ");
      }
      int subCount = elem.length;
      for (int j = 0; j < subCount; j++) {
        if (j > 0) {
          sb.append(',');
        }
        sb.append(elem[j]);
      }
      out.println(sb);
    }
  }

  // Normalizes, flipping the sign so the first coordinate is non-negative.
  private static void vecNormalizeAndFix(double[] v) {
    double scale = 1 / Math.sqrt(vecDot(v, v));
    // If v[0] is exactly zero, no flip happens.
    if (v[0] < 0) {
      scale = -scale;
    }
    for (int i = 0; i < v.length; i++) {
      v[i] *= scale;
    }
  }

  public static boolean regularPolytopesEqual(FullPolytope polytope1, FullPolytope polytope2) {
    // Cheap mismatches in dimension, vertex count or element counts for ranks 1..dim-1 are
    // rejected first. Copies are then aligned, standardized and compared, so the inputs are left
    // untouched.
    int dim = polytope1.dim;
    if (polytope2.dim != polytope1.dim) {
      return false;
    }
    if (polytope1.verts.length != polytope2.verts.length) {
      return false;
    }
    for (int i = 1; i < dim; i++) {
      if (polytope1.elems[i].length != polytope2.elems[i].length) {
        return false;
      }
    }
    FullPolytope copy1 = PolyUtils.copyPolytope(polytope1, false);
    FullPolytope copy2 = PolyUtils.copyPolytope(polytope2, false);
    double[][] alignment;
    try {
      alignment = VertexAligner.alignVerts(copy1.verts, 0, copy2.verts, 0, 4);
    } catch (VertexAligner.AlignVertsException e) {
      return false;
    }
    polyTransform(copy1, alignment);
    PolyUtils.standardizePolytope(copy1, true);
    PolyUtils.standardizePolytope(copy2, true);
    // A negative result from polytopesEqual is taken as equality.
    return PolyUtils.polytopesEqual(copy1, copy2, true) < 0;
  }

  /**
   * Transforms each vertex in place as a row vector; temp is needed because vecTransform cannot
   * write into its own source.
   */
  public static void polyTransform(FullPolytope polytope, double[][] matrix) {
    double[][] verts = polytope.verts;
    int vertCount = verts.length;
    int dim = polytope.dim;
    double[] temp = new double[dim];
    for (int i = 0; i < vertCount; i++) {
      double[] vert = verts[i];
      vecTransform(matrix, vert, temp, dim);
      System.arraycopy(temp, 0, vert, 0, dim);
    }
  }

  /**
   * For 3D, xforms holds two rotations, centers three points and reflections three mirrors. For
   * 4D, each holds four or three entries, as filled by make4DGenerators.
   */
  public static class SymmInfo {
    public double[][][] xforms;
    public double[][] centers;
    public double[][][] reflections;
  }

  /**
   * permut[j][i] is the index of the image of vertex i under generator j.
   */
  public static class VertInfo {
    public double[][] verts;
    public int[][] permut;
  }

  /**
   * Each element lists indices of the rank below; permut has the same layout as in VertInfo.
   */
  public static class ElemInfo {
    public int[][] elems;
    public int[][] permut;
  }

  // Vertex keyed by its coordinates quantized to 1e-8.
  private static class Vert {
    double[] coords;
    /**
     * Rounded coordinates are used for both equality and hashing. Points that round to the same
     * grid value match, while points just either side of a rounding boundary do not.
     */
    long[] quant;
    int hashCode;
    int index;

    Vert(double[] coords, int index) {
      this.coords = new double[coords.length];
      this.index = index;
      System.arraycopy(coords, 0, this.coords, 0, coords.length);
      computeHashCode();
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Vert)) {
        return false;
      }
      Vert other = (Vert) o;
      int len = quant.length;
      if (other.quant.length != len) {
        return false;
      }
      for (int i = len - 1; i >= 0; i--) {
        if (quant[i] != other.quant[i]) {
          return false;
        }
      }
      return true;
    }

    /**
     * Must be rerun after coords change, as makeVertTransforms does for its reused probe.
     */
    void computeHashCode() {
      int len = coords.length;
      if (quant == null || quant.length != len) {
        quant = new long[len];
      }
      hashCode = 0;
      for (int i = 0; i < len; i++) {
        long q = Math.round(1e8 * coords[i]);
        // Folds the high and low halves of the long, as Long.hashCode does.
        hashCode ^= (int) (q ^ q >>> 32);
        quant[i] = q;
      }
    }
  }

  /**
   * Growable array that starts at 16 slots and doubles when full; count is the number in use.
   */
  private static class ElemVec {
    Elem[] ar = new Elem[16];
    int count;

    void addElement(Elem elem) {
      if (count == ar.length) {
        Elem[] newAr = new Elem[count * 2];
        System.arraycopy(ar, 0, newAr, 0, count);
        ar = newAr;
      }
      ar[count] = elem;
      count++;
    }
  }

  private static class VertVec {
    Vert[] ar = new Vert[16];
    int count;

    void addElement(Vert vert) {
      if (count == ar.length) {
        Vert[] newAr = new Vert[count * 2];
        System.arraycopy(ar, 0, newAr, 0, count);
        ar = newAr;
      }
      ar[count] = vert;
      count++;
    }
  }

  private static class PermutVec {
    int[][] ar = new int[16][];
    int count;

    void addElement(int[] permut) {
      if (count == ar.length) {
        int[][] newAr = new int[count * 2][];
        System.arraycopy(ar, 0, newAr, 0, count);
        ar = newAr;
      }
      ar[count] = permut;
      count++;
    }
  }
}
