/*
 * Builds a compound of two regular polytopes by replicating a second polytope under a
 * four-dimensional symmetry group. The ID-based entry makes both seed shapes, chooses the group
 * from the first shape's group symbol and its compound parity, and passes a group constant on. The
 * constant becomes quaternion generator elements, with a reflector added for the reflective
 * variants. The second polytope is rotated so its first vertex matches a vertex of the first
 * polytope's first cell, then CompoundBuilder replicates it.
 */
package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyUtils;

public class CompoundComposer {

    /**
     * Added to a rotation-group id, this gives its reflective counterpart: 11→14, 12→15, 13→16.
     */
    private static final int GRP_334OFFSET = 3;
    /**
     * Parallel to grpXlat: row i of okgrp maps to grpXlat[i], so {3,3,4} and {4,3,3} both give 11,
     * and {3,3,5} and {5,3,3} both give 13.
     */
    private static final int[][] okgrp = {{3,3,4},{4,3,3},{3,4,3},{3,3,5},{5,3,3}};
    private static final int[] grpXlat = {11,11,12,13,13};

    public static final int GRP_334 = 11;
    public static final int GRP_343 = 12;
    public static final int GRP_335 = 13;
    public static final int GRP_334R = 14;
    public static final int GRP_343R = 15;
    public static final int GRP_335R = 16;

    /**
     * The golden ratio, used only by the [3,3,5] tables below.
     */
    private static final double G = 0.5 * (1 + Math.sqrt(5.0));
    private static final double sq2 = Math.sqrt(2);
    private static final double[] reflector334 = new double[]{0,0,0,-1};
    private static final double[] reflector343 = new double[]{0,1/sq2,-1/sq2,0};
    private static final double[] reflector335 = new double[]{0,-0.5/G,-G/2,0.5};

    /**
     * Each row is a four-component quaternion of length 1. For example, genS1uS2uS4[0] gives 0.25
     * + G²/4 + 1/(4G²) = 0.25 + 3/4 = 1, since G² + G⁻² = 3.
     */
    private static final double[][] genS1 = {{0,1,0,0},{0,0,1,0}};
    private static final double[][] genS1uS2 = {{0.5,0.5,0.5,0.5},{0.5,0.5,0.5,-0.5}};
    private static final double[][] genS1uS2uS3 = {{0.5,0.5,0.5,0.5},{1/sq2,1/sq2,0,0}};
    private static final double[][] genS1uS2uS4 = {{0.5,G/2,0.5/G,0},{G/2,0.5,0,0.5/G}};

    /**
     * Only the first ID's info picks the group; the second ID just supplies the replicated shape.
     * The seeds are freshly made, so they are modified in place.
     */
    public static FullPolytope compose(RegularPolytopeID polyPartID1, RegularPolytopeID polyPartID2) {

        // Create the seed shapes.
        FullPolytope poly1 = PolytopeFactory.makePolytope(polyPartID1);
        FullPolytope poly2 = PolytopeFactory.makePolytope(polyPartID2);

        // Determine the symmetry group.
        RegularPolytopeInfo info1 = RegularPolytopeInfo.getInfo(polyPartID1);
        int[] group = info1.parseGroup();
        int grp = getGroupIdentifier(group);
        int parity = info1.getCompoundParity();
        // Any parity other than 1 or 2 selects the reflective group. An unmatched symbol gives -1
        // or 2 here, and getGenerators rejects both.
        if (parity != 1 && parity != 2) {
            grp += GRP_334OFFSET;
        }

        return compose(poly1, poly2, grp, true);
    }

    /**
     *
     * @param poly1 the polytope whose first cell gives the placement of poly2
     * @param poly2 the polytope that is replicated by the group
     * @param group one of the GRP_ constants
     * @param modify true to modify poly1 and poly2, false to copy them first.
     * @return a new compound polytope.
     */

    public static FullPolytope compose (FullPolytope poly1, FullPolytope poly2, int group, boolean modify) {
        return compose(poly1, poly2, getGenerators(group), modify);

    }

    public static FullPolytope compose(FullPolytope poly1, FullPolytope poly2, CompoundBuilder.GroupElem[] generators, boolean modify) {
        // Copying keeps the caller's objects unchanged, because the steps below replace poly1's
        // cells and transform poly2.
        if (!modify) {
            poly1 = PolyUtils.copyPolytope(poly1, false);
            poly2 = PolyUtils.copyPolytope(poly2, false);
        }

        // Only the first entry at index 4 is kept before pruning. Afterwards poly1 serves only as
        // the vertex reference for alignment.
        poly1.elems[4] = new int[][] {poly1.elems[4][0]};
        PolytopePruner.prunePolytope(poly1, true);

        // Rotate so that a vertex is in the same place as the first polytope
        PolytopeFactory.polyTransform(poly2, VertexAligner.alignVerts(poly2.verts, 0, poly1.verts, 0, 4));

        // poly1 is not part of the result; only the aligned poly2 is replicated.
        return CompoundBuilder.build(new FullPolytope[] {poly2}, generators);
    }

    /**
     * Returns -1 if the symbol does not have three entries or matches no row. Example: [5,3,3]
     * matches row 4 and returns 13.
     */
    private static int getGroupIdentifier(int[] group) {
        if (group.length != 3) {
            return -1;
        }

        for (int i = okgrp.length - 1; i >= 0; i--) {
            int[] grp1 = okgrp[i];
            boolean bOK = true;

            for (int j = 0; j < 3; j++) {
                if (grp1[j] != group[j]) {
                    bOK = false;
                    break;
                }
            }

            if (bOK) {
                return grpXlat[i];
            }
        }

        return -1;
    }

    /**
     * Each group gets two CQuat and two MLQuat generators, and [3,3,5] uses the same pair of
     * quaternions for both kinds. Reflective cases fall through and append a reflector, giving
     * five elements.
     */
    private static CompoundBuilder.GroupElem[] getGenerators(int group) {
        boolean bReflect = false;
        CompoundBuilder.GroupElem[] result;

        switch (group) {
            case GRP_334R :         // [3,3,4] with reflection
                bReflect = true;
                // fall through
            case GRP_334 :          // [3,3,4]

                result = new CompoundBuilder.GroupElem[]{
                        new CompoundBuilder.CQuatGroupElem(genS1uS2uS3[0]),
                        new CompoundBuilder.CQuatGroupElem(genS1uS2uS3[1]),
                        new CompoundBuilder.MLQuatGroupElem(genS1[0]),
                        new CompoundBuilder.MLQuatGroupElem(genS1[1])
                };
                if (bReflect) {
                    result = appendReflection(result, reflector334);
                }
                break;

            case GRP_343R :         // [3,4,3] with reflection
                bReflect = true;
                // fall through
            case GRP_343 :          // [3,4,3]

                result = new CompoundBuilder.GroupElem[]{
                        new CompoundBuilder.CQuatGroupElem(genS1uS2uS3[0]),
                        new CompoundBuilder.CQuatGroupElem(genS1uS2uS3[1]),
                        new CompoundBuilder.MLQuatGroupElem(genS1uS2[0]),
                        new CompoundBuilder.MLQuatGroupElem(genS1uS2[1])
                };
                if (bReflect) {
                    result = appendReflection(result, reflector343);
                }
                break;

            case GRP_335R :         // [3,3,5] with reflection
                bReflect = true;
                // fall through
            case GRP_335 :          // [3,3,5]

                result = new CompoundBuilder.GroupElem[]{
                        new CompoundBuilder.CQuatGroupElem(genS1uS2uS4[0]),
                        new CompoundBuilder.CQuatGroupElem(genS1uS2uS4[1]),
                        new CompoundBuilder.MLQuatGroupElem(genS1uS2uS4[0]),
                        new CompoundBuilder.MLQuatGroupElem(genS1uS2uS4[1])
                };
                if (bReflect) {
                    result = appendReflection(result, reflector335);
                }
                break;
            default :
                // Reached for any other value, including the -1 and 2 that come from an
                // unrecognised symbol.
                throw  new IllegalArgumentException("group");
        }

        return result;
    }

    /**
     * Returns a new array one element longer with the same element references and the reflector
     * last; the input array is not changed.
     */
    private static CompoundBuilder.GroupElem[] appendReflection(CompoundBuilder.GroupElem[] generators, double[] reflector) {
        CompoundBuilder.GroupElem[] result = new CompoundBuilder.GroupElem[generators.length + 1];
        System.arraycopy(generators, 0, result, 0, generators.length);
        result[result.length-1] = new CompoundBuilder.ReflectorGroupElem(reflector);
        return result;
    }


}
