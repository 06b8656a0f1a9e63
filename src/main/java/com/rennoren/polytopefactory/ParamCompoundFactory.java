package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.quat.Isoclinic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * Generates parametric compounds of 4D polytopes. Left copies of a base polytope are rotated by
 * (param * vertex), right copies by (vertex * conjugate(param)), and the resulting vertices and
 * elements are closed under the generators of the chosen symmetry group.
 * <p>
 * The "makeWhich" argument selects whether the left copies, the right copies or both are built.
 */
public class ParamCompoundFactory {
	// ======================================================================================================================
	// ======================================================================================================================
	// PUBLIC CONSTANTS
	// ======================================================================================================================
	// ======================================================================================================================

	/** value for "makeWhich" to make the left copy of the parametric compound. */
	public static final int MAKE_LEFT = 1;
	/** value for "makeWhich" to make the right copy of the parametric compound. */
	public static final int MAKE_RIGHT = 2;
	/** value for "makeWhich" to make left and right copies of the parametric compound. */
	public static final int MAKE_COMBINED = 3;

	/**
	 * Group identifier for polytopes with the {3,3,4} group.
	 */
	public static final int GRP_334 = 11;

	/**
	 * Group identifier for polytopes with the {3,4,3} group.
	 */
	public static final int GRP_343 = 12;

	/**
	 * Group identifier for polytopes with the {3,3,5} group.
	 */
	public static final int GRP_335 = 13;

	// ======================================================================================================================
	// ======================================================================================================================
	// INTERFACE METHODS
	// ======================================================================================================================
	// ======================================================================================================================

	/**
	 * Makes a parametric compound from a regular 4D polytope or regular compound.
	 *
	 * @param qid       the 4D polytope identifier.
	 * @param param     the rotation quaternion (4 components); it is normalized before use.
	 * @param makeWhich MAKE_LEFT, MAKE_RIGHT or MAKE_COMBINED.
	 * @return the constructed {@code FullPolytope}.
	 * @throws RuntimeException         if the polytope is not 4D.
	 * @throws IllegalArgumentException if the polytope group is not supported, {@code param} does not
	 *                                  have four components or is (nearly) zero, or {@code makeWhich}
	 *                                  is invalid.
	 */
	public FullPolytope makeParamCompound(
			RegularPolytopeID qid,
			double[] param,
			int makeWhich) {
		RegularPolytopeInfo info = RegularPolytopeInfo.getInfo(qid);
		if (info.getDim() != 4) {
			throw new RuntimeException("polytope is not 4D");
		}

		FullPolytope basePolytope;
		if (info.isCompound()) {
			RegularCompoundFactory rcf = new RegularCompoundFactory();
			basePolytope = rcf.makeCompound(qid);
		} else {
			RegularPolytopeFactory rf = new RegularPolytopeFactory();
			basePolytope = rf.makePolytope(qid);
		}

		int groupID = getGroupIdentifier(info.parseGroup());
		if (groupID < 0)
			throw new IllegalArgumentException("polytope group is not supported");

		return makeParamCompoundHelper(basePolytope, basePolytope, groupID, param, makeWhich);
	}

	/**
	 * Makes a combined parametric compound from separate left and right base polytopes.
	 *
	 * @param basePolytopeLeft  -- the base polychoron used to create the left copies.
	 * @param basePolytopeRight -- the base polychoron used to create the right copies.
	 * @param groupID           the group ID of the resulting compound.
	 * @param param             -- the rotation quaternion.
	 * @return the constructed {@code FullPolytope}.
	 */
	public FullPolytope makeParamCompound(
			FullPolytope basePolytopeLeft,
			FullPolytope basePolytopeRight,
			int groupID,
			double[] param) {
		return makeParamCompoundHelper(basePolytopeLeft, basePolytopeRight, groupID, param, MAKE_COMBINED);
	}

	/**
	 * Makes a parametric compound using the same base polytope for the left and right copies.
	 *
	 * @param basePolytope -- the base polychoron used to create the left and right copies
	 * @param groupID      the group ID of the resulting compound.
	 * @param param        -- the rotation quaternion.
	 * @param makeWhich    whether to make the left copies, the right copies, or both.
	 * @return the constructed {@code FullPolytope}.
	 */
	public FullPolytope makeParamCompound(
			FullPolytope basePolytope,
			int groupID,
			double[] param,
			int makeWhich) {
		return makeParamCompoundHelper(basePolytope, basePolytope, groupID, param, makeWhich);
	}

	// implementation
	private FullPolytope makeParamCompoundHelper(
			FullPolytope basePolytopeLeft,
			FullPolytope basePolytopeRight,
			int groupID,
			double[] param,
			int makeWhich) {
		if (param.length != 4)
			throw new IllegalArgumentException("param");

		checkMakeWhich(makeWhich);

		int genIndex = getGroupIndex(groupID);
		if (genIndex < 0)
			throw new IllegalArgumentException("group not supported");
		// These fields are overwritten on every call and then read by the helper methods. One
		// instance must therefore not run two builds at once; CTrans also shares the acvQuat and
		// acvConj scratch arrays.
		generators = gens[genIndex];
		this.makeWhich = makeWhich;

		// A null base is allowed only for the side that makeWhich leaves out.
		if ((makeWhich == MAKE_LEFT || makeWhich == MAKE_COMBINED) && basePolytopeLeft == null) {
			throw new NullPointerException("basePolytopeLeft");
		}
		if ((makeWhich == MAKE_RIGHT || makeWhich == MAKE_COMBINED) && basePolytopeRight == null) {
			throw new NullPointerException("basePolytopeRight");
		}
		basePolytopes = new FullPolytope[2];
		basePolytopes[0] = basePolytopeLeft;
		basePolytopes[1] = basePolytopeRight;

		param = normalizeParam(param);

		// do the vertex list
		// Result is double[2][][] -- index 0 contains vertices for the
		// left copies, index 1 the right.
		double[][][] lrBaseVerts = makeLRBaseVerts(param);
		// Every later index into fp.verts refers to the sorted, deduplicated order built here, so
		// edges and higher elements can only be mapped after this step.
		PolytopeFactory.VertInfo vi = makeVertInfo(lrBaseVerts);

		FullPolytope fp = new FullPolytope();
		fp.verts = vi.verts;

		// Only levels 1 to 4 are filled below. Vertices live in fp.verts, so elems[0] stays null.
		fp.elems = new int[5][][];
		fp.bIsTiling = false;
		fp.dim = 4;
		fp.bSeparateElements = false;

		// Map the base edges onto the combined vertex list, then build each
		// higher dimension from the one below it.
		int[][][] lrBaseElems = bothElems(basePolytopes, 1);
		// This rewrites base vertex indices into indices of the sorted combined vertex list. Edges
		// have no lower element level, so they take this path instead of makeLRBaseElems.
		int[][][] lrNewElemElems = makeLRBaseEdges(lrBaseElems, vi.verts, lrBaseVerts);

		PolytopeFactory.ElemInfo ei = makeElemInfo(vi.permut, lrNewElemElems);
		fp.elems[1] = ei.elems;

		// Each level is built from the one below. The sub-indices of a dim-level element refer to
		// the sorted list of dim - 1, and ei.permut from that level drives the closure, so edges
		// must be finished before the loop starts.
		for (int dim = 2; dim <= 4; dim++) {
			lrBaseElems = bothElems(basePolytopes, dim);
			// lrNewElemElems holds the previous level's base elements already rewritten into
			// combined indices. Each base sub-index is turned into a combined one by finding that
			// list in ei.elems.
			lrNewElemElems = makeLRBaseElems(lrBaseElems, ei.elems, lrNewElemElems);
			ei = makeElemInfo(ei.permut, lrNewElemElems);
			fp.elems[dim] = ei.elems;
		}

		return fp;
	}

	/*
	 * Get the matching subelement list from both (nullable) bases, as an array of
	 * 2
	 */
	private static int[][][] bothElems(FullPolytope[] basePolytopes, int dim) {
		// A side whose base is null keeps a null entry. The callers skip that side through
		// makeWhich.
		int[][][] lrBaseElems = new int[2][][];
		if (basePolytopes[0] != null)
			lrBaseElems[0] = basePolytopes[0].elems[dim];
		if (basePolytopes[1] != null)
			lrBaseElems[1] = basePolytopes[1].elems[dim];
		return lrBaseElems;
	}

	/**
	 * Collects the base elements of the sides being built and closes the set under the generator
	 * permutations of the level below. It then sorts the set with ElemSort1 and returns it with
	 * the permutation each generator induces on that sorted order. vertPermut[p] must index the
	 * level below.
	 */
	private PolytopeFactory.ElemInfo makeElemInfo(int[][] vertPermut, int[][][] lrBaseElems) {
		HashMap<Elem, Elem> elemIndex = new HashMap<>();
		ArrayList<Elem> elems = new ArrayList<>();

		// lookup is reused scratch. Its sub array grows but never shrinks, so subCount, not
		// sub.length, is the live length.
		Elem lookup = new Elem();
		lookup.sub = new int[2];

		for (int i = 0; i < 2; i++) {
			boolean bRight = (i == 1);
			if (bRight && makeWhich == MAKE_LEFT)
				continue;
			if (!bRight && makeWhich == MAKE_RIGHT)
				continue;

			int[][] baseElems = lrBaseElems[i];
			int baseElemCount = baseElems.length;

			for (int elem = 0; elem < baseElemCount; elem++) {
				int[] lrSub = baseElems[elem];
				if (lrSub.length > lookup.sub.length) {
					lookup.sub = new int[lrSub.length];
				}
				// Lists from makeLRBaseEdges and makeLRBaseElems are already sorted, so the copied
				// key is canonical without another sort.
				System.arraycopy(lrSub, 0, lookup.sub, 0, lrSub.length);
				lookup.subCount = lrSub.length;
				lookup.computeHashCode();

				if (elemIndex.get(lookup) == null) {
					Elem indexElem = new Elem(lookup.sub, lookup.subCount, elems.size());
					elemIndex.put(indexElem, indexElem);
					elems.add(indexElem);

					/*
					 * Close the set under the generator permutations; newly added elements are
					 * appended and visited in turn.
					 */
					for (int cur = elems.size() - 1; cur < elems.size(); cur++) {
						Elem curElem = elems.get(cur);
						for (int p = 0; p < generators.length; p++) {
							// applyPermut sorts the image, so the same set of subelements reached
							// through different generators hashes and compares equal.
							applyPermut(vertPermut[p], curElem, lookup);

							lookup.computeHashCode();
							/*
							 * OK, is this a unique (ie not-in-the-map) element?
							 */
							if (elemIndex.get(lookup) == null) {
								Elem newElem = new Elem(lookup.sub, lookup.subCount, elems.size());
								elemIndex.put(newElem, newElem);
								elems.add(newElem);
							}
						}
					}

				}

			} // for elem

		} // for i (left and right)

		int elemSize = elems.size();
		Elem[] elemArray = new Elem[elemSize];
		elems.toArray(elemArray);
		Comparator<Elem> elemSort = new ElemSort1();
		// After this sort an element's position is its final index. The permutations below and the
		// binary searches in makeLRBaseElems depend on this order.
		Arrays.sort(elemArray, elemSort);

		/*
		 * Copy out the sorted elements, then for each generator find the index each
		 * element is permuted to.
		 */
		int[][] elemElemArray = new int[elemSize][];

		for (int i = 0; i < elemSize; i++) {
			Elem curElem = elemArray[i];
			int[] sub = curElem.sub;
			// The copy is trimmed to subCount because sub can be longer than its live length. An
			// exact-length array is shared, not copied.
			if (sub.length == curElem.subCount) {
				elemElemArray[i] = elemArray[i].sub;
			} else {
				elemElemArray[i] = new int[curElem.subCount];
				System.arraycopy(sub, 0, elemElemArray[i], 0, curElem.subCount);
			}
		}

		PolytopeFactory.ElemInfo ei = new PolytopeFactory.ElemInfo();
		ei.elems = elemElemArray;

		int[][] elemPermutationArray = new int[generators.length][elemSize];

		for (int i = 0; i < generators.length; i++) {
			int[] extPermut = elemPermutationArray[i];
			for (int cur = 0; cur < elemSize; cur++) {
				applyPermut(vertPermut[i], elemArray[cur], lookup);
				lookup.computeHashCode();
				// The set is closed under the generators, so every image must be found here.
				int idx = Arrays.binarySearch(elemArray, lookup, elemSort);
				if (idx < 0) {
				    throw new RuntimeException("programming error");
				}
				extPermut[cur] = idx;
			}
		}

		ei.permut = elemPermutationArray;
		return ei;

	}

	/**
	 * Writes the image of fromElem under permut into toElem and sorts it into canonical order.
	 * toElem.sub must already hold at least subCount entries.
	 */
	private void applyPermut(int[] permut, Elem fromElem, Elem toElem) {
		int subLen = fromElem.subCount;
		if (fromElem.sub.length < subLen) {
			fromElem.sub = new int[subLen];
		}
		toElem.subCount = subLen;

		for (int i = 0; i < subLen; i++) {
			int fromI = fromElem.sub[i];
			int toI = permut[fromI];
			toElem.sub[i] = toI;
		}
		Arrays.sort(toElem.sub, 0, toElem.subCount);
	}

	/**
	 * Returns the sorted, deduplicated vertices of all built copies. For each generator, it also
	 * returns the sorted index each vertex is sent to.
	 */
	private PolytopeFactory.VertInfo makeVertInfo(double[][][] lrBaseVerts) {
		/*
		 * Each vertex of each base is added to a hashmap and then closed under the
		 * generators. Anything not already present is added to the map and appended to
		 * the list, so the inner loop keeps running until no new vertices appear.
		 */
		HashMap<Vert, Vert> vertIndex = new HashMap<>();
		ArrayList<Vert> verts = new ArrayList<>();

		Vert lookup = new Vert(0, 0, 0, 0);

		for (int i = 0; i < 2; i++) {
			boolean bRight = (i == 1);
			if (bRight && makeWhich == MAKE_LEFT)
				continue;
			if (!bRight && makeWhich == MAKE_RIGHT)
				continue;

			double[][] baseVerts = lrBaseVerts[i];
			int baseVertCount = baseVerts.length;

			for (int j = 0; j < baseVertCount; j++) {
				double[] baseVert = baseVerts[j];

				System.arraycopy(baseVert, 0, lookup.coords, 0, 4);
				lookup.computeHashCode();
				// The map matches coordinates rounded to steps of 1e-8. A hit is accepted only if
				// vertComparator also reports the two as equal.
				Vert vert = vertIndex.get(lookup);

				/*
				 * If the vertex is already present, do nothing
				 */
				if (vert != null && vertComparator.compare(vert.coords, lookup.coords) == 0) {
					continue;
				} else {
					Vert indexVert = new Vert(verts.size(), i, -1, j);

					System.arraycopy(baseVert, 0, indexVert.coords, 0, 4);
					indexVert.computeHashCode();
					vertIndex.put(indexVert, indexVert);
					verts.add(indexVert);

					/*
					 * Close the set under the generators; newly added vertices are appended and
					 * visited in turn.
					 */
					for (int cur = verts.size() - 1; cur < verts.size(); cur++) {
						Vert curVert = verts.get(cur);
						for (int p = 0; p < generators.length; p++) {
							CTrans(generators[p], curVert.coords, lookup.coords);

							lookup.computeHashCode();
							vert = vertIndex.get(lookup);
							/*
							 * OK, is this a unique (ie not-in-the-map) element?
							 */
							if (vert != null && vertComparator.compare(vert.coords, lookup.coords) == 0) {
								continue;
							}
							Vert newVert = new Vert(verts.size(), i, -1, j);

							System.arraycopy(lookup.coords, 0, newVert.coords, 0, 4);
							newVert.computeHashCode();
							vertIndex.put(newVert, newVert);
							verts.add(newVert);
						}
					}
				}
			} // for j
		} // for i (left and right)

		int vertSize = verts.size();
		Vert[] vertArray = new Vert[vertSize];
		verts.toArray(vertArray);
		Comparator<Vert> vertSort = new VertSort1();
		// Sorting with vertComparator and keeping one of each run of equal neighbours removes
		// duplicates the hash map missed. For example, 1.49999999e-8 and 1.50000001e-8 round to
		// the quanta 1 and 2 and land in different buckets.
		Arrays.sort(vertArray, vertSort);

		// Count unique values and compact them to the front:
		int uniqVert = 1;
		// vertArray[0] is read unconditionally, so at least one base vertex must exist on a side
		// being built.
		Vert prevVert = vertArray[0];
		for (int i = 1; i < vertSize; i++) {
			Vert curVert = vertArray[i];
			if (vertSort.compare(curVert, prevVert) != 0) {
				prevVert = curVert;
				vertArray[uniqVert] = curVert;
				uniqVert++;
			}
		}

		double[][] vertVertArray = new double[uniqVert][];

		for (int i = 0; i < uniqVert; i++) {
			vertVertArray[i] = vertArray[i].coords;
		}

		PolytopeFactory.VertInfo vi = new PolytopeFactory.VertInfo();
		vi.verts = vertVertArray;

		// At this stage we have an index of verts and then we run through them and
		// double check that all the permutations are in our table; else something is
		// wrong!

		double[] permutedVec = new double[4];
		// vertPermutationArray[g][i] is the sorted index of the image of vertex i under generator
		// g. makeElemInfo uses it to permute edges.
		int[][] vertPermutationArray = new int[generators.length][uniqVert];

		for (int i = 0; i < generators.length; i++) {
			double[] gen = generators[i];
			int[] extPermut = vertPermutationArray[i];
			for (int cur = 0; cur < uniqVert; cur++) {
				CTrans(gen, vertVertArray[cur], permutedVec);
				// The search is valid because VertSort1 sorted the array with the same
				// vertComparator.
				int idx = Arrays.binarySearch(vertVertArray, permutedVec, vertComparator);
				if (idx < 0) {
				    throw new RuntimeException("programming error");
				}
				extPermut[cur] = idx;
			}

		}

		vi.permut = vertPermutationArray;
		return vi;
	}

	private int[][][] makeLRBaseEdges(int[][][] lrBaseElems, double[][] verts, double[][][] lrBaseVerts) {
		int[][][] lrNewElemElems = new int[2][][];
		for (int i = 0; i < 2; i++) {
			boolean bRight = (i == 1);
			if (bRight && makeWhich == MAKE_LEFT)
				continue;
			if (!bRight && makeWhich == MAKE_RIGHT)
				continue;

			double[][] baseVerts = lrBaseVerts[i];
			int[][] baseEdges = lrBaseElems[i];
			int baseEdgeCount = baseEdges.length;
			int[][] newEdges = new int[baseEdgeCount][];
			lrNewElemElems[i] = newEdges;
			for (int j = 0; j < baseEdgeCount; j++) {
				int[] baseEdge = baseEdges[j];
				int[] newEdge = new int[baseEdge.length];
				newEdges[j] = newEdge;
				for (int k = 0; k < baseEdge.length; k++) {
					int vertIndex = baseEdge[k];
					double[] vert = baseVerts[vertIndex];
					// Every rotated base vertex was added in makeVertInfo, so the search must find
					// it in the sorted list.
					int newVertIndex = Arrays.binarySearch(verts, vert, vertComparator);
					if (newVertIndex < 0) {
					    throw new RuntimeException("programming error");
					}
					newEdge[k] = newVertIndex;
				}
				// Sorted so that the edge matches the canonical form that applyPermut produces.
				Arrays.sort(newEdge);
			}
		}
		return lrNewElemElems;
	}

	private int[][][] makeLRBaseElems(int[][][] lrBaseElems, int[][] elems, int[][][] lrPrevElems) {
		int[][][] lrNewElemElems = new int[2][][];
		for (int i = 0; i < 2; i++) {
			boolean bRight = (i == 1);
			if (bRight && makeWhich == MAKE_LEFT)
				continue;
			if (!bRight && makeWhich == MAKE_RIGHT)
				continue;

			int[][] prevElems = lrPrevElems[i];
			int[][] baseElems = lrBaseElems[i];
			int baseElemCount = baseElems.length;
			int[][] newElems = new int[baseElemCount][];
			lrNewElemElems[i] = newElems;
			for (int j = 0; j < baseElemCount; j++) {
				int[] baseElem = baseElems[j];
				int[] newElem = new int[baseElem.length];
				newElems[j] = newElem;
				for (int k = 0; k < baseElem.length; k++) {
					int elemIndex = baseElem[k];
					int[] sub = prevElems[elemIndex];
					// This relies on elemComparator ordering int[] lists the same way ElemSort1
					// ordered elems.
					int newElemIndex = Arrays.binarySearch(elems, sub, elemComparator);
					if (newElemIndex < 0) {
					    throw new RuntimeException("programming error");
					}
					newElem[k] = newElemIndex;
				}
				Arrays.sort(newElem);
			}
		}
		return lrNewElemElems;
	}

	/**
	 * A side that makeWhich leaves out stays null in the result.
	 */
	private double[][][] makeLRBaseVerts(double[] param) {
		double[][][] lrBaseVerts = new double[2][][];

		/*
		 * Left copies are (param * vector)
		 */
		if (makeWhich == MAKE_LEFT || makeWhich == MAKE_COMBINED) {
			double[][] origVerts = basePolytopes[0].verts;
			int hLen = origVerts.length;
			double[][] baseVertsCopy = new double[hLen][4];
			for (int i = 0; i < hLen; i++) {
				Isoclinic.quatMultiply(param, origVerts[i], baseVertsCopy[i]);
			}
			lrBaseVerts[0] = baseVertsCopy;
		}

		/*
		 * Right copies are (vector * param^-1); for a unit quaternion the inverse is
		 * the conjugate.
		 */
		if (makeWhich == MAKE_RIGHT || makeWhich == MAKE_COMBINED) {
			double[][] origVerts = basePolytopes[1].verts;
			int hLen = origVerts.length;
			double[][] baseVertsCopy = new double[hLen][4];
			double[] paramInv = new double[4];
			conjugate(param, paramInv);

			for (int i = 0; i < hLen; i++) {
				Isoclinic.quatMultiply(origVerts[i], paramInv, baseVertsCopy[i]);
			}

			lrBaseVerts[1] = baseVertsCopy;
		}
		return lrBaseVerts;
	}

	// vOut = rotor * v * conjugate(rotor)
	private void CTrans(double[] rotor, double[] v, double[] vOut) {
		// Conjugation by a unit quaternion, so vertex lengths are kept. vOut must not be acvQuat
		// or acvConj.
		Isoclinic.quatMultiply(rotor, v, acvQuat);

		conjugate(rotor, acvConj);
		Isoclinic.quatMultiply(acvQuat, acvConj, vOut);

	}

	// ======================================================================================================================
	// ======================================================================================================================
	// STATIC PUBLIC UTILITIES
	// ======================================================================================================================
	// ======================================================================================================================

	/**
	 * @return true -> this polytope is supported by the param compound factory.
	 */
	public static boolean isOKParamPolytopeID(RegularPolytopeInfo info) {
		// These are the same dimension and group checks that makeParamCompound(RegularPolytopeID,
		// ...) applies.
		if (info.getDim() != 4)
			return false;

		int groupID = getGroupIdentifier(info.parseGroup());
		if (groupID < 0)
			return false;

		return true;
	}

	// ======================================================================================================================
	// ======================================================================================================================
	// IMPLEMENTATION UTILITIES
	// ======================================================================================================================
	// ======================================================================================================================

	private static int getGroupIdentifier(int[] group) {
		// Only three-entry group arrays can match.
		if (group.length != 3)
			return -1;

		// The returned ID is GRP_334 + row, so okgrp rows must stay in the order GRP_334, GRP_343,
		// GRP_335. For example, {3, 4, 3} matches row 1 and returns 12.
		for (int i = okgrp.length - 1; i >= 0; i--) {
			boolean bMatch = true;

			int[] okGroup = okgrp[i];
			for (int j = 0; j < 3; j++) {
				if (okGroup[j] != group[j]) {
					bMatch = false;
					break;
				}
			} // j in okGroup, group

			if (bMatch)
				return GRP_334 + i;
		} // for i in okgrp

		return -1;
	}

	private static int getGroupIndex(int groupID) {
		switch (groupID) {
			case GRP_334:
				return 0;
			case GRP_343:
				return 1;
			case GRP_335:
				return 2;
			default:
				return -1;

		}

	}

	private static void checkMakeWhich(int makeWhich) {
		/*
		 * Complain if not left, not right and not both
		 */
		switch (makeWhich) {
			case MAKE_LEFT:
			case MAKE_RIGHT:
			case MAKE_COMBINED:
				return;
			default:
				throw new IllegalArgumentException("makeWhich");
		}
	}

	private static double[] normalizeParam(double[] param) {
		/*
		 * Normalise the quaternion, and make sure it's valid.
		 */
		double pSum = 0.0;
		for (int i = 0; i < 4; i++) {
			double p = param[i];
			pSum += p * p;
		}
		// The test is on the squared length, so a param shorter than 1e-4 is rejected. For
		// example, (0, 0, 0, 5e-5) gives 2.5e-9.
		if (pSum < ERROR_MARGIN)
			throw new IllegalArgumentException("param");

		// Example: (1, 1, 0, 0) has squared length 2 and becomes (0.7071, 0.7071, 0, 0).
		pSum = 1.0 / Math.sqrt(pSum);
		double[] paramNorm = new double[4];
		for (int i = 0; i < 4; i++) {
			paramNorm[i] = param[i] * pSum;
		}
		// A new array is returned; the caller's param is left unchanged.
		return paramNorm;
	}

	private static void conjugate(double[] src, double[] dst) {
		dst[0] = src[0];
		dst[1] = -src[1];
		dst[2] = -src[2];
		dst[3] = -src[3];
	}

	// ======================================================================================================================
	// ======================================================================================================================
	// INNER CLASSES
	// ======================================================================================================================
	// ======================================================================================================================

	private static class Vert {
		private static double QUANT_FACTOR = 100000000.0;
		Vert(int index, int h, int k, int v) {
			this.index = index;
			this.h = h;
			this.k = k;
			this.v = v;
		}

		double[] coords = new double[4];
		long[] quant;
		int index;
		int h;
		int k;
		int v;

		/* working fields for private methods */
		int hashCode;

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Vert))
				return false;
			Vert vert = (Vert) o;
			// quant is read without a null check, so both Verts must have had computeHashCode
			// called.
			int qLen = quant.length;
			if (vert.quant.length != qLen)
				return false;
			for (int i = qLen - 1; i >= 0; i--) {
				if (quant[i] != vert.quant[i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Quantizes the coordinates and computes the hash code from them.
		 */
		void computeHashCode() {
			int coordsLen = coords.length;
			if (quant == null || quant.length != coordsLen) {
				quant = new long[coordsLen];
			}
			hashCode = 0;
			for (int i = 0; i < coordsLen; i++) {
				// Coordinates are rounded to multiples of 1e-8, so 0.123456789 becomes 12345679.
				// equals compares these quanta, so computeHashCode must run after every change to
				// coords and before any lookup.
				long d = Math.round(coords[i] * QUANT_FACTOR);
				hashCode ^= (int) (d ^ (d >>> 32));
				quant[i] = d;
			}
		}

	}

	private static class VertSort1 implements Comparator<Vert> {
		@Override
		public int compare(Vert x, Vert y) {
			return vertComparator.compare(x.coords, y.coords);
		}
	}

	private static class ElemSort1 implements Comparator<Elem> {
		@Override
		public int compare(Elem x, Elem y) {
			// The order is lexicographic on the live entries, then shorter first: {1, 2} < {1, 2,
			// 3} < {1, 3}.
			int cc = Math.min(x.subCount, y.subCount);
			for (int i = 0; i < cc; i++) {
				int c = x.sub[i];
				int d = y.sub[i];
				if (c < d)
					return -1;
				if (c > d)
					return 1;
			}
			if (x.subCount < y.subCount)
				return -1;
			if (x.subCount > y.subCount)
				return 1;
			return 0;
		}
	}

	// ======================================================================================================================
	// ======================================================================================================================
	// INSTANCE STATE
	// ======================================================================================================================
	// ======================================================================================================================
	// Which part to generate, left, right, both

	private int makeWhich;

	// generator quaternions of the selected symmetry group
	private double[][] generators;

	private static VertComparator vertComparator = new VertComparator();
	private static ElemComparator elemComparator = new ElemComparator();

	// left and right base polytopes
	private FullPolytope[] basePolytopes;

	// light pre-allocated working storage
	private double[] acvQuat = new double[4];
	private double[] acvConj = new double[4];
	private Random random;

	// ======================================================================================================================
	// ======================================================================================================================
	// CLASS STATE AND CONSTANTS
	// ======================================================================================================================
	// ======================================================================================================================

	private static final boolean bTestMode = false;
	private static final double ERROR_MARGIN = 1e-8;
	private static final double G = 0.5 * (1.0 + Math.sqrt(5.0)); // golden ratio
	private static final double sq2 = Math.sqrt(2);

	private static final int[][] okgrp = {
			{3, 3, 4}, //
			{3, 4, 3}, //
			{3, 3, 5}, //
	};

	/**
	 * Both rows are unit quaternions: 4 × 0.25 = 1 and 2 × 0.5 = 1.
	 */
	private static final double[][] genS1uS2uS3 = {
			{ //
					0.5, 0.5, 0.5, 0.5, //
			},
			{
					1.0 / sq2,
					1.0 / sq2,
					0.0,
					0.0
			}
	};

	/**
	 * Both rows have length 1: 0.25 + G²/4 + 1/(4G²) = 0.25 + 3/4, since G² + 1/G² = 3.
	 */
	private static final double[][] genS1uS2uS4 = {
			{0.5,
					G / 2.0,
					0.5 / G,
					0.0,
			},
			{G / 2.0,
					0.5,
					0.0,
					0.5 / G,
			}
	};

	/**
	 * Indexed by getGroupIndex. GRP_334 and GRP_343 share the first generator pair.
	 */
	private static final double[][][] gens = {
			genS1uS2uS3,
			genS1uS2uS3,
			genS1uS2uS4
	};

} // class end
