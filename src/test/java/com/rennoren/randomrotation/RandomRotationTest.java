/*
 * Runs 200 random steps in all of 4-D, then switches to 3-D mode and runs 200 steps on a fresh
 * identity. The result must stay orthonormal and leave the fourth axis fixed, so the motion built
 * up in 4-D must not carry over.
 */
package com.rennoren.randomrotation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RandomRotationTest {

  @Test
  public void switchingTo3dModeKeepsTheRotationIn3d() {
    RandomRotation rr = new RandomRotation(RandomRotation.MODE_ALL);
    rr.setInitialVel();
    double[][] rot4 = identity();
    for (int i = 0; i < 200; i++) rr.singleStep(rot4, Math.sqrt(10));
    rr.setMode(RandomRotation.MODE_3D);
    double[][] rot3 = identity();
    for (int i = 0; i < 200; i++) rr.singleStep(rot3, Math.sqrt(10));
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        double dot = 0;
        // Rows i and j must have a dot product of 1 when i equals j and 0 otherwise.
        for (int k = 0; k < 4; k++) dot += rot3[i][k] * rot3[j][k];
        assertEquals("row " + i + " . row " + j, i == j ? 1 : 0, dot, 1e-9);
      }
      if (i < 3) assertEquals("axis 4 stays put", 0, rot3[i][3], 1e-12);
    }
    assertEquals(1, rot3[3][3], 1e-12);
  }

  private static double[][] identity() {
    double[][] m = new double[4][4];
    for (int i = 0; i < 4; i++) m[i][i] = 1;
    return m;
  }
}
