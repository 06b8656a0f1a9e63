/*
 * Builds parametrised 4-D compounds with ParamCompoundFactory2 and checks them. Both
 * partial-symmetry flags must give five compounds of 120 vertices and five components. Left
 * multiplication by the generators of POLY4_C5P343V335 must map every component onto a component.
 * With the right flag, counts and firstElem must split each rank's elements into consecutive,
 * complete blocks. Also checks that MatrixGroupElem multiplies a row vector by its matrix.
 */
package com.rennoren.polytopefactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennoren.fullpolytope.ElemCollapser;
import com.rennoren.quat.Isoclinic;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CompoundTest {

  @Test
  public void partialSymmetryCompoundsBuild() {
    for (int flag : new int[] {ParamCompoundFactory2.FLAG_PARTIAL_SYMMETRY_L,
        ParamCompoundFactory2.FLAG_PARTIAL_SYMMETRY_R}) {
      ParamCompoundFactory2.MyCompound[] compounds = new ParamCompoundFactory2().makeParamCompound(
          new int[] {3, 3, 5}, new double[] {1, 0, 0, 0}, RegularPolytopeID.POLY4_343, flag);
      assertEquals(5, compounds.length);
      for (ParamCompoundFactory2.MyCompound c : compounds) {
        assertEquals(120, c.polytope.verts.length);
        assertEquals(5, c.polytope.elems[4].length);
      }
    }
  }

  /** Left multiplication by the group's generators maps the compound's components onto its own. */
  @Test
  public void leftPartialSymmetryIsLeftMultiplication() {
    for (ParamCompoundFactory2.MyCompound c : new ParamCompoundFactory2().makeParamCompound(
        new int[] {3, 3, 5}, new double[] {1, 0, 0, 0}, RegularPolytopeID.POLY4_343,
        ParamCompoundFactory2.FLAG_PARTIAL_SYMMETRY_L)) {
      double[][] verts = c.polytope.verts;
      Set<Set<Integer>> components = new HashSet<Set<Integer>>();
      // Each component is kept as a set of indices, so order and duplicates do not matter when
      // comparing.
      for (int[] comp : ElemCollapser.collapse(c.polytope.elems, 4, 1)) components.add(vertexSet(comp));
      for (double[] g : POLY4_C5P343V335.getQuatGen()) {
        for (Set<Integer> comp : components) {
          double[][] moved = new double[comp.size()][];
          int k = 0;
          // Each vertex is multiplied by g on the left as a quaternion.
          for (int v : comp) moved[k++] = Isoclinic.quatMultiply(g, verts[v]);
          // The moved points are matched back to indices in verts, so the image can be compared
          // with the existing components.
          assertTrue(components.contains(vertexSet(RegularCompoundFactory.mapSubPolyVerts(moved, verts, 4))));
        }
      }
    }
  }

  /** Each orbit holds one element per element of the partial symmetry group, in turn. */
  @Test
  public void partialSymmetryOrbitsAreWholeAndInOrder() {
    Object[][] cases = {{new int[] {3, 4, 3}, RegularPolytopeID.POLY4_433, 24},
        {new int[] {3, 3, 5}, RegularPolytopeID.POLY4_343, 120}};
    for (Object[] k : cases) {
      for (ParamCompoundFactory2.MyCompound c : new ParamCompoundFactory2().makeParamCompound(
          (int[]) k[0], new double[] {1, 0, 0, 0}, (RegularPolytopeID) k[1],
          ParamCompoundFactory2.FLAG_PARTIAL_SYMMETRY_R)) {
        for (int d = 1; d < 4; d++) {
          int start = 0;
          // Each orbit has one element per group element: with the 24-element group, the blocks
          // start at 0, 24, 48 and so on.
          for (int i = 0; i < c.counts[d].length; i++) {
            assertEquals(k[2], c.counts[d][i]);
            assertEquals(start, c.firstElem[d][i]);
            start += c.counts[d][i];
          }
          // The blocks together must use up every element of rank d.
          assertEquals(c.polytope.elems[d].length, start);
        }
      }
    }
  }

  private static Set<Integer> vertexSet(int[] vertices) {
    Set<Integer> set = new HashSet<Integer>();
    for (int v : vertices) set.add(v);
    return set;
  }

  @Test
  public void matrixGroupElemAppliesItsMatrix() {
    double[][] quarterTurn = {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
    double[] out = new double[3];
    new CompoundBuilder.MatrixGroupElem(quarterTurn, 3).applyElem(new double[] {1, 2, 3}, out);
    // (1, 2, 3) times the matrix gives x = 2, y = -1 and z = 3, which is a quarter turn about z.
    assertArrayEquals("row vector times the matrix", new double[] {2, -1, 3}, out, 1e-12);
  }
}
