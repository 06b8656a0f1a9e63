/*
 * Builds polytopes as orbits under finite reflection groups in three and four dimensions, plus a
 * few direct constructions such as polygons and n-cubes. make3DGenerators and make4DGenerators
 * turn fixed mirror-normal tables into reflection matrices, rotation generators (products of
 * consecutive reflections) and candidate seed points. makeVertTransforms then takes the orbit of
 * one seed point to get the vertices and a table giving the image index of each vertex under each
 * generator. makeElemTransforms repeats this one level up on sorted index lists, so edges must be
 * built before faces and faces before cells, since each level's permutation table indexes the
 * level below. make3DPolytope and make4DPolytope pack the levels into a FullPolytope; the rest are
 * matrix helpers, hyperplane queries and debug printers.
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

/** Static methods for building polytopes from reflection symmetry groups. */

public class PolytopeFactory {

    private PolytopeFactory() {

    }

    /**
     * Absolute tolerance shared by the identity checks, the zero-vector and on-hyperplane tests,
     * the grouping of projections and the coplanarity check.
     */
    private static final double ERROR_MARGIN = 1.0e-8;

    /**
     * Writes three edge-truncated variants of the same icosahedral orbit to OFF files, then exits;
     * the generator checks below follow that exit.
     */
    public static void main(String[] args) {
        // The argument to each morphing builder is the fraction of the way along every edge at
        // which that builder places its new vertices.
        OffExport.off3Export("deleteme1.off", makeMorphingPoly1(0.1), false, null);
        OffExport.off3Export("deleteme2.off", makeMorphingPoly2(0.1), false, null);
        OffExport.off3Export("deleteme3.off", makeMorphingPoly3(0.45), false, null);
        System.exit(0);

        // Self-checks of the 3D generators
        SymmInfo tetInfo = make3DGenerators(3, 3);
        double[][] tetXform0 = tetInfo.xforms[0];
        double[][] tetXform1 = tetInfo.xforms[1];
        // For {3,3}, both generators are rotations of order 3, and their product applied twice
        // must return to the identity; matrixMult multiplies left to right.
        compareTo3Identity(matrixMult(3, tetXform0, tetXform0, tetXform0));
        compareTo3Identity(matrixMult(3, tetXform1, tetXform1, tetXform1));
        compareTo3Identity(matrixMult(3, tetXform0, tetXform1, tetXform0, tetXform1));
        // The orbit of centers[0] under the two rotations must close after exactly the
        // polyhedron's vertex count; for the tetrahedron, that is 4 points.
        VertInfo tetVerts = makeVertTransforms(tetInfo.xforms, tetInfo.centers[0], 3);
        if (tetVerts.verts.length != 4) {
            throw new RuntimeException("bad vert count: " + tetVerts.verts.length);
        }
        FloatNames.exactifyVerts(tetVerts.verts);
        System.out.println("tetrahedron is OK");

        SymmInfo octInfo = make3DGenerators(3, 4);
        double[][] octXform0 = octInfo.xforms[0];
        double[][] octXform1 = octInfo.xforms[1];
        // The exponents follow the Schläfli pair: for (3,4), xform0 is cubed and xform1 is raised
        // to the fourth power, matching the case order in build3Reflections.
        compareTo3Identity(matrixMult(3, octXform0, octXform0, octXform0));
        compareTo3Identity(matrixMult(3, octXform1, octXform1, octXform1, octXform1));
        compareTo3Identity(matrixMult(3, octXform0, octXform1, octXform0, octXform1));
        VertInfo octVerts = makeVertTransforms(octInfo.xforms, octInfo.centers[0], 3);
        if (octVerts.verts.length != 6) {
            throw new RuntimeException("bad vert count");
        }
        FloatNames.exactifyVerts(octVerts.verts);
        System.out.println("octahedron is OK");

        SymmInfo cubeInfo = make3DGenerators(4, 3);
        double[][] cubeXform0 = cubeInfo.xforms[0];
        double[][] cubeXform1 = cubeInfo.xforms[1];
        // For (4,3) the reflector table is the one used for (3,4) but reversed, so here xform0 has
        // order 4 and xform1 order 3.
        compareTo3Identity(matrixMult(3, cubeXform0, cubeXform0, cubeXform0, cubeXform0));
        compareTo3Identity(matrixMult(3, cubeXform1, cubeXform1, cubeXform1));
        compareTo3Identity(matrixMult(3, cubeXform0, cubeXform1, cubeXform0, cubeXform1));
        VertInfo cubeVerts = makeVertTransforms(cubeInfo.xforms, cubeInfo.centers[0], 3);
        if (cubeVerts.verts.length != 8) {
            throw new RuntimeException("bad vert count");
        }
        FloatNames.exactifyVerts(cubeVerts.verts);
        System.out.println("cube is OK");

        SymmInfo icosInfo = make3DGenerators(3, 5);
        double[][] icosXform0 = icosInfo.xforms[0];
        double[][] icosXform1 = icosInfo.xforms[1];
        compareTo3Identity(matrixMult(3, icosXform0, icosXform0, icosXform0));
        compareTo3Identity(matrixMult(3, icosXform1, icosXform1, icosXform1, icosXform1, icosXform1));
        compareTo3Identity(matrixMult(3, icosXform0, icosXform1, icosXform0, icosXform1));
        VertInfo icosVerts = makeVertTransforms(icosInfo.xforms, icosInfo.centers[0], 3);
        if (icosVerts.verts.length != 12) {
            throw new RuntimeException("bad vert count");
        }
        FloatNames.exactifyVerts(icosVerts.verts);
        System.out.println("icosahedron is OK");

        SymmInfo dodecaInfo = make3DGenerators(5, 3);
        double[][] dodecaXform0 = dodecaInfo.xforms[0];
        double[][] dodecaXform1 = dodecaInfo.xforms[1];
        compareTo3Identity(matrixMult(3, dodecaXform0, dodecaXform0, dodecaXform0, dodecaXform0, dodecaXform0));
        compareTo3Identity(matrixMult(3, dodecaXform1, dodecaXform1, dodecaXform1));
        compareTo3Identity(matrixMult(3, dodecaXform0, dodecaXform1, dodecaXform0, dodecaXform1));
        VertInfo dodecaVerts = makeVertTransforms(dodecaInfo.xforms, dodecaInfo.centers[0], 3);
        if (dodecaVerts.verts.length != 20) {
            throw new RuntimeException("bad vert count");
        }
        FloatNames.exactifyVerts(dodecaVerts.verts);
        System.out.println("dodecahedron is OK");
    }

    /**
     * Reads only the top-left 3×3 block and throws on the first entry off by more than
     * ERROR_MARGIN; it returns nothing, so passing means no exception.
     */
    private static void compareTo3Identity(double[][] m) {
        for (int i = 0; i < 3; i++) {
            if (Math.abs(m[i][i] - 1.0) > ERROR_MARGIN) {
                throw new RuntimeException("not identity");
            }
            for (int j = 0; j < 3; j++) {
                if (j != i && Math.abs(m[i][j]) > ERROR_MARGIN) {
                    throw new RuntimeException("not identity");
                }
            }
        }
    }

    /**
     * Dispatches on the isCompound flag of the polytope's info record; each branch uses a fresh
     * factory instance.
     */
    public static FullPolytope makePolytope(RegularPolytopeID polytopeID) {
        if (RegularPolytopeInfo.getInfo(polytopeID).isCompound()) {
            return new RegularCompoundFactory().makeCompound(polytopeID);
        } else {
            return new RegularPolytopeFactory().makePolytope(polytopeID);
        }
    }

    /**
     * Starts from the unit segment and takes dim - 1 rectangular products with it. For dim = 3,
     * edge×edge gives a square, and square×edge gives a cube with coordinates ±0.5. A dim below 2
     * is rejected.
     */
    public static FullPolytope makeNCube(int dim) {
        if (dim < 2) {
            throw new IllegalArgumentException("n");
        }
        FullPolytope edge = makeEdge();
        FullPolytope result = edge;

        PolyRectProduct prProduct = new PolyRectProduct();
        for (int n = 1; n < dim; n++) {
            result = prProduct.rectProduct(result, edge);
        }
        return result;
    }

    /**
     * Two 1D vertices at -0.5 and 0.5, joined by the single edge {0, 1}; elems[0] is left null,
     * and the edge list itself is the only element level.
     */
    public static FullPolytope makeEdge() {
        FullPolytope result = new FullPolytope();
        result.bIsTiling = false;
        result.dim = 1;
        result.elems = new int[2][][];
        result.elems[1] = new int[][] { { 0, 1 } };
        result.verts = new double[][] { { -.5 }, { .5 } };
        result.bSeparateElements = true;
        return result;
    }

    /** Make the polygons {pn/pd} and {rn/rd} and return their rectangular product. */
    public static FullPolytope makeCoxeterPage124(int pn, int pd, int rn, int rd) {
        // Both polygons lie on the unit circle with a vertex on the positive x-axis, because the
        // angle offset is zero.
        FullPolytope pA = makePolygon(pn, pd, 0.0);
        FullPolytope pB = makePolygon(rn, rd, 0.0);
        PolyRectProduct prProduct = new PolyRectProduct();
        return prProduct.rectProduct(pA, pB);
    }

    /**
     * Vertex v sits at angle angleOffset + 2π·pd·v/pn on the unit circle. For pn = 5, pd = 2, the
     * angles are 0°, 144°, 288°, 72° and 216°, so consecutive edges skip a point and form a
     * pentagram. When pd and pn share a factor, points repeat: pn = 6, pd = 2 puts six vertices on
     * three distinct points.
     */
    public static FullPolytope makePolygon(int pn, int pd, double angleOffset) {
        if (pn < 2) {
            throw new IllegalArgumentException("pn");
        }
        if (pd < 1 || pd >= pn) {
            throw new IllegalArgumentException("pd");
        }
        double[][] verts = new double[pn][2];
        for (int v = 0; v < pn; v++) {
            double angle = angleOffset + 2.0 * Math.PI * pd * v / pn;
            verts[v][0] = Math.cos(angle);
            verts[v][1] = Math.sin(angle);
        }
        // Edge v joins v to v + 1, and the modulus closes the last edge back to vertex 0, so the
        // polygon has exactly pn edges.
        int[][] edges = new int[pn][2];
        for (int v = 0; v < pn; v++) {
            edges[v][0] = v;
            edges[v][1] = (v + 1) % pn;
        }
        return make2DPolytope(verts, edges);
    }

    /**
     * The seed lists are fixed indices into the discovery order of each level. faceInfo elements
     * have three edge indices each. Each cell seed lists four of them, and the two cell sets are
     * combined before the top level is split into the compound's parts.
     */
    public static FullPolytope makeCompoundOfTwoCrossPolytopes() {
        // Uses the {4,3,3} group with vertices from the orbit of centers[0]; each later seed
        // indexes the list produced one level down.
        SymmInfo symmInfo = PolytopeFactory.make4DGenerators(4, 3, 3);

        VertInfo vertInfo = PolytopeFactory.makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 4);

        int[] firstEdge = { 0, 2 };
        // makeElemTransforms sorts these seed arrays in place because the sort flag is false.
        ElemInfo edgeInfo = PolytopeFactory.makeElemTransforms(vertInfo.permut, firstEdge, false);

        int[] firstFace = { 0, 12, 7 };
        ElemInfo faceInfo = PolytopeFactory.makeElemTransforms(edgeInfo.permut, firstFace, false);

        int[] firstCell1 = { 0, 17, 24, 38 };
        ElemInfo cellInfo1 = PolytopeFactory.makeElemTransforms(faceInfo.permut, firstCell1, false);

        int[] firstCell2 = { 0, 2, 7, 25 };
        ElemInfo cellInfo2 = PolytopeFactory.makeElemTransforms(faceInfo.permut, firstCell2, false);

        // combineElemInfo puts the cells of cellInfo1 first and shifts those of cellInfo2 past
        // them, and it nulls the fields of both inputs.
        ElemInfo cellsInfo = PolytopeFactory.combineElemInfo(cellInfo1, cellInfo2);

        // The top element initially lists every combined cell; the next line replaces that level
        // with the split produced by splitCompoundElems.
        FullPolytope result = PolytopeFactory.make4DPolytope(vertInfo, edgeInfo, faceInfo, cellsInfo);
        result.elems[4] = PolyUtils.splitCompoundElems(result, 3);
        return result;
    }

    /**
     * Keeps a face only when both endpoints of every edge are found in someVerts.
     * Arrays.binarySearch requires someVerts sorted ascending, as getVertsInHyperplane returns it.
     * A face with no edges passes. Result indices are in ascending face order.
     */
    public static int[] getFacesInHyperplane(int[][] faces, int[][] edges, int[] someVerts) {
        int[] interimResult = new int[faces.length];
        int resultCount = 0;
        for (int fx = 0; fx < faces.length; fx++) {
            int[] face = faces[fx];
            boolean bOK = true;
            for (int ex = 0, eCount = face.length; ex < eCount; ex++) {
                int[] edge = edges[face[ex]];
                // A miss on either endpoint disqualifies the whole face, so the inner loop stops
                // at the first missing vertex.
                if (Arrays.binarySearch(someVerts, edge[0]) < 0 || Arrays.binarySearch(someVerts, edge[1]) < 0) {
                    bOK = false;
                    break;
                }
            }
            if (!bOK) {
                continue;
            }
            interimResult[resultCount++] = fx;
        }
        // The scratch array was sized for the worst case, where every face matches; this trims it
        // to the matches found.
        int[] result = new int[resultCount];
        System.arraycopy(interimResult, 0, result, 0, resultCount);
        return result;
    }

    /**
     * Finds the hyperplane through the endpoints of the listed edges of a 4D polytope. Returns the
     * sorted indices of all vertices on it, within ERROR_MARGIN. The edges of someEdges2 are read
     * after those of someEdges. Returns null if the constant term is near zero or
     * any listed endpoint misses the plane. Throws if fewer than four affinely independent
     * endpoints are found.
     */
    public static int[] getVertsInHyperplane(int[] someEdges, int[] someEdges2, int[][] edges, double[][] verts) {

        // Each endpoint is lifted to (x, y, z, w, 1) and orthogonalized against those already
        // accepted, so only affinely independent points are kept. The first four such points fill
        // the rows of ar, from which the five hyperplane coefficients come.
        DetEval detEval = new DetEval(5);
        double[][] ar = new double[4][5];
        // Column 4 of every row of ar is set to 1 once; later copies fill only columns 0–3, so the
        // homogeneous 1 survives.
        for (int i = ar.length - 1; i >= 0; i--) {
            ar[i][4] = 1.0;
        }

        double[][] orthog = new double[4][5];
        int orthogVecCount = 0;
        boolean bFourOrthogVecs = false;

        // someEdges and someEdges2 are walked as one list of this combined length, with someEdges
        // first.
        int endEdgeID = someEdges.length + someEdges2.length;

        doneComputingVerts:
        for (int edgeID = 0; edgeID < endEdgeID; edgeID++) {

            int edge = edgeID < someEdges.length ? someEdges[edgeID] : someEdges2[edgeID - someEdges.length];

            for (int evx = 0; evx < 2; evx++) {
                int vx = edges[edge][evx];
                // Candidates are written straight into the next free orthog slot; a rejected
                // candidate leaves orthogVecCount unchanged, so the slot is overwritten by the
                // next endpoint.
                double[] newVec = orthog[orthogVecCount];
                System.arraycopy(verts[vx], 0, newVec, 0, 4);
                newVec[4] = 1.0;
                boolean bIsZeroVec = false;
                // Gram–Schmidt step: subtract the projection onto each accepted unit vector. If
                // the remainder falls within ERROR_MARGIN of zero, the point repeats or lies in
                // the span already found. A vertex shared by two edges is an example, and it is
                // dropped.
                for (int checkAgainstVx = orthogVecCount - 1; checkAgainstVx >= 0; checkAgainstVx--) {
                    double[] checkAgainstVec = orthog[checkAgainstVx];
                    double sf = dotProduct(checkAgainstVec, newVec, 5);
                    bIsZeroVec = true;
                    for (int i = 4; i >= 0; i--) {
                        newVec[i] -= sf * checkAgainstVec[i];
                        if (bIsZeroVec && Math.abs(newVec[i]) > ERROR_MARGIN) {
                            bIsZeroVec = false;
                        }
                    }
                    if (bIsZeroVec) {
                        break;
                    }
                }
                // Only an independent remainder is normalized and counted; ar receives the raw
                // coordinates, not the orthogonalized vector.
                if (!bIsZeroVec) {
                    normalizeVec(newVec, 5);
                    System.arraycopy(verts[vx], 0, ar[orthogVecCount], 0, 4);
                    orthogVecCount++;
                    // The labeled break leaves both loops once four independent points are found;
                    // any remaining endpoints are checked after the coefficients exist.
                    if (orthogVecCount == 4) {
                        bFourOrthogVecs = true;
                        break doneComputingVerts;
                    }
                }
            }
        }

        if (!bFourOrthogVecs) {
            throw new RuntimeException("faces don't define a hyperplane");
        }

        // Each coefficient is a sub-determinant of the 4×5 matrix ar. The code then treats
        // h[0..3]·x + h[4] = 0 as the hyperplane equation.
        double[] hyperplane = new double[5];
        for (int i = 0; i < 5; i++) {
            hyperplane[i] = detEval.subDet(ar, i);
        }
        // A near-zero constant term means the hyperplane passes through, or very near, the origin,
        // and the method returns null.
        if (Math.abs(hyperplane[4]) < ERROR_MARGIN) {
            return null;
        }

        // Verify that all edges are on the hyperplane
        for (int edgeID = 0, endID = someEdges.length + someEdges2.length; edgeID < endID; edgeID++) {
            int edge = edgeID < someEdges.length ? someEdges[edgeID] : someEdges2[edgeID - someEdges.length];

            for (int evx = 0; evx < 2; evx++) {
                int vx = edges[edge][evx];
                // The test uses the unnormalized coefficients, so the tolerance is measured in
                // their scale, not as a distance.
                if (Math.abs(dotProduct(verts[vx], hyperplane, 4) + hyperplane[4]) >= ERROR_MARGIN) {
                    return null;
                }
            }
        }

        // Collect the vertices on the hyperplane
        int[] interimResult = new int[verts.length];
        int resultCount = 0;
        // Scans all vertices rather than only the edge endpoints, so vertices on the plane that no
        // listed edge touches are also returned.
        for (int vx = 0, endVx = verts.length; vx < endVx; vx++) {
            if (Math.abs(dotProduct(verts[vx], hyperplane, 4) + hyperplane[4]) < ERROR_MARGIN) {
                interimResult[resultCount] = vx;
                resultCount++;
            }
        }

        int[] result = new int[resultCount];
        System.arraycopy(interimResult, 0, result, 0, resultCount);

        // The scan already produces ascending indices; the sort keeps the result in the sorted
        // form that getFacesInHyperplane needs for binary search.
        Arrays.sort(result);
        return result;
    }

    /**
     * Just like regular dot product, except that we don't try to verify that the
     * first dimension of a and b is the same.
     */
    public static double dotProduct(double[] a, double[] b, int length) {
        // Sums only the first length entries, which lets a 4D vertex be dotted with the first four
        // of the five hyperplane coefficients.
        double result = 0;
        for (int index = length - 1; index >= 0; index--) {
            result += a[index] * b[index];
        }
        return result;
    }

    /**
     * Scales the first length entries to unit length; a zero vector gives an infinite factor, and
     * its entries become NaN.
     */
    public static void normalizeVec(double[] vec, int length) {
        double mag = 0;
        for (int i = length - 1; i >= 0; i--) {
            mag += vec[i] * vec[i];
        }
        double factor = 1.0 / Math.sqrt(mag);
        for (int i = length - 1; i >= 0; i--) {
            vec[i] *= factor;
        }
    }

    public static FullPolytope makeGreatTriambicIcosiDodecahedron() {

        // The {5,3} group; vertices are the orbit of centers[0], and edges are the orbit of the
        // vertex pair {5, 6} within that list.
        SymmInfo symmInfo = make3DGenerators(5, 3);

        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);

        int[] firstSeeds = { 5, 6 };
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstSeeds, false);

        // Seeds are indices into the edge list's discovery order, which depends on the order of
        // the generators and the vertex indices.
        int[] firstSeeds2 = { 0, 1, 3, 7, 11 };
        ElemInfo faceInfo = makeElemTransforms(edgeInfo.permut, firstSeeds2, false);

        // A second set of faces: triangles
        int[] firstSeeds3 = { 2, 56, 23 };
        ElemInfo triangleInfo = makeElemTransforms(edgeInfo.permut, firstSeeds3, false);
        // Five-edge faces come first in the combined list and triangles after them, offset by the
        // five-edge count; faceInfo and triangleInfo are cleared by the call.
        ElemInfo cellInfo = combineElemInfo(faceInfo, triangleInfo);

        // The combined faces become elems[2], and the single top element lists all of them.
        FullPolytope p = make3DPolytope(vertInfo, edgeInfo, cellInfo);

        return p;
    }

    public static FullPolytope makeMorphingPoly1(double pct) {

        // Same group and seed as the other icosahedral builders; only the face construction that
        // follows differs between the three morphing variants.
        SymmInfo symmInfo = make3DGenerators(5, 3);

        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);

        int[] firstSeeds = { 0, 1 };
        // The sort flag is true, so edge endpoints keep their order, and an edge and its reverse
        // can be separate elements. Each directed edge then yields its own interpolated point
        // below.
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstSeeds, true);

        // One new vertex per edge, at fraction pct of the way along it
        double[][] newVerts = new double[edgeInfo.elems.length][3];
        int[] edgeVx = null;
        // New vertex e lies at (1 - pct)·first endpoint + pct·second endpoint; with pct = 0.1 it
        // sits 10% of the way from edge e's first vertex.
        for (int eNum = 0, count = edgeInfo.elems.length; eNum < count; eNum++) {
            edgeVx = edgeInfo.elems[eNum];
            double[] oldVert = vertInfo.verts[edgeVx[0]];
            double[] newVert = vertInfo.verts[edgeVx[1]];
            double[] edgeVert = newVerts[eNum];
            for (int i = 0; i < 3; i++) {
                edgeVert[i] = oldVert[i] * (1.0 - pct) + newVert[i] * pct;
            }
        }
        // Because interpolation commutes with the linear generators, the edge permutation table is
        // also the correct vertex permutation for the new points, indexed by edge number.
        vertInfo.verts = newVerts;
        vertInfo.permut = edgeInfo.permut;

        int[] firstFaces = { 8, 28 };
        // Two orbits of new-vertex pairs are combined into one list; these pairs become the edges
        // of the morphed solid.
        ElemInfo protoFaceInfo1 = makeElemTransforms(vertInfo.permut, firstFaces, false);
        int[] firstFaces2 = { 8, 42 };
        ElemInfo protoFaceInfo2 = makeElemTransforms(vertInfo.permut, firstFaces2, false);

        ElemInfo protoFaceInfo = combineElemInfo(protoFaceInfo1, protoFaceInfo2);

        int[] firstFaces3 = { 0, 1, 3, 7, 11, 60, 61, 63, 67, 71 };
        // Faces are orbits of ten-member and three-member edge sets taken from the combined pair
        // list, whose indices depend on combine order.
        ElemInfo faceInfo = makeElemTransforms(protoFaceInfo.permut, firstFaces3, false);

        // A second set of faces: triangles
        int[] firstTriangles = { 0, 41, 50 };
        ElemInfo triangleInfo = makeElemTransforms(protoFaceInfo.permut, firstTriangles, false);
        ElemInfo cellInfo = combineElemInfo(faceInfo, triangleInfo);

        // The combined pair list is passed in the edge slot, so the morphed solid's edges are
        // those pairs, not the original edges.
        FullPolytope p = make3DPolytope(vertInfo, protoFaceInfo, cellInfo);

        return p;
    }

    public static FullPolytope makeMorphingPoly2(double pct) {

        SymmInfo symmInfo = make3DGenerators(5, 3);

        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);

        int[] firstSeeds = { 0, 1 };
        // Directed edges again, so each original edge can contribute a point near each of its
        // ends.
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstSeeds, true);

        // One new vertex per edge, at fraction pct of the way along it
        double[][] newVerts = new double[edgeInfo.elems.length][3];
        int[] edgeVx = null;
        for (int eNum = 0, count = edgeInfo.elems.length; eNum < count; eNum++) {
            edgeVx = edgeInfo.elems[eNum];
            double[] oldVert = vertInfo.verts[edgeVx[0]];
            double[] newVert = vertInfo.verts[edgeVx[1]];
            double[] edgeVert = newVerts[eNum];
            for (int i = 0; i < 3; i++) {
                edgeVert[i] = oldVert[i] * (1.0 - pct) + newVert[i] * pct;
            }
        }
        vertInfo.verts = newVerts;
        vertInfo.permut = edgeInfo.permut;

        // Different pair seeds from makeMorphingPoly1 link the interpolated points in another
        // pattern; the indices refer to the new-vertex order, which equals the directed-edge
        // order.
        int[] firstFaces = { 0, 16 };
        ElemInfo protoFaceInfo1 = makeElemTransforms(vertInfo.permut, firstFaces, false);
        int[] firstFaces2 = { 0, 5 };
        ElemInfo protoFaceInfo2 = makeElemTransforms(vertInfo.permut, firstFaces2, false);

        ElemInfo protoFaceInfo = combineElemInfo(protoFaceInfo1, protoFaceInfo2);

        int[] firstFaces3 = { 0, 1, 3, 7, 11, 60, 61, 62, 63, 66 };
        ElemInfo faceInfo = makeElemTransforms(protoFaceInfo.permut, firstFaces3, false);

        // A second set of faces
        int[] firstFaces4 = { 0, 14, 16, 43, 47 };
        // The second face family has five members per seed; after combining, its indices follow
        // those of the ten-member family.
        ElemInfo faceInfo2 = makeElemTransforms(protoFaceInfo.permut, firstFaces4, false);
        ElemInfo cellInfo = combineElemInfo(faceInfo, faceInfo2);

        FullPolytope p = make3DPolytope(vertInfo, protoFaceInfo, cellInfo);

        return p;
    }

    public static FullPolytope makeMorphingPoly3(double pct) {

        SymmInfo symmInfo = make3DGenerators(5, 3);

        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);

        int[] firstSeeds = { 0, 1 };
        // The interpolation and the pair construction follow makeMorphingPoly2, with only the
        // seeds differing.
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstSeeds, true);

        // One new vertex per edge, at fraction pct of the way along it
        double[][] newVerts = new double[edgeInfo.elems.length][3];
        int[] edgeVx = null;
        for (int eNum = 0, count = edgeInfo.elems.length; eNum < count; eNum++) {
            edgeVx = edgeInfo.elems[eNum];
            double[] oldVert = vertInfo.verts[edgeVx[0]];
            double[] newVert = vertInfo.verts[edgeVx[1]];
            double[] edgeVert = newVerts[eNum];
            for (int i = 0; i < 3; i++) {
                edgeVert[i] = oldVert[i] * (1.0 - pct) + newVert[i] * pct;
            }
        }
        vertInfo.verts = newVerts;
        vertInfo.permut = edgeInfo.permut;

        int[] firstFaces = { 1, 12 };
        ElemInfo protoFaceInfo1 = makeElemTransforms(vertInfo.permut, firstFaces, false);
        int[] firstFaces2 = { 1, 20 };
        ElemInfo protoFaceInfo2 = makeElemTransforms(vertInfo.permut, firstFaces2, false);

        ElemInfo protoFaceInfo = combineElemInfo(protoFaceInfo1, protoFaceInfo2);

        // Six-member seed faces form the first family in this variant.
        int[] firstFaces3 = { 0, 2, 6, 60, 62, 66 };
        ElemInfo faceInfo = makeElemTransforms(protoFaceInfo.permut, firstFaces3, false);

        // A second set of faces
        int[] firstFaces4 = { 18, 61, 29, 67, 17, 60, 21, 63, 37, 71 };
        // The seed is written in an unsorted order, but makeElemTransforms sorts the array in
        // place before use, so only its set of indices matters.
        ElemInfo faceInfo2 = makeElemTransforms(protoFaceInfo.permut, firstFaces4, false);
        ElemInfo cellInfo = combineElemInfo(faceInfo, faceInfo2);

        FullPolytope p = make3DPolytope(vertInfo, protoFaceInfo, cellInfo);

        return p;
    }

    public static FullPolytope makeGreatIcosiDodecahedron() {
        SymmInfo symmInfo = make3DGenerators(5, 3);

        // Seeds from centers[1] rather than centers[0], giving a different vertex orbit under the
        // same {5,3} generators.
        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[1], 3);

        int[] firstSeeds = { 2, 7 };
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstSeeds, false);

        // Same five-edge seed indices as makeGreatDodecaDodecahedron, but they refer to a
        // different edge list because the edge seeds differ.
        int[] firstSeeds2 = { 0, 3, 11, 1, 7 };
        ElemInfo faceInfo = makeElemTransforms(edgeInfo.permut, firstSeeds2, false);

        // A second set of faces: triangles
        int[] firstSeeds3 = { 6, 56, 38 };
        ElemInfo triangleInfo = makeElemTransforms(edgeInfo.permut, firstSeeds3, false);
        ElemInfo cellInfo = combineElemInfo(faceInfo, triangleInfo);

        FullPolytope p = make3DPolytope(vertInfo, edgeInfo, cellInfo);

        return p;
    }

    public static FullPolytope makeGreatDodecaDodecahedron() {
        SymmInfo symmInfo = make3DGenerators(5, 3);

        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[1], 3);

        int[] firstSeeds = { 0, 3 };
        // Edges join vertex 0 and vertex 3 of the centers[1] orbit.
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstSeeds, false);

        int[] firstSeeds2 = { 0, 3, 11, 1, 7 };
        ElemInfo faceInfo = makeElemTransforms(edgeInfo.permut, firstSeeds2, false);

        // A second set of faces
        int[] firstSeeds3 = { 5, 10, 16, 20, 2 };
        // A second five-edge family; both families go into elems[2], with this one placed after
        // the first.
        ElemInfo faceInfo2 = makeElemTransforms(edgeInfo.permut, firstSeeds3, false);
        ElemInfo cellInfo = combineElemInfo(faceInfo, faceInfo2);

        FullPolytope p = make3DPolytope(vertInfo, edgeInfo, cellInfo);

        return p;
    }

    /**
     * elems[0] stays null; elems[1] holds the edges and elems[2] a single face listing every edge
     * index, before PolyUtils appends vertex indices.
     */
    private static FullPolytope make2DPolytope(double[][] verts, int[][] edges) {
        int[] allEdges = new int[edges.length];
        for (int i = allEdges.length - 1; i >= 0; i--) {
            allEdges[i] = i;
        }
        int[][][] elems = new int[3][][];
        elems[1] = edges;
        elems[2] = new int[][] { allEdges };

        FullPolytope p = new FullPolytope();
        p.bIsTiling = false;
        p.dim = 2;
        p.elems = elems;
        p.verts = verts;
        p.bSeparateElements = true;
        PolyUtils.appendPolygonVertexIndices(p, false);
        return p;
    }

    public static FullPolytope make3DPolytope(VertInfo vertInfo, ElemInfo edgeInfo, ElemInfo faceInfo) {

        // The top element (elems[3]) is one cell listing every face index 0..n-1.
        int[] allFaces = new int[faceInfo.elems.length];
        for (int i = allFaces.length - 1; i >= 0; i--) {
            allFaces[i] = i;
        }
        int[][][] elems = new int[4][][];
        elems[1] = edgeInfo.elems;
        elems[2] = faceInfo.elems;
        elems[3] = new int[][] { allFaces };

        FullPolytope p = new FullPolytope();
        p.bIsTiling = false;
        p.dim = 3;
        p.elems = elems;
        // Vertex and element arrays are assigned by reference, so later changes to the
        // FullPolytope's arrays also affect vertInfo and the ElemInfo inputs.
        p.verts = vertInfo.verts;
        p.bSeparateElements = true;
        PolyUtils.appendPolygonVertexIndices(p, false);
        return p;
    }

    public static FullPolytope make4DPolytope(VertInfo vertInfo, ElemInfo edgeInfo, ElemInfo faceInfo, ElemInfo cellInfo) {

        // Same layout as make3DPolytope one level higher; unlike the 2D and 3D builders, it does
        // not call appendPolygonVertexIndices.
        int[] allCells = new int[cellInfo.elems.length];
        for (int i = allCells.length - 1; i >= 0; i--) {
            allCells[i] = i;
        }
        int[][][] elems = new int[5][][];
        elems[1] = edgeInfo.elems;
        elems[2] = faceInfo.elems;
        elems[3] = cellInfo.elems;
        elems[4] = new int[][] { allCells };

        FullPolytope p = new FullPolytope();
        p.bIsTiling = false;
        p.dim = 4;
        p.elems = elems;
        p.verts = vertInfo.verts;
        p.bSeparateElements = true;
        return p;
    }

    /**
     * Accepts only the (p, q) pairs handled by build3Reflections; other pairs throw
     * IllegalArgumentException.
     */
    public static FullPolytope make3DRegularPolytope(int p, int q) {
        SymmInfo symmInfo = make3DGenerators(p, q);

        VertInfo vertInfo = makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 3);

        // Use r0, permut[0][0] from origin to put the edges together.
        int[] firstEdge = new int[] { 0, vertInfo.permut[0][0] };

        // The first edge joins vertex 0 to its image under generator 0, and the edge orbit under
        // both generators gives every edge.
        ElemInfo edgeInfo = makeElemTransforms(vertInfo.permut, firstEdge, false);

        // Face 0 collects edge 0 and its repeated images under generator 0 alone, until the cycle
        // returns to edge 0.
        int[] firstFace = createFirstElem(0, new int[][] { edgeInfo.permut[0] });

        ElemInfo faceInfo = makeElemTransforms(edgeInfo.permut, firstFace, false);

        FullPolytope result = make3DPolytope(vertInfo, edgeInfo, faceInfo);

        return result;
    }

    public static FullPolytope make4DRegularPolytope(int p, int q, int r) {
        SymmInfo symmInfo = PolytopeFactory.make4DGenerators(p, q, r);

        VertInfo vertInfo = PolytopeFactory.makeVertTransforms(symmInfo.xforms, symmInfo.centers[0], 4);

        // Use r0, permut[0][0] from origin to put the edges together.
        int[] firstEdge = new int[] { 0, vertInfo.permut[0][0] };

        ElemInfo edgeInfo = PolytopeFactory.makeElemTransforms(vertInfo.permut, firstEdge, false);

        // Face 0 is the cycle of edge 0 under generator 0, as in the 3D case.
        int[] firstFace = PolytopeFactory.createFirstElem(0, new int[][] { edgeInfo.permut[0] });

        ElemInfo faceInfo = PolytopeFactory.makeElemTransforms(edgeInfo.permut, firstFace, false);

        // Cell 0 is the closure of face 0 under the first two face permutations; generator 2 is
        // left out, so the closure stays within one cell.
        int[] firstCell = PolytopeFactory.createFirstElem(0, new int[][] { faceInfo.permut[0], faceInfo.permut[1] });

        ElemInfo cellInfo = PolytopeFactory.makeElemTransforms(faceInfo.permut, firstCell, false);

        FullPolytope result = PolytopeFactory.make4DPolytope(vertInfo, edgeInfo, faceInfo, cellInfo);

        return result;
    }

    /**
     * Generate the first higher-dimension element as the closure of the seed
     * element under the given permutations.
     * 
     * @param seed    The initial lower-dimension element; it is part of the result.
     * @param permuts permutation vectors for the relevant transformations. The
     *                result elements are all possible transforms of the seed and
     *                each other.
     * @return the sorted indices of the lower-dimension elements
     */
    public static int[] createFirstElem(int seed, int[][] permuts) {
        // Breadth-first closure: result.count grows while the loop runs, so newly added indices
        // are transformed too. Example: with one permutation {1, 2, 0} and seed 0, it adds 1 and
        // then 2, returning {0, 1, 2}.
        IntVec result = new IntVec();
        result.addElement(seed);
        for (int rcx = 0; rcx < result.count; rcx++) {
            int elemNumToTransform = result.ar[rcx];
            for (int pvx = 0, pvCount = permuts.length; pvx < pvCount; pvx++) {
                int[] permut = permuts[pvx];
                int transformedElemNum = permut[elemNumToTransform];
                if (!result.contains(transformedElemNum)) {
                    result.addElement(transformedElemNum);
                }
            }
        }
        // The result is sorted, so the seed is not necessarily first in the returned array.
        int[] trimmedResult = new int[result.count];
        System.arraycopy(result.ar, 0, trimmedResult, 0, result.count);
        Arrays.sort(trimmedResult);
        return trimmedResult;
    }

    /**
     * Takes the orbit of seedElem under index permutations: xforms[t][i] is the image of
     * lower-level element i under generator t. Elements are compared as sorted sets, or as ordered
     * lists when the flag is true. The returned elems are in discovery order with the seed at
     * index 0. The returned permut[t][e] gives the index of element e's image under generator t.
     * The fixed seed indices used by the builders depend on this order.
     */
    public static ElemInfo makeElemTransforms(int[][] xforms, int[] seedElem, boolean bSortElemBeforeTransform) {

        int xformCount = xforms.length;

        if (!bSortElemBeforeTransform) {
            // Sorts the caller's array in place, so a seed written in any order produces the same
            // element.
            Arrays.sort(seedElem);
        }

        HashMap<Elem, Elem> elemMap = new HashMap<>();
        ElemVec vv = new ElemVec();
        PermutVec permutVec = new PermutVec();

        Elem workElem;
        Elem startElem = new Elem(seedElem, seedElem.length, 0);
        vv.addElement(startElem);
        workElem = startElem;
        // One permutation row per element, filled with -1 until each generator's image is
        // recorded.
        permutVec.addElement(makeEmptyPermut(xformCount));
        elemMap.put(startElem, startElem);

        // A single probe Elem is reused for every lookup; its index -1 marks it as not stored, and
        // new elements are built from its buffer.
        Elem transformedElem = new Elem(seedElem, seedElem.length, -1);
        // vv.count is re-read on each pass, so the loop also processes elements discovered during
        // the loop and ends when an image produces nothing new.
        for (int rcx = 0; rcx < vv.count; rcx++) {
            int[] vtVert = vv.ar[rcx].sub;
            int vtLen = vv.ar[rcx].subCount;

            for (int txx = 0; txx < xformCount; txx++) {
                // All images have the seed's length; the reallocation only matters if the probe
                // buffer is shorter than the element.
                if (transformedElem.sub.length < vtVert.length) {
                    transformedElem.sub = new int[vtVert.length];
                }
                elemTransform(xforms[txx], vtVert, vtLen, transformedElem.sub, bSortElemBeforeTransform);
                transformedElem.subCount = vtLen;
                // The hash must be recomputed after overwriting sub, or the map lookup would use
                // the previous element's hash.
                transformedElem.computeHashCode();

                workElem = elemMap.get(transformedElem);
                if (workElem == null) {
                    workElem = new Elem(transformedElem.sub, transformedElem.subCount, vv.count);
                    vv.addElement(workElem);
                    permutVec.addElement(makeEmptyPermut(xformCount));
                    elemMap.put(workElem, workElem);
                }

                // Records the image of element rcx under generator txx; this row is later
                // transposed so that the generator comes first.
                permutVec.ar[rcx][txx] = workElem.index;
            }
        }

        int elemCount = vv.count;

        int[][] permut = permutVec.ar;
        // Converts rows indexed [element][generator] into [generator][element]. Example: rows
        // {1,2}, {2,0}, {0,1} become {1,2,0} and {2,0,1}.
        permut = transpose(permut, elemCount);
        int[][] lattice = new int[elemCount][0];
        for (int i = 0; i < elemCount; i++) {
            lattice[i] = vv.ar[i].sub;
        }

        ElemInfo result = new ElemInfo();
        result.permut = permut;
        result.elems = lattice;

        return result;
    }

    /**
     * Apply xform to {@code elemToTransform} and store in {@code result}.
     * 
     * @param xform                       the transformation
     * @param elemToTransform             the element on which to apply the
     *                                    transformation
     * @param elemLen                     the number of valid points in
     *                                    elemToTransform
     * @param result                      the place to stick the result
     * @param bSortElemBeforeTransform    when false, the result is sorted
     */
    private static void elemTransform(int[] xform, int[] elemToTransform, int elemLen, int[] result,
            boolean bSortElemBeforeTransform) {
        // Maps each member index through xform; the result buffer must hold at least elemLen
        // entries.
        for (int i = elemLen - 1; i >= 0; i--) {
            result[i] = xform[elemToTransform[i]];
        }

        // Sorting makes two elements with the same members equal regardless of order; when the
        // flag is true, order is kept, so reversed lists stay distinct.
        if (!bSortElemBeforeTransform) {
            Arrays.sort(result, 0, elemLen);
        }
    }

    /**
     * A point used as a HashMap key; two points are equal when their coordinates round to the same
     * multiples of 1e-8.
     */
    private static class Vert {

        double[] coords;
        /**
         * Quantized coordinates, filled by computeHashCode; equals reads them, so computeHashCode
         * must run after every change to coords.
         */
        long[] quant;
        int hashCode;
        int index; // position of this vertex in the vertex list and the permutation rows

        /**
         * Copies vec, so the caller's array and later probe writes do not alias a stored vertex.
         */
        Vert(double[] vec, int index) {
            this.coords = new double[vec.length];
            this.index = index;
            System.arraycopy(vec, 0, coords, 0, vec.length);
            computeHashCode();
        }

        public int hashCode() {
            return hashCode;
        }

        /**
         * Compares only the quantized values; points 2e-9 apart can still be unequal if they round
         * to different units.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Vert)) {
                return false;
            }
            Vert other = (Vert) obj;
            int endIndex = this.quant.length;
            if (other.quant.length != endIndex) {
                return false;
            }
            for (int px = endIndex - 1; px >= 0; px--) {
                if (quant[px] != other.quant[px]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reallocates quant only when the dimension changes, so the reused probe in
         * makeVertTransforms avoids allocation on each lookup.
         */
        void computeHashCode() {
            int endIndex = this.coords.length;
            if (this.quant == null || this.quant.length != endIndex) {
                this.quant = new long[endIndex];
            }
            hashCode = 0;
            for (int i = 0; i < endIndex; i++) {
                // Example: 0.123456784 × 1e8 rounds to 12345678, and 0.5 becomes 50000000.
                long lValue = Math.round(coords[i] * 100000000.0);
                // Folds the 64-bit value into 32 bits, then XORs the results across coordinates to
                // form the hash.
                int iValue = (int) (lValue ^ (lValue >>> 32));
                hashCode ^= iValue;
                quant[i] = lValue;
            }
        }

    }

    /**
     * Growable array of Vert.
     */
    private static class VertVec {

        /**
         * Starts with room for 16 and doubles when full; count, not ar.length, is the number of
         * stored vertices.
         */
        Vert[] ar = new Vert[16];
        int count;

        void addElement(Vert vert) {
            if (count == ar.length) { // need more elements
                Vert[] newVerts = new Vert[count * 2];
                System.arraycopy(ar, 0, newVerts, 0, count);
                ar = newVerts;
            }
            ar[count] = vert;
            count += 1;
        }

    }

    /**
     * Growable array of permutation rows; each row holds the images of one
     * element under every transformation.
     */
    private static class PermutVec {
        /**
         * Rows beyond count are null, so transpose is given the real row count.
         */
        int[][] ar = new int[16][];
        int count;

        void addElement(int[] elem) {
            if (count == ar.length) { // need more elements
                int[][] newPermuts = new int[count * 2][];
                System.arraycopy(ar, 0, newPermuts, 0, count);
                ar = newPermuts;
            }
            ar[count] = elem;
            count += 1;
        }
    }

    private static class ElemVec {

        /**
         * Same doubling scheme as VertVec; each stored Elem's index equals its position here.
         */
        Elem[] ar = new Elem[16];
        int count;

        void addElement(Elem elem) {
            if (count == ar.length) { // need more elements
                Elem[] newElems = new Elem[count * 2];
                System.arraycopy(ar, 0, newElems, 0, count);
                ar = newElems;
            }
            ar[count] = elem;
            count += 1;
        }

    }

    /**
     * The point counterpart of makeElemTransforms: it takes the orbit of seedVec under the
     * matrices. It returns the points in discovery order, with the seed first, and permut[t][v] as
     * the index of v's image under matrix t. The seed is copied, so the caller's array is not
     * changed.
     */
    public static VertInfo makeVertTransforms(double[][][] xforms, double[] seedVec, int vecDim) {

        int xformCount = xforms.length;

        HashMap<Vert, Vert> vertMap = new HashMap<>();
        VertVec vv = new VertVec();
        PermutVec permutVec = new PermutVec();

        Vert workVert;
        Vert startVert = new Vert(seedVec, 0);
        vv.addElement(startVert);
        workVert = startVert;
        permutVec.addElement(makeEmptyPermut(xformCount));
        vertMap.put(startVert, startVert);

        // The probe vertex's coords are overwritten by each transform and looked up in the map;
        // only new points are copied into stored Verts.
        Vert transformedVert = new Vert(seedVec, -1);
        for (int rcx = 0; rcx < vv.count; rcx++) {
            double[] vtVert = vv.ar[rcx].coords;

            for (int txx = 0; txx < xformCount; txx++) {
                // The source is a stored vertex's coords and the destination is the probe's, so
                // the two arrays never alias.
                vecTransform(xforms[txx], vtVert, transformedVert.coords, vecDim);
                transformedVert.computeHashCode();

                // Lookup uses the quantized coordinates, so rounding noise from repeated matrix
                // products still matches an existing vertex.
                workVert = vertMap.get(transformedVert);
                if (workVert == null) {
                    workVert = new Vert(transformedVert.coords, vv.count);
                    vv.addElement(workVert);
                    permutVec.addElement(makeEmptyPermut(xformCount));
                    vertMap.put(workVert, workVert);
                }

                permutVec.ar[rcx][txx] = workVert.index;
            }
        }

        int vertCount = vv.count;

        int[][] permut = permutVec.ar;
        // Transposed so that permut[generator][vertex] has the same shape as ElemInfo.permut and
        // can seed the edge level.
        permut = transpose(permut, vertCount);
        double[][] verts = new double[vertCount][0];
        for (int i = 0; i < vertCount; i++) {
            verts[i] = vv.ar[i].coords;
        }

        VertInfo result = new VertInfo();
        result.permut = permut;
        result.verts = verts;

        return result;
    }

    /**
     * Slots start at -1; every slot is overwritten, because each discovered vertex or element is
     * transformed by every generator.
     */
    private static int[] makeEmptyPermut(int xformCount) {
        int[] newPermut = new int[xformCount];
        Arrays.fill(newPermut, -1);
        return newPermut;
    }

    /**
     * Returns four arrays: slots 0–2 are reflection matrices and slot 3 holds the three matching
     * centers. For (4,3) and (5,3), the tables for (3,4) and (3,5) are used with order reversed:
     * reflector i goes to slot 2 - i.
     */
    private static double[][][] build3Reflections(int p, int q) {
        double r[][];
        boolean bSwitchCoords = false;
        // Encodes the pair as p*10 + q, so (3,5) becomes 35; any pair outside the five cases
        // throws.
        switch (p * 10 + q) {
            case 33:
                r = reflectorsTet;
                break;
            case 34:
                r = reflectorsCube;
                break;
            case 35:
                r = reflectorsIcos;
                break;
            case 43:
                r = reflectorsCube;
                bSwitchCoords = true;
                break;
            case 53:
                r = reflectorsIcos;
                bSwitchCoords = true;
                break;
            default:
                throw new IllegalArgumentException("p or q");
        }
        // Center i is built from the two reflectors other than i; each center is computed before
        // reordering, so it moves together with its reflection.
        double[][] centers = new double[][] { calcCenters3(r[2], r[1]), calcCenters3(r[2], r[0]),
                calcCenters3(r[1], r[0]) };

        double[][][] result = new double[4][][];
        result[3] = new double[3][];
        for (int i = 0; i < 3; i++) {
            int targIndex;
            if (!bSwitchCoords) {
                targIndex = i;
            } else {
                targIndex = 2 - i;
            }
            result[targIndex] = makeReflection(r[i], 3);
            result[3][targIndex] = centers[i];
        }
        return result;
    }

    /**
     * The 4D counterpart of build3Reflections: the key is p*100 + q*10 + r, and for 433 and 533
     * the 334 and 335 tables are reused with reflector i placed in slot 3 - i.
     */
    private static double[][][] buildReflectionsQuat(int p, int q, int r) {
        double[][] reflectors;
        boolean bSwitchCoords = false;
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
                bSwitchCoords = true;
                break;
            case 533:
                reflectors = quatReflectors600;
                bSwitchCoords = true;
                break;
            default:
                throw new IllegalArgumentException("p, q or r");
        }
        double center[][] = new double[4][];

        // Center i is built from the three reflectors other than i.
        center[0] = calcCenters4(reflectors[3], reflectors[2], reflectors[1]);
        center[1] = calcCenters4(reflectors[3], reflectors[2], reflectors[0]);
        center[2] = calcCenters4(reflectors[3], reflectors[1], reflectors[0]);
        center[3] = calcCenters4(reflectors[2], reflectors[1], reflectors[0]);

        // Slots 0–3 are reflection matrices and slot 4 holds the four centers.
        double[][][] result = new double[5][][];
        result[4] = new double[4][];
        for (int i = 0; i < 4; i++) {
            int targIndex;
            if (!bSwitchCoords) {
                targIndex = i;
            } else {
                targIndex = 3 - i;
            }
            result[targIndex] = makeReflection(reflectors[i], 4);
            result[4][targIndex] = center[i];
        }
        return result;
    }

    /**
     * Builds I - 2·a·aᵀ, which reflects across the hyperplane normal to a when a is a unit vector.
     * Example: a = (0, 0, -1) gives diag(1, 1, -1).
     */
    public static double[][] makeReflection(double[] aVec, int dim) {
        double[][] result = new double[dim][dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                result[i][j] = -2.0 * aVec[i] * aVec[j];
            }
            result[i][i] += 1.0;
        }
        return result;
    }

    /** Normalized cross product of a and b (dim 3), with its sign fixed. */
    private static double[] calcCenters3(double[] a, double[] b) {
        // The two vectors form a 2×3 matrix whose three sub-determinants give the perpendicular
        // direction before normalization.
        double[][] m = new double[][] { a, b };
        DetEval de = new DetEval(3);
        double[] result = new double[3];
        for (int i = 0; i < 3; i++) {
            result[i] = de.subDet(m, i);
        }
        vecNormalizeAndFix(result);
        return result;
    }

    /** Normalized generalized cross product of a, b and c (dim 4), with its sign fixed. */
    private static double[] calcCenters4(double[] a, double[] b, double[] c) {
        // Three 4D vectors give a 3×4 matrix; its four sub-determinants give a vector, which is
        // normalized and sign-fixed.
        double[][] m = new double[][] { a, b, c };
        DetEval de = new DetEval(4);
        double[] result = new double[4];
        for (int i = 0; i < 4; i++) {
            result[i] = de.subDet(m, i);
        }
        vecNormalizeAndFix(result);
        return result;
    }

    /**
     * Generators are products of adjacent reflections: xform0 = r0·r1 and xform1 = r1·r2. With
     * vecTransform's row-vector convention, a point is reflected by r0 first and then by r1.
     */
    public static SymmInfo make3DGenerators(int p, int q) {
        double[][][] r = build3Reflections(p, q);
        double[][] r0 = r[0];
        double[][] r1 = r[1];
        double[][] r2 = r[2];

        double[] c0 = r[3][0];
        double[] c1 = r[3][1];
        double[] c2 = r[3][2];

        double[][] xform0 = matrixMult(r0, r1, 3);
        double[][] xform1 = matrixMult(r1, r2, 3);

        SymmInfo result = new SymmInfo();
        // centers[k] keeps the slot order of the reflections; builders seed from centers[0] or
        // centers[1].
        result.centers = new double[][] { c0, c1, c2 };
        result.xforms = new double[][][] { xform0, xform1 };
        result.reflections = new double[][][] { r0, r1, r2 };
        return result;
    }

    /**
     * Three rotation generators, from reflections 0–1, 1–2 and 2–3; the centers follow the
     * reflection slots.
     */
    public static SymmInfo make4DGenerators(int p, int q, int r) {
        double[][][] refl = buildReflectionsQuat(p, q, r);
        double[][] r0 = refl[0];
        double[][] r1 = refl[1];
        double[][] r2 = refl[2];
        double[][] r3 = refl[3];

        double[] c0 = refl[4][0];
        double[] c1 = refl[4][1];
        double[] c2 = refl[4][2];
        double[] c3 = refl[4][3];

        double[][] xform0 = matrixMult(r0, r1, 4);
        double[][] xform1 = matrixMult(r1, r2, 4);
        double[][] xform2 = matrixMult(r2, r3, 4);

        SymmInfo result = new SymmInfo();
        result.centers = new double[][] { c0, c1, c2, c3 };
        result.xforms = new double[][][] { xform0, xform1, xform2 };
        result.reflections = new double[][][] { r0, r1, r2, r3 };
        return result;
    }

    /**
     * Normalizes the whole array in place; a zero vector produces NaN entries.
     */
    public static void vecNormalize(double[] a) {
        double dot = vecDot(a, a);
        dot = 1.0 / Math.sqrt(dot);
        for (int i = 0; i < a.length; i++) {
            a[i] *= dot;
        }
    }

    /**
     * Builds the I - 2·n·nᵀ matrix from the normalized sub-determinant vector of v0 and v1.
     */
    public static double[][] build3Reflection(double[] v0, double[] v1) {
        double[][] m = new double[][] { v0, v1 };
        DetEval de = new DetEval(3);
        double[] cp = new double[3];
        for (int i = 0; i < 3; i++) {
            cp[i] = de.subDet(m, i);
        }

        vecNormalize(cp);
        double[][] result = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                result[i][j] = -2.0 * cp[i] * cp[j];
            }
            result[i][i] += 1.0;
        }

        return result;
    }

    /**
     * Writes a·b into c, reading only dims×dims entries; c must be a different array from a and b,
     * because rows of c are written while rows of b are still being read.
     */
    public static void matrixMult(double[][] a, double[][] b, double[][] c, int dims) {
        for (int i = 0; i < dims; i++) {
            double[] cRow = c[i];
            double[] aRow = a[i];
            for (int j = 0; j < dims; j++) {
                double sum = 0;
                for (int k = 0; k < dims; k++) {
                    sum += aRow[k] * b[k][j];
                }
                cRow[j] = sum;
            }
        }
    }

    /**
     * Multiplies left to right: m0·m1·…. No matrices gives a fresh identity, and one matrix is
     * returned as the same array. Products of two or three are freshly allocated.
     */
    public static double[][] matrixMult(int dimension, double[][]... m) {
        if (m.length == 0) {
            double[][] result = new double[dimension][dimension];
            for (int i = 0; i < dimension; i++) {
                result[i][i] = 1.0;
            }
            return result;
        }
        if (m.length == 1) {
            return m[0];
        }

        double[][] src = m[0];
        // The first two products are fresh arrays, so the two buffers swapped below never alias an
        // input matrix.
        double[][] dest = matrixMult(m[0], m[1], dimension);
        if (m.length == 2) {
            return dest;
        }

        src = dest;
        dest = matrixMult(src, m[2], dimension);
        if (m.length == 3) {
            return dest;
        }

        // dest holds the running product; src is scratch space
        for (int i = 3; i < m.length; i++) {
            // Writes the next product into the spare buffer and then swaps, so dest always holds
            // the running product; five matrices need two swaps.
            matrixMult(dest, m[i], src, dimension);

            double[][] hold = src;
            src = dest;
            dest = hold;
        }
        return dest;
    }

    public static double[][] matrixMult(double[][] a, double[][] b, int dims) {
        double[][] c = new double[dims][dims];
        matrixMult(a, b, c, dims);
        return c;
    }

    /**
     * Computes dest = src·xform, treating src as a row vector; dest must be a different array from
     * src, because it is zeroed first.
     */
    public static void vecTransform(double[][] xform, double[] src, double[] dest, int dim) {
        Arrays.fill(dest, 0);
        for (int i = 0; i < dim; i++) {
            double[] xRow = xform[i];
            double thisSrc = src[i];
            for (int j = 0; j < dim; j++) {
                // Reading the matrix row by row and adding thisSrc·row into dest is the row-vector
                // product, unlike the column form xform·src.
                dest[j] += thisSrc * xRow[j];
            }
        }
    }

    /**
     * Loops over aA's length, so aB must be at least as long as aA.
     */
    private static double vecDot(double[] aA, double[] aB) {
        double result = 0;
        for (int i = 0; i < aA.length; i++) {
            result += aA[i] * aB[i];
        }
        return result;
    }

    /**
     * Only the first targetRowCount rows are read, because PermutVec's backing array can hold
     * extra null rows; the column count comes from row 0.
     */
    private static int[][] transpose(int[][] matrix, int targetRowCount) {
        if (targetRowCount == 0) {
            throw new IllegalArgumentException("count");
        }
        int sourceColCount = matrix[0].length;
        int[][] result = new int[sourceColCount][targetRowCount];
        for (int sourceRow = 0; sourceRow < targetRowCount; sourceRow++) {
            int[] ar = matrix[sourceRow];
            for (int sourceCol = 0; sourceCol < sourceColCount; sourceCol++) {
                result[sourceCol][sourceRow] = ar[sourceCol];
            }
        }
        return result;
    }

    /**
     * Concatenates the elements and permutations of a and b; the indices of b's
     * elements are shifted past a's. The inputs are cleared.
     */
    public static ElemInfo combineElemInfo(ElemInfo a, ElemInfo b) {
        // A null argument returns the other unchanged and uncleared.
        if (b == null) {
            return a;
        }
        if (a == null) {
            return b;
        }

        // b's elements and permutation targets are shifted by a's element count. For example, with
        // 12 elements in a, b's element 3 becomes 15, and a permutation entry 7 in b becomes 19.
        int numAELems = a.elems.length;
        int numBElems = b.elems.length;
        int[][] comboElems = new int[numAELems + numBElems][];
        int xformCount = a.permut.length;
        // Both inputs must have the same number of generators, or the combined table would be
        // ragged; a mismatch throws.
        if (xformCount != b.permut.length) {
            throw new RuntimeException("programming error");
        }
        int[][] comboPermut = new int[xformCount][numAELems + numBElems];

        System.arraycopy(a.elems, 0, comboElems, 0, numAELems);
        System.arraycopy(b.elems, 0, comboElems, numAELems, numBElems);

        for (int i = 0; i < xformCount; i++) {
            int[] comboPermutLine = comboPermut[i];
            System.arraycopy(a.permut[i], 0, comboPermutLine, 0, numAELems);
            System.arraycopy(b.permut[i], 0, comboPermutLine, numAELems, numBElems);
            // Only the entries copied from b are shifted; a's entries already index the front of
            // the combined list.
            for (int k = comboPermutLine.length - 1; k >= numAELems; k--) {
                comboPermutLine[k] += numAELems;
            }
        }

        // Null out all the variables
        a.elems = null;
        // The inputs are unusable after this call; callers must use only the returned ElemInfo.
        a.permut = null;
        b.elems = null;
        b.permut = null;

        ElemInfo result = new ElemInfo();
        result.elems = comboElems;
        result.permut = comboPermut;
        return result;
    }

    // dbg
    public static void printZValues(double[][] l, double[] v) {
        // Projects every point onto v, sorts the projections and prints each group of near-equal
        // values with its size and the first vertex at that value.
        System.out.println("\nprintZValues:");
        double vecDot, lastVecDot;
        // Double.MIN_VALUE marks that no group has started yet, so the first value does not print
        // an empty group.
        lastVecDot = Double.MIN_VALUE;
        double[] vAr = new double[l.length];
        for (int i = 0; i < l.length; i++) {
            vAr[i] = vecDot(v, l[i]);
        }
        Arrays.sort(vAr);
        int equalCount = 0;
        for (int i = 0; i < l.length; i++) {
            vecDot = vAr[i];
            // Grouping compares each value with the previous one, not the group's first, so 0,
            // 0.5e-8 and 1e-8 form a single group.
            if (Math.abs(vecDot - lastVecDot) > ERROR_MARGIN) {
                if (lastVecDot != Double.MIN_VALUE) {
                    System.out.println(
                            (float) lastVecDot + ": " + equalCount + " (vert " + getVertForZValue(l, v, lastVecDot) + ')');
                }
                equalCount = 0;
            }
            equalCount += 1;
            lastVecDot = vecDot;
        }
        System.out.println((float) lastVecDot + ": " + equalCount + " (vert " + getVertForZValue(l, v, lastVecDot) + ')');
    }

    /**
     * Returns the lowest index whose projection is within ERROR_MARGIN of zValue, or -1 if none.
     */
    private static int getVertForZValue(double[][] vl, double[] v, double zValue) {
        for (int i = 0; i < vl.length; i++) {
            if (Math.abs(vecDot(v, vl[i]) - zValue) < ERROR_MARGIN) {
                return i;
            }
        }
        return -1;
    }

    // Prints Mathematica commands that plot the vertices of l lying in the plane
    // perpendicular to v through vertex r.
    // dbg
    public static void print2DCoords(double[][] l, double[] v, int r) {
        // Prints Mathematica Point and Text lists for the vertices at the same height along
        // basisVecs[2] as vertex r, followed by a Show command.
        System.out.println("\n(* Using radius of vertex " + r + " *)");

        double[][] basisVecs = new double[3][3];
        // basisVecs[2] is used as the height axis, and basisVecs[0] and basisVecs[1] as the
        // in-plane coordinates.
        PolygonSimplifier.makeBasis(v, basisVecs);

        double vecDot_r = vecDot(basisVecs[2], l[r]);
        double pctFactor = 1.1;

        double praxMax = 0.0;
        // Find the largest in-plane coordinate
        for (int i = 0; i < l.length; i++) {
            double[] vert = l[i];

            double vecDot_i = vecDot(basisVecs[2], vert);
            // Vertex r always passes its own test, so at least one point is printed when r is a
            // valid index.
            if (Math.abs(vecDot_i - vecDot_r) < ERROR_MARGIN) {
                double vecDot_i0 = vecDot(basisVecs[0], vert);
                double vecDot_i1 = vecDot(basisVecs[1], vert);
                praxMax = Math.max(praxMax, Math.abs(vecDot_i0));
                praxMax = Math.max(praxMax, Math.abs(vecDot_i1));
            }
        }

        // Rounds 1.1 × the largest coordinate up to hundredths. Example: 0.8507 → 0.93577 → 0.94,
        // and rangeVal becomes 0.9776.
        double rangeMax = Math.ceil(praxMax * pctFactor * 100.0) / 100.0;
        double rangeVal = rangeMax * 1.04;

        // Print out the points
        System.out.println("pts = {");
        StringBuilder ptsToPrint = null;
        for (int i = 0; i < l.length; i++) {
            double[] vert = l[i];

            double vecDot_i = vecDot(basisVecs[2], vert);
            if (Math.abs(vecDot_i - vecDot_r) < ERROR_MARGIN) {
                double vecDot_i0 = vecDot(basisVecs[0], vert);
                double vecDot_i1 = vecDot(basisVecs[1], vert);

                // Each entry is printed only once the next one is found, with a trailing comma;
                // the last is closed with "};" after the loop.
                if (ptsToPrint != null) {
                    ptsToPrint.append(',');
                    System.out.println(ptsToPrint);
                }
                ptsToPrint = new StringBuilder();
                ptsToPrint.append("Point[{");

                ptsToPrint.append(doubleToFloat(vecDot_i0));
                ptsToPrint.append(", ");
                ptsToPrint.append(doubleToFloat(vecDot_i1));
                ptsToPrint.append("}]");
            }
        }
        if (ptsToPrint != null) {
            ptsToPrint.append("};");
            System.out.println(ptsToPrint);
        }

        ptsToPrint = null;
        System.out.println("txtFac = " + (float) pctFactor + ";");
        System.out.println("txt = {");
        for (int i = 0; i < l.length; i++) {
            double[] vert = l[i];

            double vecDot_i = vecDot(basisVecs[2], vert);
            if (Math.abs(vecDot_i - vecDot_r) < ERROR_MARGIN) {
                double vecDot_i0 = vecDot(basisVecs[0], vert);
                double vecDot_i1 = vecDot(basisVecs[1], vert);

                if (ptsToPrint != null) {
                    ptsToPrint.append(',');
                    System.out.println(ptsToPrint);
                }
                ptsToPrint = new StringBuilder();
                ptsToPrint.append("Text[\"");
                ptsToPrint.append(i);
                ptsToPrint.append("\", {");

                ptsToPrint.append(doubleToFloat(vecDot_i0));
                ptsToPrint.append(", ");
                ptsToPrint.append(doubleToFloat(vecDot_i1));

                ptsToPrint.append("}*txtFac]");
            }
        }
        if (ptsToPrint != null) {
            ptsToPrint.append("};");
            System.out.println(ptsToPrint);
        }

        // The plot range is symmetric, ±rangeVal on both axes, with aspect ratio 1.
        ptsToPrint = new StringBuilder();
        ptsToPrint.append("Show[Graphics[{txt, PointSize[0.02], pts}], Axes->True, AspectRatio->1, PlotRange -> {{");
        ptsToPrint.append(doubleToFloat(-rangeVal));
        ptsToPrint.append(',');
        ptsToPrint.append(doubleToFloat(rangeVal));
        ptsToPrint.append("}, {");
        ptsToPrint.append(doubleToFloat(-rangeVal));
        ptsToPrint.append(',');
        ptsToPrint.append(doubleToFloat(rangeVal));
        ptsToPrint.append("}}];");
        System.out.println(ptsToPrint);
    }

    // dbg
    public static void printEdgesForVertPairs(int[][] edges, int[][] pairs) {
        // For each vertex pair, finds the first edge with the same two endpoints and prints it, or
        // '?' if none; then it prints all indices, with -1 for misses, as a brace list.
        System.out.println("\nprintEdgesForVertPairs:");
        int edgeCount = edges.length;
        int[] temp = new int[2];
        int[] result = new int[pairs.length];
        for (int i = 0, count = result.length; i < count; i++) {
            int[] pair = pairs[i];
            temp[0] = pair[0];
            temp[1] = pair[1];
            // Sorts a copy of the pair, so the printed pair keeps the caller's order.
            Arrays.sort(temp);
            int j;
            for (j = 0; j < edgeCount; j++) {
                int[] edge = edges[j];
                // compare both orders, so edge sorting doesn't matter
                if (edge[0] == temp[0] && edge[1] == temp[1] || edge[1] == temp[0] && edge[0] == temp[1]) {
                    break;
                }
            }
            result[i] = j < edgeCount ? j : -1;
            StringBuilder s = new StringBuilder();
            s.append('(');
            s.append(pair[0]);
            s.append(',');
            s.append(pair[1]);
            s.append("): ");
            if (j < edgeCount) {
                s.append(j);
            } else {
                s.append('?');
            }
            System.out.println(s);
        }
        StringBuilder r = new StringBuilder();
        r.append("{ ");
        for (int i = 0, count = result.length; i < count; i++) {
            if (i > 0) {
                r.append(',');
            }
            r.append(result[i]);
        }
        r.append(" }");
        System.out.println(r);
    }

    // dbg
    public static void printZValueOfFace(int[] face, int[][] edges, double[][] verts) {
        // Collects the face's distinct vertices from its edges by linear search, then checks they
        // lie on one plane through the first one.
        int rawResultCount = 0;
        int[] rawResult = new int[face.length * 2];
        for (int i = face.length - 1; i >= 0; i--) {
            int[] edge = edges[face[i]];
            for (int j = edge.length - 1; j >= 0; j--) {
                int vx = edge[j];
                int k = rawResultCount - 1;
                for ( ; k >= 0 && rawResult[k] != vx; k--) {
                }
                if (k < 0) { // couldn't find it
                    rawResult[rawResultCount] = vx;
                    rawResultCount += 1;
                }
            }
        }
        int[] result = new int[rawResultCount];
        System.arraycopy(rawResult, 0, result, 0, rawResultCount);
        double[] normal = new double[3];
        // Throws if PolyUtils cannot produce a normal for these vertices.
        if (!PolyUtils.getFaceNormal3(verts, result, null, normal)) {
            throw new RuntimeException("couldn't compute normal");
        }
        // The printed z-value is the first vertex's projection onto the normal; any other vertex
        // more than ERROR_MARGIN away from it throws.
        double zValue = vecDot(normal, verts[result[0]]);
        System.out.println("face z-value is " + (float) zValue);
        for (int i = 1; i < rawResultCount; i++) {
            if (Math.abs(zValue - vecDot(normal, verts[result[i]])) > ERROR_MARGIN) {
                throw new RuntimeException("verts are not co-planar");
            }
        }
    }

    // Converts to float, printing values near zero as zero.
    private static float doubleToFloat(double value) {
        if (Math.abs(value) < ERROR_MARGIN) {
            return 0.0F;
        }
        return (float) value;
    }

    /**
     * One line per element: its index, then ',' or ": ", then comma-separated members. Example:
     * element 3 = {4, 7, 9} prints "3: 4,7,9", or "3,4,7,9" with bComma.
     */
    public static void printElems(int[][] polytope, PrintStream ps, boolean bComma) {
        for (int ex = 0, exCount = polytope.length; ex < exCount; ex++) {
            int[] elem = polytope[ex];
            StringBuilder result = new StringBuilder();
            result.append(ex);
            if (bComma) {
                result.append(',');
            } else {
                result.append(": ");
            }
            for (int vx = 0, vxCount = elem.length; vx < vxCount; vx++) {
                if (vx > 0) {
                    result.append(',');
                }
                result.append(elem[vx]);
            }
            ps.println(result);
        }
    }

    /**
     * Normalize the vector and flip its sign if its first component is negative.
     */
    private static void vecNormalizeAndFix(double[] v) {
        double dot = vecDot(v, v);
        dot = 1.0 / Math.sqrt(dot);
        // Flipping on a negative first component gives one canonical sign, whichever order the
        // sub-determinant vectors came from; a zero first component is left unflipped.
        if (v[0] < 0) {
            dot = -dot;
        }
        for (int i = 0; i < v.length; i++) {
            v[i] *= dot;
        }
    }

    /**
     * Cheap count checks first: dimension, vertex count and element counts at levels 1 through dim
     * - 1. Then it aligns one polytope's vertices onto the other's and compares the two
     * standardized forms.
     */
    public static boolean regularPolytopesEqual(FullPolytope p0, FullPolytope p1) {

        int dim = p0.dim;
        if (p1.dim != p0.dim) {
            return false;
        }
        if (p0.verts.length != p1.verts.length) {
            return false;
        }
        for (int i = 1; i < dim; i++) {
            if (p0.elems[i].length != p1.elems[i].length) {
                return false;
            }
        }

        // Align the vertices of copies of the two polytopes.
        p0 = PolyUtils.copyPolytope(p0, false);
        p1 = PolyUtils.copyPolytope(p1, false);

        // An alignment failure means no matching transform was found, and the method returns
        // false.
        double[][] xform = null;
        try {
            xform = VertexAligner.alignVerts(p0.verts, 0, p1.verts, 0, 4);
        } catch (VertexAligner.AlignVertsException ave) {
            return false;
        }

        // Only the rebound p0 is moved into p1's frame, so both are compared in the same
        // coordinates.
        polyTransform(p0, xform);

        // Both are standardized, so the element order does not affect the comparison.
        PolyUtils.standardizePolytope(p0, true);
        PolyUtils.standardizePolytope(p1, true);

        // A negative result from polytopesEqual is taken to mean equal.
        return PolyUtils.polytopesEqual(p0, p1, true) < 0;
    }

    /**
     * Applies xform to every vertex of p in place.
     */
    public static void polyTransform(FullPolytope p, double[][] xform) {
        // Uses p.dim as the vector length; each vertex is transformed into a scratch array and
        // copied back, because vecTransform needs separate source and destination arrays.
        double[][] verts = p.verts;
        int vertCount = verts.length;
        int dim = p.dim;
        double[] newVert = new double[dim];
        for (int i = 0; i < vertCount; i++) {
            double[] vec = verts[i];

            vecTransform(xform, vec, newVert, dim);
            System.arraycopy(newVert, 0, vec, 0, newVert.length);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Static struct classes to use as return values
    //
    ///////////////////////////////////////////////////////////////////////////

    public static class SymmInfo {
        /**
         * Rotation generators, fed as matrices to makeVertTransforms.
         */
        public double[][][] xforms;
        /**
         * Unit seed points, one per reflection slot; the builders start the vertex orbit from one
         * of them.
         */
        public double[][] centers;
        /**
         * The reflection matrices whose adjacent products make up xforms.
         */
        public double[][][] reflections;
    }

    public static class VertInfo {
        /**
         * Vertex coordinates in discovery order, with the seed first.
         */
        public double[][] verts;
        /**
         * Indexed [generator][vertex]; each entry gives the image vertex's index.
         */
        public int[][] permut;
    }

    public static class ElemInfo {
        /**
         * Each element is a list of indices into the level below, sorted unless it was built with
         * the sort flag set.
         */
        public int[][] elems;
        /**
         * Indexed [generator][element], in the same shape as VertInfo.permut, so it can seed the
         * next level up.
         */
        public int[][] permut;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Reflection vectors for the symmetry groups.
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final double sq2 = Math.sqrt(2);
    private static final double G = 0.5 * (1.0 + Math.sqrt(5));
    /**
     * Each row is one mirror normal; build3Reflections places row i in reflection slot i, or slot
     * 2 - i when the order is reversed.
     */
    private static final double[][] reflectorsTet = {
            { -1.0 / sq2, 0.0, 1.0 / sq2 },
            { 0.0, -1.0 / sq2, 1.0 / sq2 },
            { 1.0 / sq2, 0.0, 1.0 / sq2 }
    };

    /**
     * Used for (3,4) as given and for (4,3) with the rows in reversed slots.
     */
    private static final double[][] reflectorsCube = {
            { 1.0 / sq2, -1.0 / sq2, 0.0 },
            { 1.0 / sq2, 0.0, -1.0 / sq2 },
            { 0.0, 0.0, -1.0 }
    };

    /**
     * Used for (3,5) as given and for (5,3) with the rows in reversed slots.
     */
    private static final double[][] reflectorsIcos = {
            { -G / 2, .5, .5 / G },
            { -0.5, -0.5 / G, G / 2 },
            { -0.5 / G, -G / 2, 0.5 }
    };

    /**
     * The four mirror normals for the 333 case of buildReflectionsQuat.
     */
    private static final double[][] quatReflectors5 = {
            { G / 2, 0.0, -.5 / G, .5 },
            { .5 / G, -.5, -G / 2, 0.0 },
            { .5 / G, -G / 2, 0.0, -.5 },
            { 0.0, -G / 2, .5, .5 / G }
    };

    /**
     * Shared by the 334 case and the reversed 433 case.
     */
    private static final double[][] quatReflectors16 = {
            { 1.0 / sq2, 0.0, -1.0 / sq2, 0.0 },
            { 0.0, 1.0 / sq2, -1.0 / sq2, 0.0 },
            { 0.0, 1.0 / sq2, 0.0, -1.0 / sq2 },
            { 0.0, 0.0, 0.0, -1.0 }
    };

    /**
     * Used only for the 343 case.
     */
    private static final double[][] quatReflectors24 = {
            { 0.5, -0.5, -0.5, 0.5 },
            { 0.0, 0.0, 0.0, 1.0 },
            { 0.0, 1.0 / sq2, 0.0, 1.0 / sq2 },
            { 0.0, 1.0 / sq2, -1.0 / sq2, 0.0 }
    };

    /**
     * Shared by the 335 case and the reversed 533 case.
     */
    private static final double[][] quatReflectors600 = {
            { .5 / G, -G / 2, 0.0, -.5 },
            { 0.0, -G / 2, .5, .5 / G },
            { 0.0, -.5, -.5 / G, G / 2 },
            { 0.0, -.5 / G, -G / 2, .5 }
    };
}
