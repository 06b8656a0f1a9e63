/*
 * Builds a non-compound 3D or 4D regular polytope from the info looked up by its ID. makePolytope
 * parses the transform strings and symmetry group into instance fields, makeVertInfo turns the
 * group's generators into vertex permutations, makeEdges derives the first edge and its images,
 * and makeElementsAtLevel then climbs one level at a time up to dim, each level built from the
 * permutations of the level below. The calls must run in that order because each one reads the
 * fields the previous one filled, and cleanup clears them once the polytope is assembled.
 */
package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;

/*
 * ---------------------------------------------------------------------------
 * REGULAR POLYTOPE FACTORY
 * ---------------------------------------------------------------------------
 * Creates regular (non-compound) polytopes in 3D and 4D from their
 * RegularPolytopeInfo.
 */
public class RegularPolytopeFactory {

   /**
    * Working state for a single makePolytope call; elemInfos is indexed by element level, 1 for
    * edges up to dim for the whole polytope, and slot 0 is never filled.
    */
   private int dim;
   private String[] transforms;
   private PolytopeFactory.VertInfo vertInfo;
   private PolytopeFactory.ElemInfo[] elemInfos;


   public FullPolytope makePolytope(RegularPolytopeID id) {

      RegularPolytopeInfo ri = RegularPolytopeInfo.getInfo(id);

      if (ri == null)
         throw new IllegalArgumentException("id");

      if (ri.isCompound())
         throw new IllegalArgumentException("id (compound)");

      dim = ri.getDim();

      elemInfos = new PolytopeFactory.ElemInfo[dim + 1];

      FullPolytope p = null;

      transforms = ri.parseTransforms();

      // Index 0 selects the first symmetry center as the seed vertex.
      makeVertInfo(ri.parseGroup(), 0);

      makeEdges();

      if (dim == 3) {
         p = PolytopeFactory.make3DPolytope(vertInfo, elemInfos[1], elemInfos[2]);
      } else if (dim == 4) {
         p = PolytopeFactory.make4DPolytope(vertInfo, elemInfos[1], elemInfos[2], elemInfos[3]);
      } else
         // not supported
         throw new RuntimeException("programming error");

      // The top-level elements come from the last recursion step, which filled elemInfos[dim] when
      // myLevel reached dim; the factory calls above receive only the lower levels.
      p.elems[dim] = elemInfos[dim].elems;

      cleanup();

      return p;
   }


   private void cleanup() {
      transforms = null;
      vertInfo = null;
      elemInfos = null;
   }


   private void makeVertInfo(int[] g, int iCenter) {

      PolytopeFactory.SymmInfo symm = null;

      if (dim == 3) {
         symm = PolytopeFactory.make3DGenerators(g[0], g[1]);
      } else if (dim == 4) {
         symm = PolytopeFactory.make4DGenerators(g[0], g[1], g[2]);
      } else
         // not supported
         throw new RuntimeException("programming error");

      vertInfo = PolytopeFactory.makeVertTransforms(symm.xforms, symm.centers[iCenter],
            dim);
   }


   /**
    * Composes the generator permutations named by the letters of gSeq, 'P' meaning generator[0],
    * 'Q' generator[1] and so on, starting from the identity. Each letter applies after those
    * before it, so for "PQ" index j ends as Q[P[j]]. Two buffers are swapped instead of allocating
    * per step, and an empty sequence returns the identity.
    */
   private int[] makePermutFromGenerators(String gSeq, int[][] generator) {

      int len = generator[0].length;
      int[] p = new int[len];
      int[] pNew = new int[len];

      for (int i = 0; i < len; i++)
         p[i] = i;

      int seqLen = gSeq.length();
      for (int i = 0; i < seqLen; i++) {
         int[] g = generator[gSeq.charAt(i) - 'P'];
         for (int j = 0; j < len; j++)
            pNew[j] = g[p[j]];
         // swap
         int[] temp = p;
         p = pNew;
         pNew = temp;
      }

      return p;
   }


/*
 * EDGES
 * The first edge joins vertex 0 to the vertex reached by the
 * first transform sequence.
 */
   private void makeEdges() {

      String toLoVertSeq = transforms[0];
      int toLoVertLen = toLoVertSeq.length();

      /**
       * permut to be used for elems of this size
       */
      int[][] permut = vertInfo.permut;

      // Follows vertex 0 through the permutations named by the first transform sequence; if it
      // comes back to 0 the edge would join a vertex to itself, so that is rejected.
      int loVertIndex = 0;
      for (int ti = 0; ti < toLoVertLen; ti++)
         loVertIndex = permut[toLoVertSeq.charAt(ti) - 'P'][loVertIndex];

      if (loVertIndex == 0)
         throw new RuntimeException("programming error");

      int[] e = new int[] { 0, loVertIndex };

      elemInfos[1] = PolytopeFactory.makeElemTransforms(vertInfo.permut, e, false);

      makeElementsAtLevel(2);
   }


/*
 * HIGHER-ORDER ELEMENTS
 * Built recursively from the elements one level down, up to the
 * polytope's dimension.
 */
   private void makeElementsAtLevel(int myLevel) {

      // Level myLevel uses transforms[myLevel - 2] for the check below and transforms[0] through
      // transforms[myLevel - 2] as generators, so a polytope of dimension dim needs at least dim -
      // 1 transform strings; for dim 4, level 4 reads transforms[2] and builds three generators.
      int loLevel = myLevel - 1;
      int[][] permut = elemInfos[loLevel].permut;

      String toLoElemSeq = transforms[myLevel - 2];
      int toLoElemLen = toLoElemSeq.length();

      int loElemIndex = 0;
      for (int ti = 0; ti < toLoElemLen; ti++)
         loElemIndex = permut[toLoElemSeq.charAt(ti) - 'P'][loElemIndex];

      // As with edges, lower element 0 must not map onto itself under the sequence.
      if (loElemIndex == 0)
         throw new RuntimeException("programming error");

      int[][] generator = new int[loLevel][];

      for (int j = 0; j < loLevel; j++)
         generator[j] = makePermutFromGenerators(transforms[j],
               elemInfos[loLevel].permut);

      // The first element is seeded from lower element 0 and the generator permutations; fewer
      // than three lower elements are rejected.
      int[] e = PolytopeFactory.createFirstElem(0, generator);

      if (e.length < 3)
         // not expected for our purposes
         throw new RuntimeException("programming error");

      elemInfos[myLevel] = PolytopeFactory.makeElemTransforms(permut, e, false);

      // Recursion stops once the polytope's own dimension has been built.
      if (myLevel < dim)
         makeElementsAtLevel(myLevel + 1);
   }

   
   /**
    * Scans every ID in order and returns the first non-compound info whose Schläfli values match;
    * only two or three values are accepted, a null entry is rejected with its index, and null is
    * returned when nothing matches.
    */
   public static RegularPolytopeInfo getInfoForSchlafliValues(SchlafliValue... values) {

      // compounds are skipped
      if (values.length != 2 && values.length != 3)
         throw new IllegalArgumentException("values");

      for (int i = values.length - 1; i >= 0; i--)
         if (values[i] == null)
            throw new NullPointerException("values[" + i + ']');

      RegularPolytopeID[] ids = RegularPolytopeInfo.getAllIDs();

      for (int i = 0; i < ids.length; i++) {
         RegularPolytopeInfo info = RegularPolytopeInfo.getInfo(ids[i]);
         if (info.isCompound())
            continue;
         if (info.schlafliMatches(values))
            return info;
      }

      return null;
   }
}
