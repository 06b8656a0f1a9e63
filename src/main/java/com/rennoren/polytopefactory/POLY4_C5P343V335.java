/*
 * Builds five compounds of five members each by splitting the 25-member compound POLY4_C25P343V335
 * into groups, in a left-handed and a right-handed variant, and writes the results as OFF files.
 * makeCompoundsOf5 is the main construction and picks the groups with the hard-coded leftMap and
 * rightMap tables. makeMap recomputes those tables from POLY4_C5P335V533R1/R2.
 * makeCompoundsOf5_alt1 and makeCompoundsOf5_alt2 build the same groups in two other ways, and
 * checkConsistency compares all of these. make5Color120Cell uses one compound to colour the cells
 * of the dual of POLY4_335 by group, and makeOffFiles exports every compound, optionally overlaid
 * on POLY4_335.
 */
package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.ElemCollapser;
import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyDual;
import com.rennoren.fullpolytope.PolyUtils;
import com.rennoren.quat.Isoclinic;
import com.rennoren.util.RandomColors;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

public class POLY4_C5P343V335 {
    /**
     * Absolute per-coordinate tolerance used by vertexEqual when matching computed dual vertices
     * against compound vertices.
     */
    private static final double ERROR_MARGIN = 0.000000001;
    /**
     * Golden ratio, about 1.618; it satisfies G*G = G + 1 and G*G + 1/(G*G) = 3.
     */
    private static final double G = 0.5 * (1.0 + Math.sqrt(5.0));
    /**
     * Row i lists, in ascending order, the indices (0..24) of the POLY4_C25P343V335 members that
     * form left-handed compound i; each of the 25 indices appears exactly once across the rows,
     * and checkConsistency confirms the table matches makeMap(false).
     */
    private static final int leftMap[][] =  { { 4, 10, 15, 17, 24 },
                                              { 1,  7,  9, 22, 23 },
                                              { 2,  3, 13, 14, 16 },
                                              { 6,  8, 11, 18, 21 },
                                              { 0,  5, 12, 19, 20 } };
    /**
     * Right-handed counterpart of leftMap, checked against makeMap(true); it also uses each index
     * 0..24 exactly once.
     */
    private static final int rightMap[][] = { {  0,  1,  3,  8, 24 },
                                              {  6, 10, 12, 16, 23 },
                                              { 14, 15, 18, 19, 22 },
                                              {  2,  4,  5,  9, 21 },
                                              {  7, 11, 13, 17, 20 } }; 
    /**
     * Reorder tables for the alternative constructions: entry i is the sub-compound index placed
     * at result position i, so both alternatives come out in the same order as makeCompoundsOf5.
     */
    private static final int alt1LeftMap[] = {0, 3, 1, 2, 4};
    private static final int alt1RightMap[] = {1, 4, 2, 3, 0};
    private static final int alt2LeftMap[] = {3, 1, 0, 4, 2};
    private static final int alt2RightMap[] = {0, 2, 4, 1, 3};


    /**
     * Two quaternions in (w, x, y, z) order, used as isoclinic generators in
     * makeCompoundsOf5_alt2; each has unit length because 1/4 + (G*G + 1/(G*G))/4 = 1/4 + 3/4 = 1.
     */
    private static final double[][] quatGen = { {0.5, G/2, 0.5/G, 0}, {G/2, 0.5, 0, 0.5/G} };

    public static void main(String[] args) {
        int index = 0;
        boolean right = false;
        // One random colour per compound group; the output file name is built from index and
        // right.
        float[][] c5 = new RandomColors().pickColors(5);
        String outDir = "E:/newbtemp/deleteme-off-files";
        make5Color120Cell(index, right, c5, outDir);
    }

    /**
     * Colours each cell of the dual of POLY4_335 by the compound member that owns the matching
     * vertex. The dual's cells follow the base polytope's vertex order, so the colour array, which
     * is indexed by the compound's vertices, is only valid after the vertex-order check below
     * passes.
     */
    private static void make5Color120Cell(int index, boolean right, float[][] color, String outDir) {
        // The compound is built in its familiar description, not the std desc, and only the chosen
        // index is kept.
        FullPolytope p = POLY4_C5P343V335.makeCompoundsOf5(right, false)[index];
        // ec[e] lists the indices, in the 120-entry colour array, reached from element e of the
        // compound, so each member's entries can be coloured directly.
        int[][] ec = ElemCollapser.collapse(p.elems, 3, 1);
        int cellColor[] = new int[120];
        OffExport.ColorInfo colorInfo = new OffExport.ColorInfo(5, cellColor, color);
        // After makeCompoundsOf5 prunes it, elems[4] holds exactly five members with 24 entries
        // each; anything else means the construction changed.
        int[][] orbitElems = p.elems[4];
        if (orbitElems.length != 5) throw new RuntimeException("programming error");
        for (int i = 0; i < 5; ++i) {
            int[] cells = orbitElems[i];
            if (cells.length != 24) throw new RuntimeException("programming error");
            for (int j = 0; j < 24; ++j) {
                int[] verts = ec[cells[j]];
                for (int k = 0; k < verts.length; ++k) {
                    cellColor[verts[k]] = i;
                }
            }
        }
        // Each colour must be used exactly 24 times, so 5 * 24 = 120 covers every slot; entries
        // left unset stay 0 and make colour 0's count too high.
        int[] check = new int[5];
        for (int i = 0; i < 120; ++i) {
            check[cellColor[i]]++;
        }
        for (int i = 0; i < 5; ++i) {
            if (check[i] != 24) throw new RuntimeException("programming error");
        }
        // The exported polytope is the dual of the plain POLY4_335, not of the compound, so the
        // compound only supplies the colouring.
        FullPolytope finalP = PolytopeFactory.makePolytope(RegularPolytopeID.POLY4_335);
        FullPolytope dual = new PolyDual().computeDual(finalP, 1.0);
        double[][] verts = dual.verts;
        // Normalize each vertex of the dual.
        for (int i = 0 ; i < verts.length; ++i) {
            PolytopeFactory.normalizeVec(verts[i], 4);
        }
        // Check that the compound's verts are in the same order as the base polytope's
        VertComparator vc = new VertComparator();
        // A single mismatch would shift colours onto the wrong dual cells, so the compound's
        // vertex order is compared position by position with the base polytope's.
        double[][] verts1 = p.verts;
        double[][] verts2 = finalP.verts;
        if (verts1.length != verts2.length) throw new RuntimeException("programming error");
        for (int i = 0; i < verts1.length; ++i) {
            if (vc.compare(verts1[i],verts2[i]) != 0) throw new RuntimeException("verts mismatch");
        }
        String name = "P533-5Color-" + (index + 1) + (right ? "R" : "L");
        OffExport.offExport(outDir + "/" + name + ".off", dual, true, colorInfo, name);
    }

    /**
     * Returns a deep copy of quatGen, so callers cannot change the generators used by
     * makeCompoundsOf5_alt2.
     */
    public static double[][] getQuatGen() {
        double[][] rval = new double[2][4];
        for (int i = 0; i < 2; ++i) {
            System.arraycopy(quatGen[i], 0, rval[i], 0, 4);
        }
        return rval;
    }

    /**
     * Writes one OFF file per compound, named C5P343V335T<n>R1 for left and R2 for right. With
     * includeBase the base POLY4_335 is drawn with the compound and the file name gets an X
     * prefix.
     */
    private static void makeOffFiles(boolean isRight, boolean includeBase, String outDir) {
        FullPolytope base = null;
        if (includeBase) {
            base = PolytopeFactory.makePolytope(RegularPolytopeID.POLY4_335);
        }
        FullPolytope[] p5 = makeCompoundsOf5(isRight, false);
        for (int i = 0; i < 5; ++i) {
            String name = "C5P343V335T" + (i + 1) + "R" + (isRight ? "2" : "1");
            String outFileName = outDir + "/" + (includeBase ? "X" : "") + name + ".off";
            try {
                PrintStream out = new PrintStream(outFileName);
                FullPolytope compound = p5[i];
                OffExport.ColorInfo colorInfo = OffExport.getCompoundColorInfo(compound);
                if (includeBase) {
                    // The base elements come first in the combined polytope, so black colour
                    // entries for all of its top-dimension elements are put in front of the
                    // compound's colours to keep the indices aligned.
                    compound = OffExport.combinePolytopes(base, compound);
                    colorInfo = OffExport.prependBlackColorInfo(colorInfo, base.elems[base.dim].length);
                }
                OffExport.offExport(out, compound, true, colorInfo, name);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("FileNotFoundException writing " + outFileName);
            }
        }
    }

    /**
     * Prints the computed maps in Java-source form, throws if the hard-coded maps differ, then
     * prints how each alternative construction's members pair with makeCompoundsOf5's.
     */
    private static void checkConsistency() {
        // Print the left and right maps computed from C5P335V533R1 and R2
        showMap("leftMap", makeMap(false));
        showMap("rightMap", makeMap(true));
        // Confirm the hardcoded maps agree with the computed ones
        compareMaps(leftMap, makeMap(false));
        compareMaps(rightMap, makeMap(true));
        // Compare the alternative constructions with makeCompoundsOf5
        checkAlt1Consistency(false);
        checkAlt1Consistency(true);
        checkAlt2Consistency(false);
        checkAlt2Consistency(true);
    }

    /**
     * @param isRight (return right-handed compound if true, left-handed compound if false)
     * @param withStdDesc (if true use std desc for compound, otherwise use familiar desc)
     */
    public static FullPolytope[]
    makeCompoundsOf5(boolean isRight, boolean withStdDesc) {
        // The cells of each compound are picked out of C25P343V335 by leftMap/rightMap,
        // which checkConsistency() verifies.
        RegularCompoundFactory rcf = new RegularCompoundFactory();
        // Each pass shares this polytope's data until it is copied, so it must stay unmodified
        // until the copies for i = 0..3 exist.
        FullPolytope compoundOrigin = rcf.makeCompound(RegularPolytopeID.POLY4_C25P343V335);
        FullPolytope[] rval = new FullPolytope[5];
        rval[0] = compoundOrigin;
        int[][] compoundMap = (isRight ? rightMap : leftMap);
        for (int i = 0; i < 5; ++i) {
            // Passes 0..3 work on copies and the last pass reuses and mutates compoundOrigin
            // itself; the rval[0] assigned above is replaced on the first pass.
            FullPolytope p = ((i < 4) ? PolyUtils.copyPolytope(compoundOrigin, withStdDesc) : compoundOrigin);
            rval[i] = p;
            int[] orbit = compoundMap[i];
            int[][] orbitElems = p.elems[4];
            // Only strip out the relevant cells, so extract them into a 
            // fresh array so that nothing in the current array is referenced.
            int[][] newElems = new int[5][];
            for (int j = 0; j < 5; ++j) {
                // orbit[j] is a member index into the unpruned 25-member list, so this must read
                // from the copy's own elems[4] before it is replaced.
                int[] newElem = orbitElems[orbit[j]];
                int[] freshNewElem = new int[newElem.length];
                System.arraycopy(newElem, 0,  freshNewElem, 0, newElem.length);
                newElems[j] = freshNewElem;
            }
            // The compound now keeps only the five selected members; pruning then drops
            // lower-dimensional elements they no longer use.
            p.elems[4] = newElems;
            // The flag is true for every pass when withStdDesc is false, and otherwise only for
            // the final pass, which works on compoundOrigin rather than on a copy.
            PolytopePruner.prunePolytope(p, !withStdDesc || (i == 4));
        }
        return rval;
    }

    /**
     * @param isRight (return right-handed compound if true, left-handed compound if false)
     */
    public static FullPolytope[]
    makeCompoundsOf5_alt1(boolean isRight) {
        // Builds the five compounds from ParamCompoundFactory2 with partial symmetry instead of
        // selecting members from POLY4_C25P343V335.
        int[] compoundMap = isRight ? alt1RightMap : alt1LeftMap;
        // As in alt2, right-handed compounds have the left-multiplying symmetry.
        ParamCompoundFactory2.MyCompound[] subCompounds =
            new ParamCompoundFactory2().makeParamCompound(new int[] {3, 3, 5}, new double[] {1, 0, 0, 0},
                                                          RegularPolytopeID.POLY4_343,
                                                          (isRight ? ParamCompoundFactory2.FLAG_PARTIAL_SYMMETRY_L
                                                                   : ParamCompoundFactory2.FLAG_PARTIAL_SYMMETRY_R));
        FullPolytope[] rval = new FullPolytope[5];
        for (int i = 0; i < 5; ++i) {
           // compoundMap reorders the factory's sub-compounds into makeCompoundsOf5's order;
           // checkAlt1Consistency prints the pairing that results.
           rval[i] = subCompounds[compoundMap[i]].polytope;
        }
        return rval;
    }

    /**
     * Splits POLY4_C25P343V335 into orbits under the group generated by the two quatGen isoclinic
     * matrices. Left-handed compounds use right isoclinic matrices and right-handed compounds use
     * left ones.
     */
    public static FullPolytope[]
    makeCompoundsOf5_alt2(boolean isRight) {
        int[] compoundMap = isRight ? alt2RightMap : alt2LeftMap;
        FullPolytope c25 = new RegularCompoundFactory().makeCompound(RegularPolytopeID.POLY4_C25P343V335);
        double[][][] genMatrices = new double[2][][];
        if (!isRight) {
            genMatrices[0] = Isoclinic.quatToRightIsoclinicMatrix(quatGen[0]);
            genMatrices[1] = Isoclinic.quatToRightIsoclinicMatrix(quatGen[1]);
        } else {
            genMatrices[0] = Isoclinic.quatToLeftIsoclinicMatrix(quatGen[0]);
            genMatrices[1] = Isoclinic.quatToLeftIsoclinicMatrix(quatGen[1]);
        }
        // Each orbit returned is one sub-compound; alt2LeftMap or alt2RightMap then puts them into
        // makeCompoundsOf5's order.
        FullPolytope[] subCompounds = CompoundOrbitSplitter.splitOrbits(c25, genMatrices);
        FullPolytope[] rval = new FullPolytope[5];
        for (int i = 0; i < 5; ++i) {
           rval[i] = subCompounds[compoundMap[i]];
        }
        return rval;
    }

    /**
     * @param isRight checking right-handed compounds if true, left-handed compounds if false
     */
    private static void checkAlt1Consistency(boolean isRight) {
        // Both constructions are copied and standardized before comparison, since their element
        // numbering may differ even when the shapes are equal.
        FullPolytope[] compounds1 = makeCompoundsOf5(isRight, false);
        // Standardize copies of both constructions so they can be compared.
        for (int i = 0; i < compounds1.length; ++i) {
            FullPolytope stdDesc = PolyUtils.copyPolytope(compounds1[i], true);
            PolyUtils.standardizePolytope(stdDesc, true);
            compounds1[i] = stdDesc;
        }
        FullPolytope[] compounds2 = makeCompoundsOf5_alt1(isRight);
        for (int i = 0; i < compounds2.length; ++i) {
            FullPolytope stdDesc = PolyUtils.copyPolytope(compounds2[i], true);
            PolyUtils.standardizePolytope(stdDesc, true);
            compounds2[i] = stdDesc;
        }
        System.out.println("checkAlt1Consistency(" + isRight + ")");
        for (int i = 0; i < compounds1.length; ++i) {
            // j is -1 when no alt1 compound equals compounds1[i]; the result is printed, not
            // asserted.
            int j = findPolytope(compounds2, compounds1[i]); 
            System.out.println("  compounds1[" + i + "] = compounds2[" + j + "]");
        }
    }

    /**
     * @param isRight checking right-handed compounds if true, left-handed compounds if false
     */
    private static void checkAlt2Consistency(boolean isRight) {
        FullPolytope[] compounds1 = makeCompoundsOf5(isRight, false);
        for (int i = 0; i < compounds1.length; ++i) {
            FullPolytope stdDesc = PolyUtils.copyPolytope(compounds1[i], true);
            PolyUtils.standardizePolytope(stdDesc, true);
            compounds1[i] = stdDesc;
        }
        FullPolytope[] compounds2 = makeCompoundsOf5_alt2(isRight);
        for (int i = 0; i < compounds2.length; ++i) {
            // Unlike the alt1 check, the alt2 results are copied with false before standardizing.
            FullPolytope stdDesc = PolyUtils.copyPolytope(compounds2[i], false);
            PolyUtils.standardizePolytope(stdDesc, true);
            compounds2[i] = stdDesc;
        }
        System.out.println("checkAlt2Consistency(" + isRight + ")");
        for (int i = 0; i < compounds1.length; ++i) {
            int j = findPolytope(compounds2, compounds1[i]);
            System.out.println("  compounds1[" + i + "] = compounds2[" + j + "]");
        }
    }

    /**
     * Linear search returning the first index whose polytope PolyUtils.polytopesEqual reports as
     * -1L against the target, or -1 if none does.
     */
    private static int findPolytope(FullPolytope[] list, FullPolytope polytope) {
        int k = list.length;
        for (int i = 0; i < k; ++i) {
            if (PolyUtils.polytopesEqual(list[i], polytope, true) == -1L) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param map1 compound map to compare
     * @param map2 compound map to compare
     */
    private static void compareMaps(int[][] map1, int[][] map2) {
        // Fails on the first difference in shape or value; it returns normally only for identical
        // maps.
        if (map1.length != map2.length) {
            throw new RuntimeException("map lengths are different");
        }
        for (int i = 0; i < map1.length; ++i) {
            int[] sub1 = map1[i];
            int[] sub2 = map2[i];
            if (sub1.length != sub2.length) {
                throw new RuntimeException("submap lengths are different");
            }
            for (int j = 0; j < sub1.length; ++j) {
                if (sub1[j] != sub2[j]) {
                    throw new RuntimeException("maps differ");
                }
            }
        }
    }

    /**
     * Prints a 5x5 map as a Java field declaration, so a recomputed table can be pasted into this
     * class; maps of any other size are not handled.
     */
    private static void showMap(String mapName, int[][] map) {
        System.out.println("private static final int " + mapName + "[][] = {");
        for (int i = 0; i < 5; ++i) {
            System.out.print("  { ");
            for (int j = 0; j < 5; ++j) {
                if (j > 0) {
                    System.out.print(',');
                }
                System.out.print(map[i][j]);
            }
            System.out.println(" },");
        }
        System.out.println("};");
    }

    /**
     * Recomputes leftMap or rightMap. Every vertex of the five-member compound is tagged with its
     * member number, and each of the 25 POLY4_C25P343V335 members is then assigned to the group
     * whose tagged vertex equals the first vertex of that member's dual. The dual is scaled by
     * 2^(-1/4), about 0.8409, so its vertex lands on a compound vertex.
     */
    private static int[][] makeMap(boolean isRight) {
        RegularCompoundFactory rcf = new RegularCompoundFactory();
        PolyDual pd = new PolyDual();
        FullPolytope c5 = rcf.makeCompound(isRight ? RegularPolytopeID.POLY4_C5P335V533R1
                                                   : RegularPolytopeID.POLY4_C5P335V533R2);
        // Sized for the compound's 600 vertices; -1 marks a vertex no member reaches, and indexing
        // with it later throws.
        int[] vert2Orbit = new int[600];
        Arrays.fill(vert2Orbit, -1);
        for (int i = 0; i < 5; ++i) {
            recurse(c5, vert2Orbit, i, i, 4);
        }
        FullPolytope c25 = rcf.makeCompound(RegularPolytopeID.POLY4_C25P343V335);
        FullPolytope[] cells = PolyUtils.splitCompoundPolytope(c25);
        int[][] rval = new int[5][5];
        for (int i = 0; i < 5; ++i) {
            Arrays.fill(rval[i], -1);
        }
        int[] count = new int[5];
        double ot8 = 1.0/Math.sqrt(Math.sqrt(2.0));
        for (int i = 0; i < cells.length; ++i) {
            FullPolytope cell = cells[i];
            FullPolytope dualCell = pd.computeDual(cell, ot8);
            double[] dualVert = dualCell.verts[0];
            // An exact match within ERROR_MARGIN is required, so a scale factor that does not
            // place the dual vertex on the compound makes this throw.
            int vi = findVertex(c5.verts, dualVert);
            if (vi < 0) {
                throw new RuntimeException("unable to find vertex");
            }
            int use = vert2Orbit[vi];
            // More than five members in one group overflow the row and throw; fewer leave -1
            // entries, which the sort below moves to the front.
            int j = count[use];
            count[use]++;
            rval[use][j] = i;
        }
        for (int i = 0; i < 5; ++i) {
            // Sorting makes each row independent of the order splitCompoundPolytope returns
            // members, matching the ascending rows of the hard-coded maps.
            Arrays.sort(rval[i]);
        }
        return rval;
    }

    /**
     * Walks from element no of dimension dim down through its sub-element index lists to dimension
     * 0 and tags each vertex reached with use. A vertex shared by two members keeps the tag of the
     * last walk that reaches it.
     */
    private static void recurse(FullPolytope p, int[] lookup, int use, int no, int dim) {
        if (dim == 0) {
            lookup[no] = use;
            return;
        }
        int[][] elems = p.elems[dim];
        int[] elem = elems[no];
        for (int i = 0; i < elem.length; ++i) {
            recurse(p, lookup, use, elem[i], dim-1);
        }
    }

    private static int
    findVertex(double[][] verts, double[] vert) {
        int k = verts.length;
        for (int i = 0; i < k; ++i) {
            if (vertexEqual(vert, verts[i])) {
                return i; 
            }
        }
        return -1;
    }

    /**
     * Only the first four coordinates are compared, each within ERROR_MARGIN, so both arrays need
     * at least four entries.
     */
    private static boolean vertexEqual(double[] a, double[] b) {
        for (int i = 0; i < 4; ++i) {
            if (Math.abs(a[i] - b[i]) > ERROR_MARGIN) {
                return false;
            }
        }
        return true;
    }
}
