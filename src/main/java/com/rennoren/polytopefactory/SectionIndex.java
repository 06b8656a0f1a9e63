/*
 * Turns a squared edge length into a small index: for each 3D or 4D symmetry group it lists,
 * ascending and without near-duplicates, the squared distances from the group's first center to
 * every vertex generated from it, and the section is the position of the edge length in that list.
 * The lists for both dimensions are built together on first use and kept in static fields, as is
 * the map from each polytope ID to its section. That map takes a section stored in the info when
 * there is one, otherwise it builds the polytope and measures its first edge.
 */
package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;

import java.util.Arrays;
import java.util.HashMap;

/*
 * ---------------------------------------------------------------------------
 * SECTION INDEX
 * ---------------------------------------------------------------------------
 * Maps squared edge lengths to the index of the distinct squared vertex
 * separations (from the first center vertex) of each symmetry group.
 */
public class SectionIndex {

   /**
    * Two squared distances closer than this count as equal, both when merging the sorted list and
    * when looking up an edge length.
    */
   private static final double ERROR_MARGIN = 1e-8;

   /**
    * symmetry groups corresponding to dim 3 sections
    */
   private static final int[][] allGroups3 = new int[][] { { 3, 3 }, { 3, 4 }, { 4, 3 }, { 3, 5 }, { 5, 3 } };

   /**
    * symmetry groups corresponding to dim 4 sections
    */
   private static final int[][] allGroups4 = new int[][] { { 3, 3, 3 }, { 3, 3, 4 }, { 4, 3, 3 }, { 3, 4, 3 }, { 3, 3, 5 },
         { 5, 3, 3 } };

   /**
    * One row per entry of allGroups3 or allGroups4, in the same order, so a group's position in
    * that array selects its row.
    */
   private static double[][] sections3 = null;
   private static double[][] sections4 = null;

   /**
    * mapping regular polytopes to section indexes
    */
   private static HashMap<RegularPolytopeID, Integer> idToSectionHash = null;


   public static int getSection(RegularPolytopeID id) {

      init();

      // Filling the map may build every polytope, so it is done once and reused.
      if (idToSectionHash == null)
         idToSectionHash = makeIdToSectionHash();

      Integer val = idToSectionHash.get(id);

      if (val == null)
         throw new RuntimeException("programming error");

      return val.intValue();
   }


   public static int getSection(RegularPolytopeInfo info, FullPolytope p) {

      init();

      int section = getSection(getEdgeLenSq(p), info.parseGroup(), info.getDim());

      if (section < 0)
         throw new RuntimeException("getSection failed");

      return section;
   }


   /**
    * 
    * @param edgeLenSq
    * @param group
    * @param dim
    * 
    * @return section index, or -1 if not found (an exception case - class bug)
    */
   public static int getSection(double edgeLenSq, int[] group, int dim) {

      // dim is checked first, so the switch below only sees 3 or 4.
      if (dim != 3 && dim != 4)
         throw new IllegalArgumentException("dim");

      init();

      double[][] sections = null;
      int[][] groupList = null;

      switch (dim) {
         case 3:
            sections = sections3;
            groupList = allGroups3;
            break;
         case 4:
            sections = sections4;
            groupList = allGroups4;
            break;
         default:
            throw new IllegalArgumentException("polytope.dim");
      }

      // A group missing from the list gives index -1 here, and the array access throws.
      double[] sec = sections[getGroupIndex(groupList, group)];

      // On a miss, binarySearch returns -(insertion point) - 1, so both neighbours of the
      // insertion point are tried. With sec {0, 2, 4} and edgeLenSq 2.0000000001 it returns -3,
      // idx becomes 2, 4 is too far, and idx 1 matches 2.
      int idx = Arrays.binarySearch(sec, edgeLenSq);

      if (idx >= 0)
         return idx;

      // -1 -> 0 ; -2 -> 1 ...
      idx = -(idx + 1);

      if (idx < sec.length && Math.abs(sec[idx] - edgeLenSq) < ERROR_MARGIN)
         return idx;

      idx--;

      if (idx >= 0 && Math.abs(sec[idx] - edgeLenSq) < ERROR_MARGIN)
         return idx;

      return -1;
   }


   private static void init() {

      if (sections3 == null)
         sections3 = makeSections(allGroups3, 3);

      if (sections4 == null)
         sections4 = makeSections(allGroups4, 4);
   }


   private static double[][] makeSections(int[][] allGroups, int dim) {

      double[][] sectionsOut = new double[allGroups.length][];

      for (int i = 0; i < allGroups.length; i++) {

         int[] group = allGroups[i];
         PolytopeFactory.SymmInfo symm = null;

         switch (dim) {
            case 3:
               symm = PolytopeFactory.make3DGenerators(group[0], group[1]);
               break;
            case 4:
               symm = PolytopeFactory.make4DGenerators(group[0], group[1], group[2]);
               break;
            default:
               throw new IllegalArgumentException("dim");
         }

         double[] center = symm.centers[0];
         PolytopeFactory.VertInfo vi = PolytopeFactory.makeVertTransforms(symm.xforms, center, dim);

         int numVerts = vi.verts.length;
         double[] seps = new double[numVerts];

         for (int j = 0; j < numVerts; j++)
            seps[j] = getVertSepSq(center, vi.verts[j], dim);

         // now eliminate duplicates within the error margin

         Arrays.sort(seps);

         // seps[0] is always kept; prev starts at 0.0 rather than seps[0], each later value is
         // compared with the last kept one and copied forward over the array. Sorted {0, 0, 2, 2 +
         // 1e-10, 4} becomes {0, 2, 4} with numSeps 3.
         int numSeps = 1;
         double prev = 0.0;

         for (int j = 1; j < numVerts; j++) {
            if (!(Math.abs(seps[j] - prev) < ERROR_MARGIN)) {
               // not a duplicate
               prev = seps[j];
               seps[numSeps++] = prev;
            }
         }

         double[] sec = new double[numSeps];
         System.arraycopy(seps, 0, sec, 0, numSeps);
         sectionsOut[i] = sec;
      }

      return sectionsOut;
   }


   private static HashMap<RegularPolytopeID, Integer> makeIdToSectionHash() {

      HashMap<RegularPolytopeID, Integer> h = new HashMap<RegularPolytopeID, Integer>();

      RegularPolytopeID[] ids = RegularPolytopeInfo.getAllIDs();
      for (int i = 0; i < ids.length; i++) {

         RegularPolytopeID id = ids[i];
         RegularPolytopeInfo info = RegularPolytopeInfo.getInfo(id);
         int section = info.getSection();

         // A negative stored section means none is recorded, so the polytope is built and its
         // section measured.
         if (section < 0)
            section = getSection(info, PolytopeFactory.makePolytope(id));

         h.put(id, section);
      }

      return h;
   }


   /**
    * Sums over the first dim coordinates only.
    */
   private static double getVertSepSq(double[] x1, double[] x2, int dim) {

      double sepSq = 0;

      for (int i = 0; i < dim; i++) {
         double dx = x2[i] - x1[i];
         sepSq += dx * dx;
      }

      return sepSq;
   }


   /**
    * Compares element by element and returns the first equal row; a row checked before the match
    * with a different length than the query throws instead of being skipped.
    */
   private static final int getGroupIndex(int[][] groupList, int[] group) {

      for (int i = 0; i < groupList.length; i++) {

         int[] g = groupList[i];

         if (group.length != g.length)
            throw new RuntimeException("grp length mismatch");

         boolean mismatch = false;
         for (int j = 0; j < group.length; j++)
            if (group[j] != g[j]) {
               mismatch = true;
               break;
            }

         if (!mismatch)
            return i;
      }

      return -1;
   }


   /**
    * Note that full polytope does not supply edge length.
    */
   private static double getEdgeLenSq(FullPolytope polytope) {

      // Only the first edge is measured, so the polytope must have at least one edge.
      int[] edge = polytope.elems[1][0];

      return getVertSepSq(polytope.verts[edge[0]], polytope.verts[edge[1]], polytope.dim);
   }
}
