package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyUtils;
import com.rennoren.quat.Isoclinic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/** Makes Coxeter-like parametric families of compounds */

public class ParamCompoundFactory2 {
	/** Includes the reflective counterparts of the compounds in the results */
	public final static int FLAG_INCLUDE_REFLECTIONS = 0x01;
	/** Includes compounds with only a left-multiplying partial quaternionic
	 *  symmetry in the results.
	 */
	public final static int FLAG_PARTIAL_SYMMETRY_L = 0x02;
	/** Includes compounds with only a right-multiplying partial quaternionic
	 *  symmetry in the results.
	 */
	public final static int FLAG_PARTIAL_SYMMETRY_R = 0x04;

	/** Just the flags that are actually implemented */
	public final static int ALL_FLAGS = FLAG_INCLUDE_REFLECTIONS |
		FLAG_PARTIAL_SYMMETRY_L | FLAG_PARTIAL_SYMMETRY_R;
	
	/**
	 * Absolute tolerance for every floating-point comparison in this class.
	 */
	private final static double ERROR_MARGIN = 1.e-8;	
	/**
	 * Golden ratio, about 1.618. Each gen120 row has unit length: 0.25(1 + G² + 1/G²) = 0.25(1+3)
	 * = 1.
	 */
	private final static double G = 0.5*(1 + Math.sqrt(5));
	
	// Quaternion generators for the partial symmetries.
	
	// [3,3,4]
	private final static double gen16[][] = { {0,1,0,0}, {0,0,1,0} };
	// [3,4,3]
	private final static double gen24[][] = { {0.5,0.5,0.5,0.5}, {0.5,0.5,0.5,-0.5} };
	// [3,3,5]
	private final static double gen120[][] = { {0.5,0.5*G,0.5/G,0}, {0.5*G,0.5,0,0.5/G} };
	
	private final static int allGroups4[][] = new int[][] {
		{3,3,3}, {3,3,4}, {4,3,3}, {3,4,3}, {3,3,5}, {5,3,3} };
	// indexed like allGroups4: [3,3,4]->gen16, [3,4,3]->gen24, [3,3,5]->gen120, others null
	private final static double quatGen[][][] = new double[][][] {
		null, gen16, null, gen24, gen120, null	
	};

	private int grpIndex;
	
	private int flags;
	private boolean bIncludeReflections;

	private PolytopeFactory.VertInfo vertInfo;
	private double faceSchlafliDouble;

	private FullPolytope poly3d;
	private double poly3dEdgeLen;
	private double[][] poly3dCoords;
	private double[][][] poly3dTransforms;
	private double sectionZ, sectionR3;
	private double[][] sectionVerts;
	private int[] sectionVertIndices;
	private TransformFromAngle tfa = new TransformFromAngle(4);

	/**
	 * [0] is the face transform, and [1] and [2] are the two vertex-figure transforms.
	 */
	private double[][][] transforms;
	private int[][] maybeExpandedVertPermuts; // either vertInfo.permut or expanded with partial symmetry
	/**
	 * These are per dimension 1..4: the index of each orbit's first element and that orbit's size.
	 */
	private int[][] firstElem, counts;
	private double[] mftWrk1 = new double[4];
	private double[] mftWrk2 = new double[4];
	private double[][] g34tWk1 = new double[4][4];
	private double[][] g34tWk2 = new double[4][4];
	private double[][] mvftWk1 = new double[4][4];
	private ArrayList<MyCompound> all4dCompounds;
	
	public static class MyCompound {
		public boolean bIncludeReflections;
		
		// vertex X includes subPolyVertCount vertices from the subpolytope
		// corresponding to sectionVertIndices[vertMap[X]] where X goes from
		// 0..2 in vertMap
		public int subPolyVertCount;
		public int[] vertMap;
		
		public int[][] firstElem;
		public int[][] counts;
		public int pruneLevel;
		public FullPolytope polytope;
		// If there are multiple 4D compounds that consist of the
		// same polytope inscribed in different places within the
		// compound, just one can be the standard one.
		public FullPolytope stdPolytope;
	}
	
	/** Makes a set of compounds that represent mutually symmetric ways of
	 * combining polytopes.
	 * @return A record for each way found to combine the polytopes
	 */
	public MyCompound[] makeParamCompound(int group[], double param[], RegularPolytopeID componentID, int flags) {
		grpIndex = checkGroup(group);
		if (grpIndex < 0)
			throw new IllegalArgumentException("grp");
	
		if (param.length != 4)
			throw new IllegalArgumentException("param");
		
		RegularPolytopeInfo polyInfo = checkComponent(componentID);
		if (polyInfo == null)
			throw new IllegalArgumentException("componentID");
	
		if (! checkFlags(flags))
			throw new IllegalArgumentException("flags");
	
		// Only [3,3,4], [3,4,3] and [3,3,5] have quaternion generators in quatGen.
		if ((flags & (FLAG_PARTIAL_SYMMETRY_L|FLAG_PARTIAL_SYMMETRY_R)) != 0
				&& quatGen[grpIndex] == null)
			throw new IllegalArgumentException("grp not allowed with partial symmetry");
	
		this.flags = flags;
		bIncludeReflections = ((flags & FLAG_INCLUDE_REFLECTIONS) != 0);

		PolytopeFactory.SymmInfo symmInfo = PolytopeFactory.make4DGenerators(group[0], group[1], group[2]);
		vertInfo = PolytopeFactory.makeVertTransforms(symmInfo.xforms, normalizeParam(param), 4);
		RegularCompoundFactory.normalizeVertices(vertInfo.verts, 4);
		
		if ((flags & FLAG_PARTIAL_SYMMETRY_L) != 0) {
			maybeExpandedVertPermuts = getQuatVertPermuts(true);
		} else if ((flags & FLAG_PARTIAL_SYMMETRY_R) != 0) {
			maybeExpandedVertPermuts = getQuatVertPermuts(false);
		} else {
			maybeExpandedVertPermuts = vertInfo.permut;
		}
		if (bIncludeReflections) {
			int cValidPermuts = maybeExpandedVertPermuts.length;
			int[][] expandedPermuts = new int[cValidPermuts+1][];
			System.arraycopy(maybeExpandedVertPermuts, 0, expandedPermuts, 0, cValidPermuts);
			// The reflection's vertex permutation is appended as one more generator, so element
			// orbits also include mirror images.
			expandedPermuts[cValidPermuts] = RegularCompoundFactory.getVertexPermutFromMatrix(symmInfo.reflections[3], vertInfo.verts, 4);
			maybeExpandedVertPermuts = expandedPermuts;
		}
		
		// This is p of the component's {p,q,r}, the number of sides per face.
		faceSchlafliDouble = polyInfo.getSchlafliValues()[0].doubleValue();
		loadVFpolytope(polyInfo);
		
		loadSection();
		checkForEdgeMatches();
		
		MyCompound compounds[] = new MyCompound[all4dCompounds.size()];
		
		all4dCompounds.toArray(compounds);
		return compounds;
	}
	
	private int[][] getQuatVertPermuts(boolean leftMult) {
		double[][] gen = quatGen[grpIndex];
		double[][] verts = vertInfo.verts;
		int[][] permuts = new int[gen.length][verts.length];
		double[] wrk = new double[4];
		
		for (int iGen = 0; iGen < gen.length; iGen++) {
			double[] g = gen[iGen];
			int[] permut = permuts[iGen];
			for (int iVert = 0; iVert < verts.length; iVert++) {
				// True puts the generator on the left (g*v), and false on the right (v*g).
				if (leftMult) {
					Isoclinic.quatMultiply(g, verts[iVert], wrk);
				} else {
					Isoclinic.quatMultiply(verts[iVert], g, wrk);
				}
				// Each product must land on an existing vertex within ERROR_MARGIN per component.
				// Otherwise the generator is not a symmetry of this vertex set.
				int iResult = findQuat(wrk, verts);
				if (iResult < 0)
					throw new RuntimeException("generator inconsistent with verts");
				permut[iVert] = iResult;
			}
		}
		return permuts;
	}
	
	private int checkGroup(int[] grp) {
		if (grp.length != 3)
			return -1;
		
		// go backwards through the group list and take the last matching entry.
		comparison:
		for (int grpIndex = allGroups4.length-1; grpIndex >= 0; --grpIndex) {
			int[] compareWith = allGroups4[grpIndex];
			for (int ix = 0; ix < 3; ++ix) {
				if (compareWith[ix] != grp[ix])
					continue comparison;
			}
			return grpIndex;
		}
		return -1;
	}

	private boolean checkFlags(int flags) {
		// Rejects any bit outside ALL_FLAGS.
		if ((flags | ALL_FLAGS) != ALL_FLAGS)
			return false;
		// The left and right partial symmetries cannot be combined.
		if ((flags & (FLAG_PARTIAL_SYMMETRY_L | FLAG_PARTIAL_SYMMETRY_R)) == (FLAG_PARTIAL_SYMMETRY_L | FLAG_PARTIAL_SYMMETRY_R))
			return false;
		return true;
	}

	private RegularPolytopeInfo checkComponent(RegularPolytopeID id) {
		RegularPolytopeInfo info = RegularPolytopeInfo.getInfo(id);
		if (info == null)
			return null;
		
		if (info.getDim() != 4)
			return null;
		
		if (info.isCompound())
			return null;
		
		return info;
	}

	// Given the first three vertices, figures out if the rest of the
	// vertices of the 3D polytope can be found on the section, and
	// if so, fills in the correct values of sectionVertIndices[].
	private boolean mapRemainingPolytopeVerts(int[] sectionVertIndices) {
		double[][] p3c = poly3dCoords;
		double[][] vsv = sectionVerts;
		double sp, dist;
		
		// Slots 0..2 were filled by mapPolytopeInitialVerts. Each remaining 3D vertex is fixed by
		// its dot products with those three.
		for (int pvix = 3; pvix < p3c.length; pvix++) {
			double[] p3cCur = p3c[pvix];
			boolean foundMatch = false;
			
			foundMatch:
			for (int csvix = 0; csvix < vsv.length; csvix++) {
				double[] sv = vsv[csvix];
				
				// compare sv to the 3d
				// coords for the first three vertices.
				for (int i = 0; i < 3; i++) {
					sp = PolytopeFactory.dotProduct(sv, vsv[sectionVertIndices[i]], 3);
					dist = Math.abs(p3cCur[i] - sp);

					if (dist > ERROR_MARGIN)
						continue foundMatch;
				}
				sectionVertIndices[pvix] = csvix;
				foundMatch = true;
				break;
			}

			// If there is no vertex on the section that
			// has the right distances to the first three
			// verts, this just isn't going to work.
			if (! foundMatch)
				return false;
		}
		return true;
	}
	
	private void makeVertexFigureTransforms(int[] sectionVertIndices) {
		double[][] mat34 = get3dTo4dTransform(sectionVertIndices);
		double[][] mat43 = mvftWk1;

		// calc mat43, 4d to 3d transform (the transpose of mat34)
		for (int iRow = 0; iRow < 4; iRow++) {
			double[] row = mat43[iRow];
			for (int iCol = 0; iCol < 4; iCol++) {
				row[iCol] = mat34[iCol][iRow];
			}
		}
		RegularCompoundFactory.transformMatrixFrom3dTo4d(poly3dTransforms[0], mat34, mat43, transforms[1], 4);
		RegularCompoundFactory.transformMatrixFrom3dTo4d(poly3dTransforms[1], mat34, mat43, transforms[2], 4);
	}
	
	private double[][] get3dTo4dTransform(int[] sectionVertIndices) {
		double[][] ver4 = vertInfo.verts;
		double[][] ver3 = poly3d.verts;
		double[][] mat34;
		double[][] mat43 = g34tWk1;
		double[][] u = g34tWk2;
		double x;

		// Set up transformation matrices
		x = sectionZ/sectionR3;
		for (int iRow = 0; iRow < 3; iRow++) {
			System.arraycopy(ver3[iRow], 0, mat43[iRow], 0, 3);
			// The fourth coordinate z/r lifts each unit 3D vertex onto the section height in the
			// same scale as sectionVerts.
			mat43[iRow][3] = x;
			// Double lookup: the parameter maps 3D vertex to section slot, and the field maps
			// section slot to 4D vertex index. Both arrays share a name, so the "this." here is
			// required.
			System.arraycopy(ver4[this.sectionVertIndices[sectionVertIndices[iRow]]], 0, u[iRow], 0, 4);
		}
		
		Arrays.fill(mat43[3], 0);
		mat43[3][3] = 1;

		System.arraycopy(ver4[0], 0, u[3], 0, 4);

		RegularCompoundFactory.orthonormalize(mat43, 4);
		RegularCompoundFactory.orthonormalize(u, 4);
		
		// calc mat34, 3d to 4d transformation matrix
		// mat34 = transpose(mat43) * u

		mat34 = new double[4][4];
		double[] u2;
		double[] mat4u1;
		double x2;
		
		for (int iRow = 0; iRow < 4; iRow++) {
			mat4u1 = mat43[iRow];
			u2 = u[iRow];
			
			for (int iCol = 0; iCol < 4; iCol++) {
				double[] w2 = mat34[iCol];
				x2 = mat4u1[iCol];
				
				for (int i = 0; i < 4; i++) {
					w2[i] += (x2 * u2[i]);
				}
			}
		}

		return mat34;
	}
	
	private void makeFaceTransform(int[] sectionVertIndices) {
		double[][] ver = vertInfo.verts;
		int[] edge = poly3d.elems[1][0]; 
		int end1Ix = this.sectionVertIndices[sectionVertIndices[edge[0]]];
		int end2Ix = this.sectionVertIndices[sectionVertIndices[edge[1]]];
		double[] center1 = mftWrk1;
		double[] center2 = mftWrk2;
		
		// These are the midpoints of the 4D edges from vertex 0 to the two ends of the vertex
		// figure's first edge.
		RegularCompoundFactory.vecAverage(ver[0], ver[end1Ix], center1, 4);
		RegularCompoundFactory.vecAverage(ver[0], ver[end2Ix], center2, 4);
		
		tfa.makeTransformFromAngle(ver[0], center1, center2, transforms[0]);
	}
	
	private int[][] makeElems(FullPolytope poly, int[][] prevPermut, int dim) {
		int[][] elems = poly.elems[dim];
		int[] elem0 = elems[0];	
		PolytopeFactory.ElemInfo elemInfo = null;
		int iOrbitElem = 0;
		int iElem, nextElemIndex;
		int cGroups = 0;
		
		HashMap seenElems = new HashMap();
		Elem probe = new Elem(elem0, elem0.length, 0);
		Elem insert, hit;
		int[] elem;
		int[] ixMappings = new int[elems.length];
		
		nextElemIndex = 0;
		for (iElem = 0; iElem < elems.length; iElem++) {
			elem = elems[iElem];
			
			probe.sub = elem;
			// The probe is reused for each lookup with its sub array swapped in place, so its hash
			// is recomputed first.
			probe.computeHashCode();
			hit = (Elem) seenElems.get(probe);
			if (hit != null) {
				ixMappings[iElem] = hit.index;
			} else {
				// An element not seen before takes the index where its new orbit starts, and
				// elements already in an orbit take that member's index.
				ixMappings[iElem] = nextElemIndex;
				PolytopeFactory.ElemInfo newElemInfo = PolytopeFactory.makeElemTransforms(prevPermut, elem, false);
				
				for (iOrbitElem = 0; iOrbitElem < newElemInfo.elems.length; iOrbitElem++) {
					elem = newElemInfo.elems[iOrbitElem];
					insert = new Elem(elem, elem.length, nextElemIndex);
					seenElems.put(insert, insert);
					nextElemIndex++;
				}
				
				// firstElem and counts grow by one entry per new orbit. This records where each
				// orbit begins and how many elements it has.
				if (firstElem[dim] == null) {
					cGroups = 0;
					firstElem[dim] = new int[cGroups+1];
					counts[dim] = new int[cGroups+1];
				} else {
					cGroups = firstElem[dim].length;
					int[] newFirstElem = new int[cGroups+1];
					System.arraycopy(firstElem[dim], 0, newFirstElem, 0, cGroups);
					firstElem[dim] = newFirstElem;
					int[] newCounts = new int[cGroups+1];
					System.arraycopy(counts[dim], 0, newCounts, 0, cGroups);
					counts[dim] = newCounts;
				}
				firstElem[dim][cGroups] = ixMappings[iElem];
				counts[dim][cGroups] = newElemInfo.elems.length;
				elemInfo = PolytopeFactory.combineElemInfo(elemInfo, newElemInfo);
			}
		}
		poly.elems[dim] = elemInfo.elems;
		// Parent elements store sorted child indices, so they must be renumbered and re-sorted to
		// match the regenerated list.
		if (dim < 4) {
			// The higher elems' numbering has to follow the
			// renumbered sub-elems.
			int[][] subElems = poly.elems[dim+1];
			for (int iThisElem = 0; iThisElem < subElems.length; iThisElem++) {
				int[] fullElem = subElems[iThisElem];
				for (int i = 0; i < fullElem.length; i++) {
					fullElem[i] = ixMappings[fullElem[i]];
				}
				Arrays.sort(fullElem);
			}
		}
		// This permutation acts on this level's elements and feeds the next level up.
		return elemInfo.permut;
	}

	private void makePolytopeFromVertexFigure(int[] sectionVertIndices) {
		transforms = new double[3][4][4]; // array for face + two vertex figures
		
		makeFaceTransform(sectionVertIndices);
		makeVertexFigureTransforms(sectionVertIndices);
			
		FullPolytope poly = RegularCompoundFactory.makeSubPolytope(transforms, vertInfo.verts[0], 4);
		int polyVertCount = poly.verts.length;
		int[] vertMap = RegularCompoundFactory.mapSubPolyVerts(poly.verts, vertInfo.verts, 4);
		if (vertMap == null)
			throw new RuntimeException("verts don't map");

		// The subpolytope's own vertex list is replaced by the full family vertex list, and its
		// edges are renumbered through vertMap. All orbits below then index the family vertices.
		poly.verts = vertInfo.verts;
		int[][] edges = poly.elems[1];
		for (int iThisEdge = 0; iThisEdge < edges.length; iThisEdge++) {
			int[] fullEdge = edges[iThisEdge];
			for (int i = 0; i < fullEdge.length; i++) {
				fullEdge[i] = vertMap[fullEdge[i]];
			}
			Arrays.sort(fullEdge);
		}

		int[][] prevPermut;
		firstElem = new int[5][];
		counts = new int[5][];
		
		prevPermut = maybeExpandedVertPermuts;
		
		// Generate, for each level up until the top, the
		// list of all the elements in that level.
		for (int iDim = 1; iDim <= 4; iDim++) {
			prevPermut = makeElems(poly, prevPermut, iDim);
		}

		int pruneLevel = prunePolytope(poly);
		// Unused elements are expected only with a partial symmetry flag. Without one, any pruning
		// aborts.
		if (pruneLevel > 0 && (flags & (FLAG_PARTIAL_SYMMETRY_L | FLAG_PARTIAL_SYMMETRY_R)) == 0)
			throw new RuntimeException("polytope was pruned at level "+pruneLevel);
		
		// If this 4D polytope is the same as one we've obtained from
		// the same 3D component but different coordinates within the
		// source compound, don't save it again.
		FullPolytope stdPoly = PolyUtils.copyPolytope(poly, true);
		standardizePolytope(stdPoly);
		
		int cExisting = all4dCompounds.size();
	
		for (int i = 0; i < cExisting; i++) {
			MyCompound existingCmp = all4dCompounds.get(i);
			// A negative result from polytopesEqual is treated as a match with an earlier
			// compound, and this one is dropped.
			if (PolyUtils.polytopesEqual(stdPoly, existingCmp.stdPolytope, false) < 0) {
				return;
			}
		}
		
		// The standardized copy is sorted, so duplicates would be adjacent. Only neighbours are
		// compared.
		checkForDupElems(stdPoly);
	
		MyCompound cmp = new MyCompound();
		cmp.bIncludeReflections = bIncludeReflections;
		cmp.polytope = poly;
		cmp.stdPolytope = stdPoly;
		cmp.firstElem = firstElem;
		cmp.vertMap = new int[3];
		for (int ix = 0; ix < 3; ++ix) {
			int sectionVertIx = sectionVertIndices[ix];
			cmp.vertMap[ix] = this.sectionVertIndices[sectionVertIx];
		}
		cmp.subPolyVertCount = polyVertCount;
		cmp.counts = counts;
		cmp.pruneLevel = pruneLevel;
		all4dCompounds.add(cmp);
	}

	// Assumes the first level-1 polytope vertices are already mapped.  Map the next one,
	// then if we haven't chosen all the vertices yet, recursively process more.
	private void mapPolytopeInitialVerts(int[] sectionVertIndices, int level) {
	
		double[] p3cCur = poly3dCoords[level];
		double[][] vsv = sectionVerts;
		double sp, dist;
		double[] sv;
	
		foundMatch:
		for (int csvix = 0; csvix < vsv.length; csvix++) {
			sv = vsv[csvix];
			
			// If this one is already mapped, we can't map it again.
			if (integerInArray(sectionVertIndices, csvix, level))
				continue;
			
			// compare sv to the 3d coords for the first <level> verts.
			for (int i = 0; i < level; i++) {
				sp = PolytopeFactory.dotProduct(sv, vsv[sectionVertIndices[i]], 3);
				dist = Math.abs(p3cCur[i] - sp);
	
				if (dist > ERROR_MARGIN)
					continue foundMatch;
			}

			// Every consistent choice recurses or is tried, so one call can add several compounds.
			// Symmetric duplicates are removed later by the standardized comparison.
			sectionVertIndices[level] = csvix;
			if (level < 2) {
				// check the next level.
				mapPolytopeInitialVerts(sectionVertIndices, level+1);
			} else {
				// Now we've got the first three mapped.  See if
				// we can come up with correspondences for all the rest.
				if (mapRemainingPolytopeVerts(sectionVertIndices)) {
					makePolytopeFromVertexFigure(sectionVertIndices);
				}
			}
		}
	}
	
	/** The 4D generator has been loaded.  Figure out all the ways this
	 *  3D polytope can be inscribed into it.
	 */
	private void checkForEdgeMatches() {
		all4dCompounds = new ArrayList<MyCompound>();
		int[] sectionVertIndices = new int[poly3d.verts.length];

		// Iterate over all possible mappings
		for (int v1ix = 0; v1ix < sectionVerts.length; v1ix++) {
			sectionVertIndices[0] = v1ix;
			mapPolytopeInitialVerts(sectionVertIndices, 1);
		}
	}

	/** Loads the section of the 4D vertices lying at the distance sectionZ
	 *  from vertex 0, in 3D coordinates scaled by 1/sectionR3.
	 */
	private void loadSection() {
		double x;
		
		// sectionZ is the dot product of vertex 0 with each vertex
		// of the section.
		x = Math.cos(Math.PI / faceSchlafliDouble) / poly3dEdgeLen;
		
		// With unit circumradius, an edge neighbour of vertex 0 lies at dot product z, and the
		// section through those neighbours has radius sqrt(1-z²). Matching that radius to the
		// scaled vertex figure gives z = 8x²-1. Example {4,3,3}: the tetrahedral vertex figure has
		// edge sqrt(8/3), so x = 0.7071/1.633 = 0.433, 8x² = 1.5 and z = 0.5, which is the
		// tesseract's neighbour dot product.
		sectionZ = 8*x*x - 1;
		sectionR3 = Math.sqrt(1 - sectionZ*sectionZ);
		
		// A zero radius would make the 1/sectionR3 scaling below divide by zero.
		if (sectionR3 < ERROR_MARGIN)
			throw new RuntimeException("r3 is zero");
		
		// Search the generated vertices for those lying on the section.

		double[][] ver4 = vertInfo.verts; 
		int vixCount;
		double v1v2d;
		
		vixCount = 0;
		// These are sized for the worst case where every vertex lies on the section, and only the
		// first vixCount entries are filled.
		double[][] sv = new double[ver4.length][];
		int[] iVertex = new int[sv.length];
		for (int n = 0; n < ver4.length; n++) {
			v1v2d = PolytopeFactory.dotProduct(ver4[0], ver4[n], 4);
			if (Math.abs(v1v2d - sectionZ) < ERROR_MARGIN) {
				sv[vixCount] = ver4[n];
				iVertex[vixCount] = n;
				vixCount++;
			}
		}
	
		// The 3D vertex figure needs at least as many section vertices as it has vertices.
		if (vixCount < poly3d.verts.length)
			throw new RuntimeException("not enough vertices in section");

		sectionVertIndices = new int[vixCount];
		System.arraycopy(iVertex, 0, sectionVertIndices, 0, vixCount);
		
		// Now set up the sectionVerts coords.
	
		double[][] v1RangeMatrix = getVertAlignmentMatrix(vertInfo.verts);
		double[] wrk = new double[4];
		x = 1/sectionR3;
		sectionVerts = new double[vixCount][3];
		
		for (int i = 0; i < vixCount; i++) {
			if (v1RangeMatrix == null) {
				// v[0] is already (1,0,0,0)
				System.arraycopy(sv[i], 0, wrk, 0, 4);
			} else {
				// After alignment, coordinates 1..3 span the section. Scaling them by 1/sectionR3
				// brings the section to unit radius, so dot products compare directly with
				// poly3dCoords.
				PolytopeFactory.vecTransform(v1RangeMatrix, sv[i], wrk, 4);
			}
			for (int j = 0; j < 3; j++) {
				sectionVerts[i][j] = x * wrk[j+1];
			}
		}
	}
		
	private void loadVFpolytope(RegularPolytopeInfo polyInfo) {
		SchlafliValue[] schlaflis = polyInfo.getSchlafliValues();
		RegularPolytopeInfo vfPolyInfo = RegularPolytopeFactory.getInfoForSchlafliValues(schlaflis[1], schlaflis[2]);
	
		if (vfPolyInfo == null)
			throw new RuntimeException("Failed to load VF polytope");
		
		poly3d = PolytopeFactory.makePolytope(vfPolyInfo.getID());
		RegularCompoundFactory.normalizeVertices(poly3d.verts, 3);
		poly3dEdgeLen = getEdgeLength(poly3d);

		double[][] p3v = poly3d.verts;
		int vertCount = p3v.length;
		poly3dCoords = new double[vertCount][3];
		for (int i = 0; i < vertCount; i++) {
			double[] vertCur = p3v[i];
			double[] coordsCur = poly3dCoords[i];
			for (int j = 0; j < 3; j++) {
				// Each row holds a vertex's dot products with 3D vertices 0, 1 and 2, the
				// reference used to match section vertices.
				coordsCur[j] = PolytopeFactory.dotProduct(vertCur, p3v[j], 3);
			}
		}
		
		// 3D reflection generators for the vertex figure
	
		int vfGrp[] = vfPolyInfo.parseGroup();
		PolytopeFactory.SymmInfo symm = PolytopeFactory.make3DGenerators(vfGrp[0], vfGrp[1]);
	
		// 3D symmetry transformation matrices built from the vertex figure's
		// transform strings.
	
		poly3dTransforms = new double[2][3][3]; // 2 transform matrices each with 3 rows and 3 columns
	
		double[][] p3h0 = new double[3][3];
		double[][] p3h1 = new double[3][3];
		String[] vfTransforms = vfPolyInfo.parseTransforms();
		String vftix;
		char vftixChar;
		char indChar = 'P';
		double[][] matTemp;
		
		for (int iVF = 0; iVF < poly3dTransforms.length; iVF++) {
			for (int iRow = 0; iRow < 3; iRow++) {
				Arrays.fill(p3h0[iRow], 0);
				p3h0[iRow][iRow] = 1;
			}
			vftix = vfTransforms[iVF];
			int nTransforms = vftix.length();
			for (int iSymm = 0; iSymm < nTransforms; iSymm++) {
				vftixChar = vftix.charAt(iSymm);
				// Each character is a generator index counted from 'P': 'P'=0, 'Q'=1, 'R'=2. The
				// product starts at the identity and takes the characters left to right.
				int symmIndex = vftixChar - indChar;
				PolytopeFactory.matrixMult(p3h0, symm.xforms[symmIndex], p3h1, 3);
				
				// The two scratch matrices swap instead of being reallocated.
				matTemp = p3h0;
				p3h0 = p3h1;
				p3h1 = matTemp;
			}
			// The product is stored, and the preallocated array comes back as scratch. The two
			// stored transforms are therefore always distinct arrays.
			matTemp = poly3dTransforms[iVF];
			poly3dTransforms[iVF] = p3h0;
			p3h0 = matTemp;
		}
	}
	
	private double[] normalizeParam(double[] param) {
		double sumSq = 0;
		for (int i = 0; i < 4; i++) {
			double t = param[i];
			sumSq += t*t;
		}
		
		// A length under 1e-4 cannot be scaled to unit length. Example: (1,1,1,1) becomes
		// (0.5,0.5,0.5,0.5).
		if (sumSq < ERROR_MARGIN)
			throw new IllegalArgumentException("param");
		
		sumSq = 1/Math.sqrt(sumSq);
		
		double[] result = new double[4];
		for (int i = 0; i < 4; i++)
			result[i] = param[i] * sumSq;
		
		return result;
	}
	
	private static double[][] getVertAlignmentMatrix(double[][] vert) {
		double[] v1 = vert[0];
		// A null result means no rotation is needed, and callers must copy coordinates unchanged.
		if (Math.abs(v1[0] - 1) < ERROR_MARGIN) {
			// already vert[0] is (1,0,0,0)
			return null;
		}
		
		double[] range1 = { 1-v1[0]*v1[0], -v1[0]*v1[1], -v1[0]*v1[2], -v1[0]*v1[3] };
		PolytopeFactory.normalizeVec(range1, 4);
		
		double[] vertBase0 = {1,0,0,0};
		double[] vertBase = new double[4];
		for (int i = 1; i < 4; i++)
			vertBase[i] = -v1[i];
		PolytopeFactory.normalizeVec(vertBase, 4);
		
		double[][] mat = new double[4][4];
		for (int iRow = 0; iRow < 4; iRow++) {
			mat[iRow][iRow] = 1;
			for (int iCol = 0; iCol < 4; iCol++) {
				// Adds rank-one terms to the identity inside the plane of vertex 0 and (1,0,0,0)
				// only, so the orthogonal complement is left unchanged. This relies on vert[0]
				// already having unit length.
				mat[iCol][iRow] += (vertBase0[iRow] - v1[iRow]) * v1[iCol]
				     + (vertBase[iRow] - range1[iRow]) * range1[iCol];
			 }
		}
		
		return mat;
	}
	
	/** Length of the polytope's first edge. */
	private static double getEdgeLength(FullPolytope poly) {
		// Uses the first edge only and relies on all edges of the regular vertex figure being
		// equal.
		int e2v[] = poly.elems[1][0]; 
		int v1ix = e2v[0], v2ix = e2v[1];
		double[][] ver = poly.verts;
		double[] v1 = ver[v1ix];
		double[] v2 = ver[v2ix];
	
		double te = 0;
		for (int ix = poly.dim-1; ix >= 0; --ix) {
			double d = v2[ix] - v1[ix];
			te += d*d;
		}
		return Math.sqrt(te);
	}
	
	private static boolean integerInArray(int[] ix, int val, int cElems) {
		for (int selemix = 0; selemix < cElems; selemix++) {
			if (ix[selemix] == val)
				return true;
		}
		return false;
	}
	
	/** Redirects each level's elements to only involve
	 *  those elements in the level below that are actually used.
	 * @param poly The polytope.
	 * @return The highest level at which anything was pruned, or 0.
	 */
	public static int prunePolytope(FullPolytope poly) {
		int pruned = 0;
		
		// Pruning goes top down, because dropping upper elements can leave lower ones
		// unreferenced. The first level pruned is the highest.
		for (int dim = poly.dim; dim > 0; dim--) {
			if (prunePolytopeAtLevel(poly, dim)) {
				if (pruned == 0)
					pruned = dim;
			}
		}
		return pruned;
	}
	
	private static boolean prunePolytopeAtLevel(FullPolytope poly, int dim) {
		int[][] elems = poly.elems[dim];
		int lowerElemCount, usedLowerElemCount;
		int[] elem;
		int elemix, ix;
		
		lowerElemCount = (dim > 1) ? poly.elems[dim-1].length : poly.verts.length;
		boolean[] used = new boolean[lowerElemCount];
		usedLowerElemCount = 0;
		
		for (elemix = elems.length-1; elemix >= 0; --elemix) {
			elem = elems[elemix];
			for (ix = elem.length-1; ix >= 0; --ix) {
				int subElemIx = elem[ix];
				if (! used[subElemIx]) {
					++usedLowerElemCount;
					used[subElemIx] = true;
				}
			}
		}
		
		if (usedLowerElemCount == lowerElemCount)
			return false;
		
		int[] ixMapping = new int[lowerElemCount];
		
		if (dim > 1) {
			int[][] lowerElems = poly.elems[dim-1];
			int[][] newElems = new int[usedLowerElemCount][];
			int cNextNewElem = 0;
			for (ix = 0; ix < lowerElemCount; ix++) {
				if (used[ix]) {
					newElems[cNextNewElem] = lowerElems[ix];
					ixMapping[ix] = cNextNewElem;
					++cNextNewElem;
				} else {
					ixMapping[ix] = -1;
				}
			}
			if (cNextNewElem != usedLowerElemCount)
				throw new RuntimeException("programming error");
			poly.elems[dim-1] = newElems;
		} else {
			double[][] verts = poly.verts;
			double[][] newVerts = new double[usedLowerElemCount][];
			int cNextNewElem = 0;
			for (ix = 0; ix < lowerElemCount; ix++) {
				if (used[ix]) {
					newVerts[cNextNewElem] = verts[ix];
					ixMapping[ix] = cNextNewElem;
					++cNextNewElem;
				} else {
					ixMapping[ix] = -1;
				}
			}
			if (cNextNewElem != usedLowerElemCount)
				throw new RuntimeException("programming error");
			poly.verts = newVerts;
		}
		
		for (elemix = elems.length-1; elemix >= 0; --elemix) {
			elem = elems[elemix];
			for (ix = elem.length-1; ix >= 0; --ix) {
				int subElemIx = elem[ix]; 
				if (subElemIx < 0)
					throw new RuntimeException("programming error");
				// Every surviving reference was marked used, so ixMapping never yields -1 here.
				elem[ix] = ixMapping[subElemIx];
			}
		}
		return true;
	}
	
	public static void standardizePolytope(FullPolytope poly) {
		// Dimensions go upward, so each level's references are renumbered before that level is
		// sorted in turn.
		for (int iDim = 1; iDim <= poly.dim; iDim++) {
			sortElems(poly, iDim);
		}
	}
	
	private static void sortElems(FullPolytope poly, int dim) {
		int[][] elems = poly.elems[dim];
		int elemCount = elems.length;
		int[][] newElems = new int[elemCount][];
		Integer[] indElems = new Integer[elemCount];
		
		for (int i = 0; i < elemCount; i++)
			indElems[i] = i;
		
		Arrays.sort(indElems, new IndirectElemComparator(elems));
		
		for (int i = 0; i < elemCount; i++) {
			newElems[i] = elems[indElems[i]];
		}
		poly.elems[dim] = newElems;
		
		// The top dimension has no parent level to renumber.
		if (dim > poly.dim-1)
			return;
		
		int[] mapping = new int[elemCount];
		for (int i = 0; i < elemCount; i++) {
			mapping[indElems[i]] = i;
		}
		
		int[][] aboveElems = poly.elems[dim+1];
		for (int i = 0; i < aboveElems.length; i++) {
			int[] elem = aboveElems[i]; 
			for (int j = 0; j < elem.length; j++) {
				elem[j] = mapping[elem[j]];
			}
			Arrays.sort(elem);
		}
	}
	
	private static class IndirectElemComparator implements Comparator<Integer> {
		private int[][] elems;
		
		IndirectElemComparator(int[][] elems) {
			this.elems = elems;
		}
		
		@Override
		public int compare(Integer ix1In, Integer ix2In) {
			int[] elem1 = elems[ix1In];
			int[] elem2 = elems[ix2In];
			int cv1, cv2, ct;
			
			// Lexicographic order, where a list that is a prefix of another sorts first.
			ct = Math.min(elem1.length, elem2.length);
			for (int i = 0; i < ct; i++) {
				cv1 = elem1[i];
				cv2 = elem2[i];
				
				if (cv1 < cv2)
					return -1;
				else if (cv1 > cv2)
					return 1;
			}
			if (elem1.length < elem2.length)
				return -1;
			else if (elem1.length > elem2.length)
				return 1;
			return 0;
		}
	};
	
	private static void checkForDupElems(FullPolytope poly) {
		for (int dim = 1; dim <= 4; dim++) {
			int[][] elems = poly.elems[dim];
			for (int ix = 1; ix < elems.length; ix++) {
				if (PolyUtils.elemsEqual(elems[ix], elems[ix-1]))
					throw new RuntimeException("duplicate elems");
			}
		}
	}
	
	private static int findQuat(double[] A, double[][] ary) {
		int cTotal = ary.length;
		for (int i = 0; i < cTotal; i++) {
			if (vectorsEqual(A, ary[i]))
				return i;
		}
		return -1;
	}
	
	private static boolean vectorsEqual(double[] v1, double[] v2) {
		int cElems = v1.length;
		if (v2.length != cElems)
			return false;
		
		for (int i = 0; i < cElems; i++) {
			if (Math.abs(v1[i] - v2[i]) > ERROR_MARGIN)
				return false;
		}
		return true;
	}
}
