/*
 * Turns a chosen 4D polytope into 3D polygons for display. makePoly rebuilds the cached structure
 * through makeNewObj only when the object, rectangular-product formula, vertex display or strut
 * mode changes. On every call it then rotates the cached 4D vertices by rot4 and projects them to
 * 3D with the perspective factor 1/(1 − projParm·w). Edges come out either as n-sided cylinders
 * between projected vertices or as convex hulls of projected strut points, which run from each
 * primal vertex toward the vertices of the matching dual face. The fields written by makeNewObj
 * (polySplit, dualSplit, dualFaceVerts, edgeProjPoints and the unique vertex, edge and color
 * arrays) are read by every later step, so a rebuild must precede any projection. The static
 * getOrientations builds sets of 4×4 orientation matrices without touching instance state.
 */
import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyDual;
import com.rennoren.fullpolytope.PolyRectProduct;
import com.rennoren.fullpolytope.PolyUtils;
import com.rennoren.polytopefactory.PolytopeFactory;
import com.rennoren.polytopefactory.PolytopeJoiner;
import com.rennoren.polytopefactory.RegularPolytopeID;

import java.text.DecimalFormat;
import java.util.Arrays;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

public class PolyBuilder {
	/**
	 * Each cylinder therefore has 2·13 = 26 ring vertices and 13 side quads, plus 2 caps when
	 * vertex spheres are hidden. Several loops declare a local n that shadows this field.
	 */
	private static final int n = 13; // number of sides of each edge cylinder
	/**
	 * The sin and cos tables hold the angles i·2π/13 for i = 0..12. They are static but filled by
	 * the constructor, so they stay all zero until the first PolyBuilder is created.
	 */
	private static final double[] sin = new double[n];
	private static final double[] cos = new double[n];

	private PolyRectProduct rectProd; // object that handles the heavy lifting
										// for computing rectangular products
	private RectParser rectParser;
	private PolyDual polyDual; // object that handles the heavy lifting for
								// computing dual solids

	private IPolyThread polyThread;
	/**
	 * Reusable Point3d buffer for QuickHull3D. It only grows, and each hull uses just a prefix of
	 * it.
	 */
	private Point3d[] pointPool;
	/**
	 * Together with the null rectFormula, this forces the first makePoly to rebuild, since a
	 * non-null config.rectFormula never equals null.
	 */
	private int curObj = -1;
	private String rectFormula;
	/**
	 * Entry i of dualSplit is the dual of polySplit[i], except for OBJ_2HYPERCUBE, where
	 * makeNewObj swaps the two arrays wholesale.
	 */
	private FullPolytope[] polySplit;
	private FullPolytope[] dualSplit;
	private boolean bShowingVerts;
	private boolean b4dStruts;
	/**
	 * dualFaceVerts[c][f] holds the sorted distinct vertex indices of face f of dualSplit[c].
	 * Elsewhere it is indexed by primal edge number, so face f of the dual is paired with edge f
	 * of the primal.
	 */
	private int[][][] dualFaceVerts;
	/**
	 * edgeProjPoints[c][e] holds the projected 3D strut points of edge e of component c. It is
	 * allocated only in strut mode.
	 */
	private double[][][][] edgeProjPoints;
	/**
	 * The user's edge thickness is divided by this value, turning it into a fraction of the
	 * primal-to-dual vertex distance.
	 */
	private double maxDualFaceRadius;
	private double maxDualCellRadius;
	/**
	 * These four fields are filled by calcVertInfo and calcUniqueEdges from the PolytopeJoiner
	 * map. They are rebuilt only when vertices are shown or cylinders are drawn.
	 */
	private double[][] uniquePolyVerts;
	private int[][][] uniquePolyEdges;
	private int[] polyVertColorIndices;
	private int polyVertColorCount;

	/**
	 * Pairs each 4×4 matrix in orient with a label at the same index in desc.
	 */
	public static class OrientInfo {
		public double[][][] orient;
		public String[] desc;

		public void dump() {
			// The positive pattern starts with a space, so positive and negative numbers line up
			// in columns.
			DecimalFormat fmt = new DecimalFormat(" 0.00000;-0.00000");
			for (int i = 0, n = orient.length; i < n; i++) {
				double[][] mx = orient[i];
				System.out.println("\norient[" + i + "] (" + desc[i] + "):");
				for (int j = 0; j < 4; j++) {
					double[] mxRow = mx[j];
					System.out.print("  ");
					for (int k = 0; k < 4; k++) {
						if (k > 0)
							System.out.print(", ");
						System.out.print(fmt.format(mxRow[k]));
					}
					System.out.println();
				}
			}
		}
	}

	/**
	 * Used by rotateVecAndMx to skip coordinate pairs whose combined length is effectively zero.
	 */
	private static final double ERROR_MARGIN = 1e-8;

	/**
	 * Twelve orderings of the digits 1–4, each digit used once. makeRectOrient turns each one into
	 * a row-permutation matrix.
	 */
	private static String[] evenPermutations = { "1234", "1342", "1423",
			"2143", "2314", "2431", "3124", "3241", "3412", "4132", "4213",
			"4321", };

	public PolyBuilder(IPolyThread polyThread) {
		this.polyThread = polyThread;

		rectProd = new PolyRectProduct();
		rectParser = new RectParser();
		polyDual = new PolyDual();

		// For example, i = 1 gives an angle of 2π/13 ≈ 0.4833 radians.
		double da = 2 * Math.PI / n;
		for (int i = 0; i < n; i++) {
			sin[i] = Math.sin(i * da);
			cos[i] = Math.cos(i * da);
		}
	}

	/**
	 * Rebuilds the cached structure only when the object, formula, vertex display or strut mode
	 * changes. Thickness, projParm, bCompensate and rot4 are reapplied on every call. Edge colors
	 * take indices from 0 upward, one per component, and vertex colors are appended after them.
	 */
	public void makePoly(PolyConfig config, Rot4Config rot4Config,
			MyPolyhedron polyhedron) {
		if (config.obj != curObj || !config.rectFormula.equals(rectFormula)
				|| config.bShowVerts != bShowingVerts
				|| config.b4dStruts != b4dStruts) {
			makeNewObj(config.obj, config.rectFormula, config.bShowVerts,
					config.b4dStruts);
			curObj = config.obj;
			rectFormula = config.rectFormula;
			bShowingVerts = config.bShowVerts;
			b4dStruts = config.b4dStruts;
		}

		// The radius comes from 4D norms alone, so it is the same for every rot4 and can be
		// computed before projecting. For example, a thickness of 0.1 and a maxDualFaceRadius of
		// 0.5 give a strut fraction of 0.2.
		polyhedron.radius = getProjRadius(polySplit, dualSplit, dualFaceVerts,
				config.bCompensate, config.projParm, config.edgeThickness
						/ maxDualFaceRadius);

		// edgeProjPoints exists only after a rebuild in strut mode, which is why this call is
		// guarded by the same flag.
		if (b4dStruts)
			projectEdgePoints(polySplit, dualSplit, dualFaceVerts,
					edgeProjPoints, config.bCompensate, rot4Config.rot4,
					config.projParm, config.edgeThickness / maxDualFaceRadius);

		// The edge builders append to this list and number colors from colorCount, so both must
		// start empty on each call.
		polyhedron.edgePolys = null;
		polyhedron.colorCount = 0;

		if (!bShowingVerts && b4dStruts) {
			polyhedron.verts = null;
			polyhedron.vertSizes = null;
		} else {
			// In cylinder mode this runs even when vertices are hidden, because makeEdgeCylinders
			// reads the projected positions and sizes as cylinder end centers and radii.
			// maxDualCellRadius is fixed at 1.0 by makeNewObj, so the base size is 1.01 ×
			// edgeThickness.
			projectVerts(uniquePolyVerts, config.bCompensate, rot4Config.rot4,
					config.projParm, 1.01 * config.edgeThickness
							/ maxDualCellRadius, polyhedron);
		}

		if (b4dStruts)
			makeEdgeHulls(polyhedron);
		else
			makeEdgeCylinders(polyhedron);

		if (bShowingVerts) {
			// Vertex colors are shifted past the edge colors. For example, with 3 edge colors,
			// vertex color indices 0 and 1 become 3 and 4, and colorCount becomes 3 + 2 = 5.
			polyhedron.vertColorIndices = new int[polyVertColorIndices.length];
			for (int i = polyVertColorIndices.length - 1; i >= 0; i--)
				polyhedron.vertColorIndices[i] = polyVertColorIndices[i]
						+ polyhedron.colorCount;
			polyhedron.colorCount += polyVertColorCount;
		} else {
			polyhedron.vertColorIndices = null;
		}

		// A hull failure has already put its message in desc.
		if (polyhedron.desc == null)
			polyhedron.desc = config.objectToString();

		polyhedron.b4dStruts = config.b4dStruts;
	}

	/**
	 * Reuses the polyhedron's arrays when their length already matches. For each vertex it
	 * rotates, applies the perspective divide and sets a sphere size, then records the largest
	 * size and the radius bound.
	 */
	private static void projectVerts(double[][] verts, boolean bCompensate,
			double[][] rot4, double projParm, double baseSize,
			MyPolyhedron polyhedron) {
		double[] mult4 = new double[4];

		double[][] polyVerts = polyhedron.verts;
		double[] polyVertSizes = polyhedron.vertSizes;
		int vertCount = verts.length;

		if (polyVerts == null || polyVerts.length != vertCount) {
			polyVerts = new double[vertCount][3];
			polyVertSizes = new double[vertCount];
			polyhedron.verts = polyVerts;
			polyhedron.vertSizes = polyVertSizes;
		}

		double maxVertSize = 0;

		for (int i = 0; i < vertCount; i++) {
			double[] vert = verts[i];

			vecRot4(rot4, vert, mult4);

			// This divisor stays finite and positive only while projParm × w < 1. For example,
			// projParm 0.5 and w 0.6 give div = 1/0.7 ≈ 1.4286.
			double div = 1.0 / (1 - projParm * mult4[3]);

			double[] polyVert = polyVerts[i];

			// three reals in vertex (x/y/z)
			for (int r = 0; r < 3; ++r)
				polyVert[r] = div * mult4[r];

			double size = baseSize;
			// With compensation on, every vertex gets the same size regardless of its depth in w.
			if (!bCompensate)
				size *= div; // uncompensated sizes grow with the projection

			polyVertSizes[i] = size;

			if (size > maxVertSize) {
				maxVertSize = size;
			}
		}

		polyhedron.maxVertSize = maxVertSize;
		// A point at distance 1 from the 4D origin projects at most this far, which happens at w =
		// projParm. For example, projParm 0.6 gives 1/√0.64 = 1.25.
		polyhedron.vertRadius = Math.sqrt(1 / (1 - projParm * projParm));
	}

	/**
	 * Builds the chosen polytope or product and splits compounds into components. It then pairs
	 * each component with its dual, normalizes the scales and precomputes the face, strut and
	 * joined-vertex data used by the per-call steps.
	 */
	private void makeNewObj(int obj, String rectFormula, boolean bShowVerts,
			boolean b4dStruts) {
		FullPolytope poly4d = null;
		boolean bDual4 = false;
		FullPolytope[] rectPoly = null;

		// OBJ_2HYPERCUBE and OBJ_2CROSS build the same compound; OBJ_2HYPERCUBE then swaps primal
		// and dual below.
		switch (obj) {
		case PolyConfig.OBJ_HYPERCUBE: // 8-cell
		{
			poly4d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY4_433);
			break;
		}
		case PolyConfig.OBJ_2HYPERCUBE: {
			poly4d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY4_C2P334V433);
			bDual4 = true;
			break;
		}
		case PolyConfig.OBJ_3HYPERCUBE: {
			poly4d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY4_C3P433V343);
			break;
		}
		case PolyConfig.OBJ_CROSSPOLY: // 16-cell
		{
			poly4d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY4_334);
			break;
		}
		case PolyConfig.OBJ_2CROSS: {
			poly4d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY4_C2P334V433);
			break;
		}
		case PolyConfig.OBJ_3CROSS: {
			poly4d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY4_C3P334V343);
			break;
		}
		case PolyConfig.OBJ_24CELL: // 24-cell
		{
			poly4d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY4_343);
			break;
		}
		case PolyConfig.OBJ_SIMPLEX: // 5-cell
		{
			poly4d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY4_333);
			break;
		}
		case PolyConfig.OBJ_RECTPROD: // rectangular products
		{
			rectPoly = makeRectProd(rectFormula);
			break;
		}
		case PolyConfig.OBJ_120_CELL: // 120-cell
		{
			poly4d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY4_533);
			break;
		}
		case PolyConfig.OBJ_600_CELL: { // 600-cell
			poly4d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY4_335);
			break;
		}
		default:
			// Any obj outside the OBJ_* ids throws before any cached field is changed.
			throw new RuntimeException("bad obj: " + obj);
		}

		if (rectPoly == null) {
			// elems[4] lists the top-level pieces, so a count above 1 means a compound. Each piece
			// is split off so it gets its own dual and its own edge color.
			int nComponents = poly4d.elems[4].length;
			if (nComponents > 1) {
				polySplit = PolyUtils.splitCompoundPolytope(poly4d);
				if (polySplit.length != nComponents)
					throw new RuntimeException("programming error");
				dualSplit = new FullPolytope[nComponents];
				for (int i = 0; i < nComponents; i++)
					dualSplit[i] = polyDual.computeDual(polySplit[i], 1.0);
			} else {
				polySplit = new FullPolytope[] { poly4d };
				dualSplit = new FullPolytope[] { polyDual.computeDual(poly4d,
						1.0) };
			}
		} else {
			polySplit = rectPoly;
			dualSplit = new FullPolytope[polySplit.length];
			for (int i = 0, n = dualSplit.length; i < n; i++)
				dualSplit[i] = polyDual.computeDual(polySplit[i], 1.0);
		}

		if (bDual4) {
			FullPolytope[] tmp = dualSplit;
			dualSplit = polySplit;
			polySplit = tmp;
		}

		// Primal vertices are scaled so the farthest one lies at radius 1.
		rescaleVertices(polySplit);

		// Each dual is scaled so its farthest cell center, taken as the average of the cell's
		// vertices, lies at radius 1, matching the primal vertex radius. That is why
		// maxDualCellRadius is simply 1.0.
		maxDualCellRadius = 1.0;
		double dualScale = 1 / findMaxCellRadius(dualSplit);
		for (int i = dualSplit.length - 1; i >= 0; i--)
			dualSplit[i].rescaleVertices(dualScale);

		// findFaceVerts reads only indices, but edgeProjPoints is sized from its result, so the
		// two must stay in this order.
		dualFaceVerts = findFaceVerts(dualSplit);
		if (b4dStruts)
			edgeProjPoints = allocEdgeProjPoints(polySplit, dualFaceVerts);

		// This must come after the dual rescale above, since it measures distances in the scaled
		// dual.
		maxDualFaceRadius = getMaxFaceRadius(dualSplit);

		// The joined vertex map is needed only for vertex spheres or cylinders. Hull mode reads
		// the edge points instead.
		if (bShowVerts || !b4dStruts) {
			PolytopeJoiner.JoinerVertexMap joinerMap = PolytopeJoiner
					.joinVertices(polySplit);
			calcVertInfo(joinerMap);
			if (!b4dStruts)
				calcUniqueEdges(joinerMap);
		}
	}

	private FullPolytope[] makeRectProd(String rectFormula) {
		// 2x2 formulas are parsed directly, and a 3x1 formula names a 3D solid times an edge. Any
		// other type yields no components.
		switch (RectParser.getFormulaType(rectFormula)) {
		case RectParser.FORMULATYPE_2X2: {
			return rectParser.buildPolytope(rectFormula);
		}
		case RectParser.FORMULATYPE_3X1: {
			return makeRectProd3x1(rectFormula);
		}
		default: {
			return new FullPolytope[0];
		}
		}
	}

	/**
	 * An unknown formula yields no components. Otherwise the named 3D solid is built, some of them
	 * as duals of other solids, each of its pieces is multiplied by an edge, and one product is
	 * returned per piece.
	 */
	private FullPolytope[] makeRectProd3x1(String rectFormula) {
		RectParser.Def3x1 def3x1 = RectParser.lookup3x1(rectFormula);
		if (def3x1 == null)
			return new FullPolytope[0];

		FullPolytope poly3d = null;

		switch (def3x1.getEnum()) {
		case E3X1_TET: {
			poly3d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_33);
			break;
		}
		case E3X1_OCT: {
			poly3d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_34);
			break;
		}
		case E3X1_ICOS: {
			poly3d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_35);
			break;
		}
		case E3X1_CUBE: {
			poly3d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_43);
			break;
		}
		case E3X1_DODEC: {
			poly3d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_53);
			break;
		}
		case E3X1_C5TET: {
			poly3d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY3_C5P33V53R1);
			break;
		}
		case E3X1_C5CUBE: {
			poly3d = PolytopeFactory
					.makePolytope(RegularPolytopeID.POLY3_C5P43V53);
			break;
		}
		case E3X1_GI: {
			poly3d = PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_352);
			break;
		}
		case E3X1_GDD: {
			poly3d = PolytopeFactory.makeGreatDodecaDodecahedron();
			break;
		}
		case E3X1_GID: {
			poly3d = PolytopeFactory.makeGreatIcosiDodecahedron();
			break;
		}
		case E3X1_GSD: {
			poly3d = polyDual.computeDual(
					PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_352),
					1.0);
			break;
		}
		case E3X1_SSD: {
			poly3d = polyDual.computeDual(
					PolytopeFactory.makePolytope(RegularPolytopeID.POLY3_552),
					1.0);
			break;
		}
		case E3X1_SST: {
			poly3d = polyDual.computeDual(
					PolytopeFactory.makeGreatDodecaDodecahedron(), 1.0);
			break;
		}
		case E3X1_GST: {
			poly3d = polyDual.computeDual(
					PolytopeFactory.makeGreatIcosiDodecahedron(), 1.0);
			break;
		}
		case E3X1_GTI: {
			poly3d = polyDual.computeDual(
					PolytopeFactory.makeGreatTriambicIcosiDodecahedron(), 1.0);
			break;
		}
		default:
			throw new RuntimeException("programming error");
		}

		FullPolytope[] rectProdArray = null;

		// elems[3] lists the 3D pieces, so a count above 1 means a compound solid.
		int n = poly3d.elems[3].length;
		if (n > 1) // a compound polyhedron
		{
			FullPolytope[] polyset = PolyUtils.splitCompoundPolytope(poly3d);
			if (polyset.length != n)
				throw new RuntimeException("programming error");
			rectProdArray = new FullPolytope[n];
			for (int i = 0; i < n; i++) {
				rectProdArray[i] = rectProd.rectProduct(polyset[i],
						PolytopeFactory.makeEdge());
			}
		} else {
			rectProdArray = new FullPolytope[1];
			rectProdArray[0] = rectProd.rectProduct(poly3d,
					PolytopeFactory.makeEdge());
		}

		return rectProdArray;
	}

	// --------------------------------------------------------------------------------------
	// calcVertInfo
	// Given a JoinerVertexMap, deduce all the unique vertices for compound
	// solids and their color indexing.
	// Vertices are colored by which combination of component solids shares
	// them.
	private void calcVertInfo(PolytopeJoiner.JoinerVertexMap joinerMap) {
		// invMap[v] lists, for joined vertex v, the (component, ...) pairs that share it. jvMap[0]
		// is the component index, which becomes one bit of the mask, so component indices must
		// stay below 32.
		int[][][] jmapInv = joinerMap.invMap;

		int masksUsed = 0;
		int[] masksAlloc = new int[4];

		for (int iJV = 0, nJV = jmapInv.length; iJV < nJV; iJV++) {
			int[][] jvMaps = jmapInv[iJV];

			int comboMask = 0;
			for (int jvMap[] : jvMaps)
				comboMask |= 1 << jvMap[0];

			// each bit of comboMask marks a component solid that shares this
			// vertex; the distinct masks are kept sorted, so a mask's position
			// in masksAlloc is its color index
			int ind = binarySearch0(masksAlloc, 0, masksUsed, comboMask);
			if (ind < 0) // new combination of solids
			{
				// The capacity starts at 4 and doubles when full.
				if (masksUsed == masksAlloc.length) {
					int[] tmp = new int[masksUsed * 2];
					System.arraycopy(masksAlloc, 0, tmp, 0, masksUsed);
					masksAlloc = tmp;
				}

				masksAlloc[masksUsed] = comboMask;
				masksUsed++;
				// Re-sorting after each insert keeps binarySearch0 valid, but it also shifts the
				// positions of later masks. That is why the second pass below assigns the indices.
				Arrays.sort(masksAlloc, 0, masksUsed);
			}
		}

		int[] vertColorIndexes = new int[jmapInv.length];

		for (int iJV = 0, nJV = jmapInv.length; iJV < nJV; iJV++) {
			int[][] jvMaps = jmapInv[iJV];

			int comboMask = 0;
			for (int jvMap[] : jvMaps)
				comboMask |= 1 << jvMap[0];

			int ind = binarySearch0(masksAlloc, 0, masksUsed, comboMask);
			if (ind < 0) {
				throw new RuntimeException("programming error");
			}

			vertColorIndexes[iJV] = ind;
		}

		uniquePolyVerts = joinerMap.verts;
		polyVertColorIndices = vertColorIndexes;
		polyVertColorCount = masksUsed;
	}

	// map polySplit edges through joinerMap's indexMap
	private void calcUniqueEdges(PolytopeJoiner.JoinerVertexMap joinerMap) {
		FullPolytope[] polySplit = this.polySplit;

		int polySplitLen = polySplit.length;

		int[][][] mappedEdges = new int[polySplitLen][][];

		for (int iPoly = 0; iPoly < polySplitLen; iPoly++) {
			int[] indexMap = joinerMap.map[iPoly];

			FullPolytope fp = polySplit[iPoly];
			int[][] edges = fp.elems[1];
			int nEdges = edges.length;

			int[][] mappedEdge = new int[nEdges][2];
			mappedEdges[iPoly] = mappedEdge;

			for (int iEdge = 0; iEdge < nEdges; iEdge++) {
				int[] edge = edges[iEdge];
				int[] mapEdge = mappedEdge[iEdge];
				mapEdge[0] = indexMap[edge[0]];
				mapEdge[1] = indexMap[edge[1]];
			}
		}

		this.uniquePolyEdges = mappedEdges;
	}

	// ------------------------------------------------------------------------------

	private void makeEdgeCylinders(MyPolyhedron polyhedron) {
		boolean forOpenGL = polyhedron.isForOpenGL();

		boolean drawCaps = !bShowingVerts; // without vertex spheres the
											// cylinder ends need caps

		final int perimetersPerCylinder = 2;

		// New polygon chains are linked after whatever is already on the polyhedron's list.
		MyPolygon polysEnd = polyhedron.getEdgePolysTail();

		double[] vDiff_v1 = new double[3];
		double[] randVert = new double[3];
		double[] vTan1 = new double[3];
		double[] vTan2 = new double[3];

		double r1, r2;

		double[][] verts = polyhedron.verts;
		double[] vertSizes = polyhedron.vertSizes;

		for (int iEdgeClass = 0, nEdgeClasses = uniquePolyEdges.length; iEdgeClass < nEdgeClasses; iEdgeClass++) {
			int[][] edges = uniquePolyEdges[iEdgeClass];
			for (int iEdge = 0, nEdges = edges.length; iEdge < nEdges; iEdge++) {
				// generate n points about the circumference of each end of the
				// edge
				int[] edge = edges[iEdge];

				int i1 = edge[0];
				double[] v1 = verts[i1];
				r1 = vertSizes[i1];
				int i2 = edge[1];
				double[] v2 = verts[i2];
				r2 = vertSizes[i2];

				// the vector between the two ends of the edge
				for (int r = 0; r < 3; r++)
					vDiff_v1[r] = v2[r] - v1[r];
				double edgeLen = normalize3Vec(vDiff_v1);

				// get a vector in the plane perpendicular to vDiff_v1
				// by taking the cross product of a plausible axis vector with
				// vDiff_v1

				// ...where the plausible axis is whatever coordinate axis is
				// most nearly perpendicular to vDiff_v1

				int minCoord = getSmallestDimension(vDiff_v1);

				randVert[0] = 0;
				randVert[1] = 0;
				randVert[2] = 0;
				randVert[minCoord] = 1;

				PolyUtils.cross3(randVert, vDiff_v1, vTan1);
				normalize3Vec(vTan1); // cross product is perpendicular to both
										// randVert and vDiff_v1

				PolyUtils.cross3(vDiff_v1, vTan1, vTan2);

				// n side faces, plus the two end caps if drawn
				MyPolygon polys = polyThread.getPolys(drawCaps ? n + 2 : n);
				if (polysEnd != null) {
					polysEnd.next = polys;
				}
				if (polyhedron.edgePolys == null) {
					polyhedron.edgePolys = polys;
				}

				// generate a circle about each end point that's perpendicular
				// to the vector between v1 and v2

				double[] cosLocal = cos;
				double[] sinLocal = sin;

				// The first 13 ring points circle v1 and the next 13 circle v2, using the same
				// angle table.
				int len = n * perimetersPerCylinder;

				MyVertex[] verts2 = polyThread.getVerts(len);

				int nVert = 0;
				for (int iPerimeter = 0; iPerimeter < len; iPerimeter++, nVert++) {

					// sin component
					double sin = sinLocal[iPerimeter % n];
					double sin1 = r1 * sin;
					double sin2 = r2 * sin;

					// cos component
					double cos = cosLocal[iPerimeter % n];
					double cos1 = r1 * cos;
					double cos2 = r2 * cos;

					double[] v = iPerimeter < n ? v1 : v2;
					double cosComponent = iPerimeter < n ? cos1 : cos2;
					double sinComponent = iPerimeter < n ? sin1 : sin2;

					double[] pos = verts2[nVert].vert;
					for (int r = 0; r < 3; r++) {
						pos[r] = v[r] + vTan1[r] * cosComponent + vTan2[r]
								* sinComponent;
					}
				}

				// For example, edgeLen 3 with r1 = 0.1 and r2 = 0.5 gives hyp = √9.16 ≈ 3.0266, so
				// the components are about 0.9912 and 0.1322. Since the v2 end is wider, the
				// normal tilts back toward v1.
				if (forOpenGL) {
					// the normal leans along the edge according to the
					// difference between the two end radii

					double circumferenceComponent = edgeLen;
					double edgeComponent = r2 - r1;

					double hyp = Math.sqrt(edgeLen * edgeLen + edgeComponent
							* edgeComponent);
					circumferenceComponent /= hyp;
					edgeComponent /= hyp;

					for (int iPerimeter = 0; iPerimeter < n; iPerimeter++) {
						// sin component
						double sin = circumferenceComponent
								* sinLocal[iPerimeter];
						// cos component
						double cos = circumferenceComponent
								* cosLocal[iPerimeter];

						double[] normal = verts2[iPerimeter].normal;
						for (int r = 0; r < 3; r++) {
							normal[r] = vTan1[r] * cos + vTan2[r] * sin
									- vDiff_v1[r] * edgeComponent;
						}
						// Both rings share the same normals, because the slope is constant along
						// the edge.
						System.arraycopy(normal, 0, verts2[iPerimeter + n].normal,
								0, 3);
					}
				}

				// Wraps around at the last side. For example, iSide 12 uses ring points 12, 0, 13
				// and 25. polysEnd follows each used polygon, so it ends on the last one.
				for (int iSide = 0; iSide < n; iSide++) {
					int v1_1offset, v2_1offset, v1_2offset, v2_2offset;

					polysEnd = polys;
					polys.colorIndex = polyhedron.colorCount;

					// the first perimeter is around v1, the second around v2
					v1_1offset = iSide;
					v2_1offset = n + iSide;

					v1_2offset = (iSide + 1) % n;
					v2_2offset = n + (iSide + 1) % n;

					polys.addVert(verts2[v1_1offset]);

					polys.addVert(verts2[v1_2offset]);

					polys.addVert(verts2[v2_2offset]);

					polys.addVert(verts2[v2_1offset]);

					polys.bUseVertNormals = forOpenGL;
					polys.calcNormal();
					polys = polys.next;
				}
				if (drawCaps) {
					// draw end faces...
					polys.colorIndex = polyhedron.colorCount;

					// draw an end face with points from the first perimeter
					for (int i = n - 1; i >= 0; i--) {
						polys.addVert(verts2[i]);
					}
					polys.calcNormal();
					polys.bUseVertNormals = false;
					polys = polys.next;

					// draw an end face with points from the second perimeter
					polysEnd = polys;
					polys.colorIndex = polyhedron.colorCount;

					for (int i = 0, base = n; i < n; i++) {
						polys.addVert(verts2[i + base]);
					}
					polys.calcNormal();
					polys.bUseVertNormals = false;
					polys = polys.next;
				}
			}

			// The color is bumped once per component, not per edge.
			polyhedron.colorCount++;
		}
	}

	// --------------------------------------------------------------------------------------
	// Builds a convex hull around the projected strut points of each edge;
	// all edges of one component solid share a color.

	private void makeEdgeHulls(MyPolyhedron polyhedron) {
		MyVertex[] verts2; // array of verts used in hull
		MyPolygon polysEnd;

		double[][] edgeProjPointsLocal;

		// One QuickHull3D instance is rebuilt for every edge.
		QuickHull3D hull = new QuickHull3D();

		polysEnd = polyhedron.getEdgePolysTail();

		for (int iPolySplit = 0, nPolySplit = edgeProjPoints.length; iPolySplit < nPolySplit; iPolySplit++) {
			double[][][] edgeVerts = edgeProjPoints[iPolySplit];

			for (int iVertClass = 0, nVertClasses = edgeVerts.length; iVertClass < nVertClasses; iVertClass++) {
				edgeProjPointsLocal = edgeVerts[iVertClass];

				int maxIndex = edgeProjPointsLocal.length;

				// copy the points into the reusable point pool
				Point3d[] pVerts = allocAndGetPointPool(maxIndex);

				for (int i = 0; i < maxIndex; i++) {
					double[] src = edgeProjPointsLocal[i];
					pVerts[i].set(src[0], src[1], src[2]);
				}

				Point3d[] hVerts = null;
				int[][] hFaceIndices = null;

				String hullRetError = null;

				try {
					// only the first maxIndex points of the pool are used
					hull.build(pointPool, maxIndex);
					hVerts = hull.getVertices();
					hFaceIndices = hull.getFaces();
				} catch (Exception ex) {
					ex.printStackTrace();
					if (hullRetError == null) {
						hullRetError = "QuickHull3D build failed -- see Java console";
					}
				}

				if (hVerts == null && hullRetError == null) {
					hullRetError = "QuickHull3D returned null vertices";
				}

				if (hullRetError == null && hVerts.length == 0) {
					hullRetError = "QuickHull3D returned no vertices";
				}

				if (hFaceIndices == null && hullRetError == null) {
					hullRetError = "QuickHull3D returned null faceIndices";
				}

				if (hullRetError == null && hFaceIndices.length == 0) {
					hullRetError = "QuickHull3D returned no faces";
				}

				// Returning here leaves desc non-null, so makePoly keeps this message instead of
				// the object description.
				if (hullRetError != null) {
					// treat as fatal
					polyhedron.desc = hullRetError;
					polyhedron.edgePolys = null;
					return;
				}

				// first, setup all the verts
				verts2 = polyThread.getVerts(hVerts.length);
				for (int iVert = 0, nVerts = hVerts.length; iVert < nVerts; iVert++) {
					Point3d hullVert = hVerts[iVert];
					double[] thisVert = verts2[iVert].vert;

					thisVert[0] = hullVert.x;
					thisVert[1] = hullVert.y;
					thisVert[2] = hullVert.z;
				}

				// one polygon per hull face
				MyPolygon polys = polyThread.getPolys(hFaceIndices.length);
				if (polysEnd != null) {
					polysEnd.next = polys;
				}
				if (polyhedron.edgePolys == null) {
					polyhedron.edgePolys = polys;
				}

				for (int iFace = 0, nFaces = hFaceIndices.length; iFace < nFaces;) {
					int[] fi = hFaceIndices[iFace];

					polys.colorIndex = polyhedron.colorCount;
					polysEnd = polys;

					for (int iVertI = 0, nVertsI = fi.length; iVertI < nVertsI; iVertI++) {
						polys.addVert(verts2[fi[iVertI]]);
					}

					polys.bUseVertNormals = false;
					polys.calcNormal();

					iFace++;

					polys = polys.next;
				}
			}

			polyhedron.colorCount++;
		}
	}

	// --------------------------------------------------------------------------------------
	// allocEdgeProjPoints
	// Each edge needs room for its two end points plus, for each end, one
	// point per vertex of the corresponding dual face.

	private static double[][][][] allocEdgeProjPoints(
			FullPolytope[] polySplit, int[][][] dualFaceVerts) {
		double[][][][] edgeProjPoints = new double[polySplit.length][][][];
		for (int iV = 0, nV = polySplit.length; iV < nV; iV++) {
			int[][] edges = polySplit[iV].elems[1];
			int[][] nFaceVert = dualFaceVerts[iV];

			double[][][] thisVert = new double[edges.length][][];
			edgeProjPoints[iV] = thisVert;
			for (int iEdges = 0, nEdges = edges.length; iEdges < nEdges; iEdges++) {
				thisVert[iEdges] = new double[2 * (1 + nFaceVert[iEdges].length)][3];
			}
		}

		return edgeProjPoints;
	}

	// --------------------------------------------------------------------------------------
	// find the largest projected radius reached by any strut point
	private static double getProjRadius(FullPolytope[] polySplit,
			FullPolytope[] dualSplit, int[][][] dualFaceVerts,
			boolean bCompensate, double projParm, double edgeThickness) {
		double maxRadius = 0;

		for (int iPoly = 0; iPoly < polySplit.length; iPoly++) {
			int[][] edges = polySplit[iPoly].elems[1];

			double[][] v_primal = polySplit[iPoly].verts;
			double[][] v_dual = dualSplit[iPoly].verts;

			int[][] nFaceVerts = dualFaceVerts[iPoly];

			for (int iEdge = 0, nEdges = edges.length; iEdge < nEdges; iEdge++) {

				int[] dualVertIndexes = nFaceVerts[iEdge];
				int len = dualVertIndexes.length;

				int edge_i0 = edges[iEdge][0];
				int edge_i1 = edges[iEdge][1];

				for (int primalVertIndexIndex = 0; primalVertIndexIndex < 2; primalVertIndexIndex++) {
					int primalVertIndex = primalVertIndexIndex == 0 ? edge_i0
							: edge_i1;
					double[] vert = v_primal[primalVertIndex]; // 4D coords for
																// this
																// primal vertex

					if (bCompensate) {
						double dd = 0;
						for (int i = 0; i < 4; i++) {
							double tmp = vert[i];
							dd += tmp * tmp;
						}

						// In compensated mode the strut offset is added after projection, so this
						// bounds the primal point and then adds thickness times the farthest 4D
						// distance to a dual vertex. That distance is at least as long as any
						// rotated 3D part of the offset.
						double r = Math.sqrt(dd
								/ (1 - projParm * projParm * dd));
						double dualdd = 0;

						for (int iV = 0; iV < len; iV++) {
							double[] vd = v_dual[dualVertIndexes[iV]];

							double ddd = 0;
							for (int i = 0; i < 4; i++) {
								double tmp = vd[i] - vert[i];
								ddd += tmp * tmp;
							}

							if (ddd > dualdd)
								dualdd = ddd;
						}

						r += (edgeThickness * Math.sqrt(dualdd));

						if (r > maxRadius)
							maxRadius = r;
					} else {
						// In uncompensated mode each strut point is moved in 4D before projection,
						// so the same radius bound is applied to each moved point.
						for (int iV = 0; iV < len; iV++) {
							// dual points
							double[] vertDual = v_dual[dualVertIndexes[iV]];

							double dd = 0;
							for (int i = 0; i < 4; i++) {
								double tmp = vert[i] + edgeThickness
										* (vertDual[i] - vert[i]);
								dd += tmp * tmp;
							}

							double r = Math
									.sqrt(dd
											/ (1 - projParm * projParm * dd));

							if (r > maxRadius)
								maxRadius = r;
						}
					}
				}
			}
		}

		return maxRadius;
	}

	// --------------------------------------------------------------------------------------
	// rotate and project the strut points of every edge
	private static void projectEdgePoints(FullPolytope[] polySplit,
			FullPolytope[] dualSplit, int[][][] dualFaceVerts,
			double[][][][] edgeProjPoints, boolean bCompensate,
			double[][] rot4, double projParm, double edgeThickness) {

		double[] v1Rot = new double[4];
		double[] v2Rot = new double[4];
		double[] vert = new double[4];

		double[][] v_primal, v_dual, edgeProjPointsLocal;
		int[] dualVertIndexes;
		int len;

		for (int iPoly = 0, nPolys = polySplit.length; iPoly < nPolys; iPoly++) {
			int[][] edges = polySplit[iPoly].elems[1];
			v_primal = polySplit[iPoly].verts;
			v_dual = dualSplit[iPoly].verts;

			double[][][] edgeProjPointsEdges = edgeProjPoints[iPoly];

			int[][] nFaceVerts = dualFaceVerts[iPoly];

			for (int iEdges = 0, nEdges = edges.length; iEdges < nEdges; iEdges++) {
				edgeProjPointsLocal = edgeProjPointsEdges[iEdges];
				dualVertIndexes = nFaceVerts[iEdges];

				len = dualVertIndexes.length;

				int verts_1_index = 0;

				// both end points of this edge...
				int[] edge = edges[iEdges];
				for (int iEdge = 0; iEdge < 2; iEdge++) {
					// primal point
					vecRot4(rot4, v_primal[edge[iEdge]], v1Rot);
					// This is the same perspective divide used by projectVerts for the rotated
					// primal end.
					double div = 1.0 / (1 - projParm * v1Rot[3]);

					double[] primalProj = edgeProjPointsLocal[verts_1_index++];

					for (int i = 0; i < 3; i++)
						primalProj[i] = div * v1Rot[i];

					if (bCompensate) {
						for (int iV = 0; iV < len; iV++, verts_1_index++) {
							vecRot4(rot4, v_dual[dualVertIndexes[iV]], v2Rot);

							double[] edgeProj;
							// An out-of-range index is reported on the console and then rethrown
							// unchanged.
							try {
								edgeProj = edgeProjPointsLocal[verts_1_index];
							} catch (ArrayIndexOutOfBoundsException e) {
								System.out.println("breakpoint");
								throw e;
							}

							// offset from the projected primal point, so the
							// thickness is not scaled by the projection
							for (int i = 0; i < 3; i++)
								edgeProj[i] = primalProj[i] + edgeThickness
										* (v2Rot[i] - v1Rot[i]);
						}
					} else {
						for (int iV = 0; iV < len; iV++) {
							// dual points
							vecRot4(rot4, v_dual[dualVertIndexes[iV]], v2Rot);

							// move from the primal vertex toward the dual
							// vertex by the strut thickness, then project
							for (int i = 0; i < 4; i++)
								vert[i] = v1Rot[i] + edgeThickness
										* (v2Rot[i] - v1Rot[i]);

							double[] v2 = edgeProjPointsLocal[verts_1_index++];

							double div2 = 1.0 / (1 - projParm * vert[3]);

							for (int i = 0; i < 3; i++)
								v2[i] = div2 * vert[i];
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a pool of at least minLen points, keeping the existing Point3d objects. The first
	 * allocation is max(16, minLen), and later growth jumps to 2 × minLen. For example, a pool of
	 * 16 that needs 20 becomes 40.
	 */
	private Point3d[] allocAndGetPointPool(int minLen) {
		if (pointPool != null) {
			if (minLen <= pointPool.length) {
				return pointPool;
			}
		}

		int nPointPool = pointPool != null ? minLen * 2 : Math.max(16, minLen);

		int j = 0;
		Point3d[] newTab = new Point3d[nPointPool];
		if (pointPool != null) {
			j = pointPool.length;
			System.arraycopy(pointPool, 0, newTab, 0, j);
		}
		for (int i = j; i < nPointPool; i++)
			newTab[i] = new Point3d();
		pointPool = newTab;

		return pointPool;
	}

	/**
	 * Computes dest = mx × src. src and dest must be different arrays, because src is still being
	 * read after dest entries are written.
	 */
	private static void vecRot4(double[][] mx, double[] src, double[] dest) {
		for (int i = 0; i < 4; i++) {
			double[] mxRow = mx[i];
			double val = 0;
			for (int j = 0; j < 4; j++) {
				val += mxRow[j] * src[j];
			}
			dest[i] = val;
		}
	}

	/**
	 * Each face is a list of edge indices. The method gathers both endpoints of every edge, sorts
	 * them and compacts out repeats. For example, edges (0,1), (1,2), (2,3), (3,0) give
	 * 0,0,1,1,2,2,3,3 and then 0,1,2,3. The scratch buffer is shared across faces and grows to 4 ×
	 * the face length when needed.
	 */
	private static int[][][] findFaceVerts(FullPolytope[] fullPolytopes) {
		int[] dEdge = new int[20];
		int[][][] faceVerts = new int[fullPolytopes.length][][];

		for (int iFullPolytopes = 0; iFullPolytopes < fullPolytopes.length; iFullPolytopes++) {
			FullPolytope dual = fullPolytopes[iFullPolytopes];

			int[][] dualFaces = dual.elems[2];
			int[][] dualEdges = dual.elems[1];

			int[][] edgeVerts = new int[dualFaces.length][];
			faceVerts[iFullPolytopes] = edgeVerts;

			for (int iFace = 0, nFaces = dualFaces.length; iFace < nFaces; iFace++) {
				int[] face = dualFaces[iFace];

				int faceLen = face.length;
				if (2 * faceLen > dEdge.length)
					dEdge = new int[4 * faceLen];

				int dEdgeLen = 0;

				for (int iDualEdgeIndex = 0; iDualEdgeIndex < faceLen; iDualEdgeIndex++) {
					int[] dualEdge = dualEdges[face[iDualEdgeIndex]];
					dEdge[dEdgeLen++] = dualEdge[0];
					dEdge[dEdgeLen++] = dualEdge[1];
				}

				Arrays.sort(dEdge, 0, dEdgeLen);

				int dEdgeCount = 1;
				int vPrev = dEdge[0];

				for (int iDEdge = 1; iDEdge < dEdgeLen; iDEdge++) {
					int v = dEdge[iDEdge];
					if (v != vPrev) {
						vPrev = v;
						dEdge[dEdgeCount++] = vPrev;
					}
				}

				int[] faceVert = new int[dEdgeCount];
				edgeVerts[iFace] = faceVert;

				System.arraycopy(dEdge, 0, faceVert, 0, dEdgeCount);
			}
		}

		return faceVerts;
	}

	/**
	 * A cell is a list of faces, and a face is a list of edges. The method gathers each cell's
	 * distinct vertices, averages them into a center and returns the largest center norm across
	 * all components.
	 */
	private static double findMaxCellRadius(FullPolytope[] dualSplits) {
		int[] dualFaceVertIndexes = new int[256];

		double[] centerOfVerts = new double[4];

		double maxRadiusMag = 0;

		for (int iDual = 0, nDualSplits = dualSplits.length; iDual < nDualSplits; iDual++) {
			FullPolytope fp = dualSplits[iDual];

			int[][] cells = fp.elems[3];
			int[][] dualFaces = fp.elems[2];
			int[][] dualEdges = fp.elems[1];

			double[][] dualVerts = fp.verts;

			for (int[] cell : cells) {
				int dualFaceVertIndexesLen = 0;

				// collect the vertex indices of every edge of every face of
				// the cell; duplicates are removed below

				for (int iFaceIndex : cell) {
					int[] faceIndexes = dualFaces[iFaceIndex];

					int nFaceIndexes = faceIndexes.length;
					int neededDualFaceVertIndexesLen = dualFaceVertIndexesLen
							+ 2 * nFaceIndexes;

					// The buffer grows to exactly the length needed, so the copy keeps the entries
					// already gathered for this cell.
					if (neededDualFaceVertIndexesLen > dualFaceVertIndexes.length) {
						int[] tmp = new int[neededDualFaceVertIndexesLen];
						System.arraycopy(dualFaceVertIndexes, 0, tmp, 0,
								dualFaceVertIndexesLen);
						dualFaceVertIndexes = tmp;
					}

					for (int iFaceIndex2 = 0; iFaceIndex2 < nFaceIndexes; iFaceIndex2++) {
						int[] edge = dualEdges[faceIndexes[iFaceIndex2]];

						dualFaceVertIndexes[dualFaceVertIndexesLen++] = edge[0];
						dualFaceVertIndexes[dualFaceVertIndexesLen++] = edge[1];
					}
				}

				Arrays.sort(dualFaceVertIndexes, 0, dualFaceVertIndexesLen);

				// weed out duplicates

				int distinctDualFaceVertIndexesLen = 1;
				int vPrev = dualFaceVertIndexes[0];
				for (int iV = 1; iV < dualFaceVertIndexesLen; iV++) {
					int v = dualFaceVertIndexes[iV];
					if (v != vPrev) {
						vPrev = v;
						dualFaceVertIndexes[distinctDualFaceVertIndexesLen++] = vPrev;
					}
				}

				// the average of the cell's vertices is its center

				Arrays.fill(centerOfVerts, 0);

				for (int iV = 0; iV < distinctDualFaceVertIndexesLen; iV++) {
					double[] vert = dualVerts[dualFaceVertIndexes[iV]];
					for (int i = 0; i < 4; i++)
						centerOfVerts[i] += vert[i];
				}
				double scale = 1.0 / distinctDualFaceVertIndexesLen;

				// ... find the square of the radius of this center
				double radiusMag = 0;
				for (int iCenterOfVerts = 0; iCenterOfVerts < 4; iCenterOfVerts++) {
					double tmp = scale * centerOfVerts[iCenterOfVerts];
					radiusMag += tmp * tmp;
				}

				if (radiusMag > maxRadiusMag)
					maxRadiusMag = radiusMag;
			}
		}

		return Math.sqrt(maxRadiusMag);
	}

	private static void rescaleVertices(FullPolytope[] polys) {
		// scale so the largest vertex radius becomes 1

		double maxRadius = 0;
		for (int iPolySplit = polys.length - 1; iPolySplit >= 0; iPolySplit--) {
			double r = polys[iPolySplit].getMaxVertRadius();
			if (r > maxRadius)
				maxRadius = r;
		}

		// For example, a largest radius of 2 gives a scale factor of 0.5.
		double recip = 1 / maxRadius;

		for (int iPolySplit = polys.length - 1; iPolySplit >= 0; iPolySplit--)
			polys[iPolySplit].rescaleVertices(recip);
	}

	// --------------------------------------------------------------------------------------
	// compute the largest distance from a face center to one of its vertices
	private static double getMaxFaceRadius(FullPolytope[] pSets) {
		double[] accum = new double[4];
		double maxRadius = 0;

		for (int iPolySplit = 0, nPSets = pSets.length; iPolySplit < nPSets; iPolySplit++) {
			FullPolytope p = pSets[iPolySplit];
			int[][] faces = p.elems[2];
			int[][] edges = p.elems[1]; // to get indexes from face
			double[][] verts = p.verts;

			for (int[] face : faces) {
				int faceLen = face.length;
				Arrays.fill(accum, 0.0);

				for (int iFaceIndex = 0, nFaceIndexes = faceLen; iFaceIndex < nFaceIndexes; iFaceIndex++) {
					int[] edge = edges[face[iFaceIndex]];
					for (int iEIndex = 0; iEIndex < 2; iEIndex++) {
						double[] vert = verts[edge[iEIndex]];
						for (int i = 0; i < 4; i++)
							accum[i] += vert[i];
					}
				}

				// each vertex was counted twice
				double scale = 0.5 / faceLen;
				for (int i = 0; i < 4; i++)
					accum[i] *= scale;

				// ... find the squared distance of each vertex from the center
				for (int iFaceIndex = 0, nFaceIndexes = faceLen; iFaceIndex < nFaceIndexes; iFaceIndex++) {
					int[] edge = edges[face[iFaceIndex]];
					for (int iEIndex = 0; iEIndex < 2; iEIndex++) {
						double[] vert = verts[edge[iEIndex]];
						double r = 0;
						for (int i = 0; i < 4; i++) {
							double tmp = vert[i] - accum[i];
							r += tmp * tmp;
						}

						if (r > maxRadius)
							maxRadius = r;
					}
				}
			}
		}

		// The loop tracked squared distances, so only the final maximum needs a square root.
		return Math.sqrt(maxRadius);
	}

	// --------------------------------------------------------------------------------------
	// scale a 3-vector to unit length in place; returns its original length

	private static double normalize3Vec(double[] d) {
		double mag = 0.0;

		for (int i = 0, n = 3; i < n; i++) {
			double r = d[i];
			mag += r * r;
		}

		mag = Math.sqrt(mag);
		// A zero vector gives an infinite reciprocal, which turns every component into NaN.
		double recip = 1.0 / mag;

		for (int i = 0, n = 3; i < n; i++) {
			d[i] *= recip;
		}

		return mag;
	}

	/**
	 * Returns the index of the coordinate with the smallest magnitude. The comparison is strict,
	 * so ties go to the lower index. For example, (0.6, 0.8, 0.6) returns 0.
	 */
	private static int getSmallestDimension(double[] vector) {
		double minAbs = vector[0] * vector[0];
		int min = 0;

		for (int i = 1; i < 3; ++i) {
			double squared = vector[i] * vector[i];
			if (squared < minAbs) {
				minAbs = squared;
				min = i;
			}
		}

		return min;
	}

	private static void mxCopy4(double[][] src, double[][] dest) {
		for (int i = 0; i < 4; i++) {
			System.arraycopy(src[i], 0, dest[i], 0, 4);
		}
	}

	/**
	 * Applies plane rotations pairing coordinate dimension with each lower coordinate i, from
	 * dimension − 1 down to 0. Each one folds cRot[i] into the running length rDim, and the same
	 * rotation is applied to rows dimension and i of mx. cRot itself is not changed. For example,
	 * with cRot = (0, 0, 3, 4), dimension 3 and mx = identity, the first step uses a = 0.8 and b =
	 * 0.6. Row 3 then maps cRot to 5 and row 2 maps it to 0.
	 */
	private static void rotateVecAndMx(double[] cRot, double[][] mx,
			int dimension, double[] vDump) {
		double rDim = cRot[dimension];

		boolean bSet = false;

		for (int i = dimension - 1; i >= 0; --i) {
			double a = rDim;
			double b = cRot[i];
			double r = Math.sqrt(a * a + b * b);
			if (r < ERROR_MARGIN) {
				continue;
			}
			bSet = true;

			a /= r;
			b /= r;

			rDim = rDim * a + cRot[i] * b;

			double[] mx1 = mx[dimension];
			double[] mx2 = mx[i];

			for (int j = 0; j < 4; j++) {
				vDump[j] = mx1[j] * a + mx2[j] * b;
			}

			for (int j = 0; j < 4; j++) {
				mx2[j] = mx2[j] * a - mx1[j] * b;
			}

			System.arraycopy(vDump, 0, mx1, 0, 4);
		}

		// This is reached only when every pair was shorter than ERROR_MARGIN, meaning the vector
		// had no usable direction.
		if (!bSet)
			throw new RuntimeException("programming error");
	}

	/**
	 * Each matrix puts center i on the w axis. It then rotates center j into the (z, w) plane
	 * without touching row 3, and center k into (y, z, w) without touching rows 2 and 3. With four
	 * centers this fills all 12 slots: 4 choices of i times 3 of j, with k the first unused index.
	 */
	private static OrientInfo makeStdOrient(int p, int q, int r,
			boolean bSwapAsPrimal) {
		double[][] cRot = PolytopeFactory.make4DGenerators(p, q, r).centers;

		// The swap reverses the order of the four centers: 0 with 3 and 1 with 2.
		if (bSwapAsPrimal) {
			double[] tmp = cRot[0];
			cRot[0] = cRot[3];
			cRot[3] = tmp;

			tmp = cRot[1];
			cRot[1] = cRot[2];
			cRot[2] = tmp;
		}

		double[] v = new double[4]; // scratch: a center rotated by the
									// current matrix
		double[] vDump = new double[4]; // scratch row for rotateVecAndMx
		double[][] identity = new double[4][4];
		for (int i = 0; i < 4; i++)
			identity[i][i] = 1.0;

		// These three scratch matrices are reused on every pass. Results survive only because they
		// are copied into finalXform.
		double[][][] tmp1 = new double[3][4][4];

		double[][][] finalXform = new double[12][4][4];
		String[] descriptions = new String[12];
		int index = 0;

		for (int i = cRot.length - 1; i >= 0; --i) {
			double[][] mx = tmp1[0];
			mxCopy4(identity, mx);

			rotateVecAndMx(cRot[i], mx, 3, vDump);

			for (int j = cRot.length - 1; j >= 0; --j) {
				if (j == i)
					continue;

				vecRot4(mx, cRot[j], v);

				double[][] mx2 = tmp1[1];
				mxCopy4(mx, mx2);

				rotateVecAndMx(v, mx2, 2, vDump);

				for (int k = cRot.length - 1; k >= 0; --k) {
					if (k == i || k == j)
						continue;

					vecRot4(mx2, cRot[k], v);

					double[][] mx3 = tmp1[2];
					mxCopy4(mx2, mx3);

					rotateVecAndMx(v, mx3, 1, vDump);

					mxCopy4(mx3, finalXform[index]);

					descriptions[index] = i + "-" + j + "-" + k;

					index++;

					break; // only need one
				}
			}
		}

		OrientInfo info = new OrientInfo();
		info.orient = finalXform;
		info.desc = descriptions;

		return info;
	}

	/**
	 * Row i of each matrix is the identity row named by digit i. For example, "2143" swaps x with
	 * y and z with w. The rows are shared with the identity and between matrices, so callers must
	 * not modify them.
	 */
	private static OrientInfo makeRectOrient() {
		double[][] identity = new double[4][4];
		for (int i = 0; i < 4; i++)
			identity[i][i] = 1.0;

		double[][][] rectOrient = new double[evenPermutations.length][4][];
		String[] descriptions = new String[evenPermutations.length];

		for (int orientIndx = 0, n = evenPermutations.length; orientIndx < n; orientIndx++) {
			String perm = evenPermutations[orientIndx];

			descriptions[orientIndx] = perm;

			double[][] rot = rectOrient[orientIndx];

			for (int i = 0; i < 4; i++) {
				rot[i] = identity[perm.charAt(i) - '1']; // digits 1..4 pick
															// rows 0..3
			}
		}

		OrientInfo info = new OrientInfo();
		info.orient = rectOrient;
		info.desc = descriptions;

		return info;
	}

	/**
	 * Builds a new OrientInfo on every call; nothing is cached.
	 */
	public static OrientInfo getOrientations(int obj) {
		OrientInfo info = null;

		// Unlike makeNewObj, an obj outside the OBJ_* ids returns null here. OBJ_HYPERCUBE and
		// OBJ_2CROSS share orientations, as do OBJ_3CROSS and OBJ_24CELL.
		switch (obj) {
		case PolyConfig.OBJ_HYPERCUBE: {
			info = makeStdOrient(4, 3, 3, false);
			break;
		}
		case PolyConfig.OBJ_2HYPERCUBE: {
			info = makeStdOrient(4, 3, 3, true);
			break;
		}
		case PolyConfig.OBJ_3HYPERCUBE: {
			info = makeStdOrient(3, 4, 3, true);
			break;
		}
		case PolyConfig.OBJ_CROSSPOLY: {
			info = makeStdOrient(3, 3, 4, false);
			break;
		}
		case PolyConfig.OBJ_2CROSS: {
			info = makeStdOrient(4, 3, 3, false);
			break;
		}
		case PolyConfig.OBJ_3CROSS:
		case PolyConfig.OBJ_24CELL: {
			info = makeStdOrient(3, 4, 3, false);
			break;
		}
		case PolyConfig.OBJ_SIMPLEX: {
			info = makeStdOrient(3, 3, 3, false);
			break;
		}
		case PolyConfig.OBJ_RECTPROD: {
			info = makeRectOrient();
			break;
		}
		case PolyConfig.OBJ_120_CELL: {
			info = makeStdOrient(5, 3, 3, false);
			break;
		}
		case PolyConfig.OBJ_600_CELL: {
			info = makeStdOrient(3, 3, 5, false);
			break;
		}
		}

		return info;
	}

	@SuppressWarnings("unused")
	private void makeCube(MyPolyhedron polyhedron) {
		double dig = 4 / Math.sqrt(3);

		MyVertex[] verts = polyThread.getVerts(8);

		for (int i = 0; i < 8; i++) {
			double[] vert = verts[i].vert;

			for (int r = 0; r < 3; r++) {
				int bit = i >> (2 - r);
				vert[r] = dig * ((bit & 1) - 0.5);
			}
		}

		int[][] faceVerts = { { 4, 6, 7, 5 },
				{ 0, 1, 3, 2 },
				{ 2, 3, 7, 6 },
				{ 0, 4, 5, 1 },
				{ 1, 5, 7, 3 },
				{ 0, 2, 6, 4 },
		};

		polyhedron.edgePolys = polyThread.getPolys(faceVerts.length);

		MyPolygon thisPoly = polyhedron.edgePolys;

		for (int i = 0; i < 6; i++) {
			thisPoly.colorIndex = (i == 4 ? 0 : 1);
			int[] fi = faceVerts[i];

			for (int j = 0, n = 4; j < n; j++) {
				thisPoly.addVert(verts[fi[j]]);
			}

			thisPoly.bUseVertNormals = false;
			thisPoly.calcNormal();

			thisPoly = thisPoly.next;
		}

		polyhedron.radius = 2;
		polyhedron.colorCount = 2;
		polyhedron.desc = "Cube";
		polyhedron.b4dStruts = false;
	}

	/**
	 * Searches the sorted range [fromIndex, toIndex). It returns the index when the key is found,
	 * and otherwise −(insertion point) − 1. For example, {1, 2, 5} with key 3 returns −3.
	 */
	private static int binarySearch0(int[] a, int fromIndex, int toIndex, int key) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows.
			int mid = (low + high) >>> 1;
			int midVal = a[mid];

			if (midVal < key)
				low = mid + 1;
			else if (midVal > key)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1); // key not found.
	}
}
