package com.rennoren.polytopefactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

  @Test
  public void matrixGroupElemAppliesItsMatrix() {
    double[][] quarterTurn = {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
    double[] out = new double[3];
    new CompoundBuilder.MatrixGroupElem(quarterTurn, 3).applyElem(new double[] {1, 2, 3}, out);
    assertArrayEquals("row vector times the matrix", new double[] {2, -1, 3}, out, 1e-12);
  }
}
