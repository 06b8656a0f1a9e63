package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;

/*
 * ---------------------------------------------------------------------------
 * POLYTOPE PRUNER
 * ---------------------------------------------------------------------------
 * Utility methods for pruning the vertices and lower elements of
 * a polytope which is a subset of a larger polytope by reference.
 */
public class PolytopePruner {

   /**
    * Only static helpers are provided, so the class is never instantiated.
    */
   private PolytopePruner() {} // prevent instantation of utility class


   /*
    * Prune verts and elements in a full polytope which are not
    * referenced by higher-level elements.
    *
    * (Descending order is used to ensure that partial-dimension element
    * pruning works correctly.)
    *
    * Returns number of highest-level affected dimension, or 0 if none.
    * Note that this stops at 1, where unreferenced verts are pruned.
    *
    */
   public static int prunePolytope(FullPolytope p, boolean modifyInPlace) {

      // The loop descends, so the first dim recorded is the highest one that changed.
      int firstAffected = 0;
      // Dimensions are visited from highest to lowest. Pruning at dim compacts level dim-1, so the
      // pass at dim-1 scans only surviving elements and can drop what only the pruned ones
      // referenced.
      for (int dim = p.dim; dim > 0; dim--) {
         if (prunePolytopeAtLevel(p, dim, modifyInPlace)) {
            if (firstAffected == 0)
               firstAffected = dim;
         }
      }

      return firstAffected;
   }


   /**
    * Prune verts or elements in a full polytope which are not
    * referenced by higher-level elements.
    */
   private static boolean prunePolytopeAtLevel(FullPolytope p, int dim, boolean modifyInPlace) {

      int[][] e1 = p.elems[dim];

      // Find valid elements or verts at next dimension down
      int nLowerElems = (dim > 1) ? p.elems[dim - 1].length : p.verts.length;
      // validElem[x] marks lower-level index x as referenced by at least one element at dim.
      // nValidElems counts each index once, however often it is referenced.
      boolean[] validElem = new boolean[nLowerElems];
      int nValidElems = 0;
      for (int i = e1.length - 1; i >= 0; i--) {
         int[] e = e1[i];
         for (int j = e.length - 1; j >= 0; j--) {
            int x = e[j];
            if (validElem[x] == false) {
               nValidElems++;
               validElem[x] = true;
            }
         }
      }

      // No invalid elements or verts?
      if (nValidElems == nLowerElems)
         return false;

      // xlate maps an old lower-level index to its position in the compacted array, or to -1 if it
      // was dropped. For example, if 0 and 2 are kept and 1 is dropped, xlate is {0, -1, 1}.
      int[] xlate = new int[nLowerElems];

      // Compact the lower-level element array if prune is above edge level
      if (dim > 1) {

         int[][] e2 = p.elems[dim - 1];
         int[][] newElems = new int[nValidElems][];
         int k = 0;

         for (int i = 0; i < nLowerElems; i++) {

            if (validElem[i]) {
               newElems[k] = e2[i];
               xlate[i] = k;
               k++;
            } else {
               xlate[i] = -1;
            }
         }

         // Every index marked valid must have been copied exactly once.
         if (k != nValidElems)
            throw new RuntimeException("programming error");

         p.elems[dim - 1] = newElems;
      }
      // Otherwise compact the vertex array
      else {

         double[][] oldVerts = p.verts;
         double[][] pVerts = new double[nValidElems][];
         int k = 0;

         for (int i = 0; i < nLowerElems; i++) {

            if (validElem[i]) {
               pVerts[k] = oldVerts[i];
               xlate[i] = k;
               k++;
            } else {
               xlate[i] = -1;
            }
         }

         if (k != nValidElems)
            throw new RuntimeException("programming error");

         p.verts = pVerts;
      }

      // Both branches rewrite the indices in p.elems[dim] through xlate. In place, the existing
      // int[] elements are changed. Otherwise each element is replaced in e1 by a new array, and
      // the old inner arrays stay untouched.
      if (modifyInPlace) {
         // Translate lower-level element indices in-place
         for (int i = e1.length - 1; i >= 0; i--) {
            int[] e = e1[i];
            for (int j = e.length - 1; j >= 0; j--) {
               int x = e[j];
               if (x < 0)
                  throw new RuntimeException("programming error");
               e[j] = xlate[x];
            }
         }
      } else {
         // Copy higher-level elements and translate lower-level element indices
         for (int i = e1.length - 1; i >= 0; i--) {
            int[] e = e1[i];
            int[] newE = new int[e.length];
            for (int j = e.length - 1; j >= 0; j--) {
               int x = e[j];
               if (x < 0)
                  throw new RuntimeException("programming error");
               newE[j] = xlate[x];
            }
            e1[i] = newE;
         }
      }

      return true;
   }
}
