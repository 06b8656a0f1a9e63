/*
 * A radius of 2^(11/4) must read back as the exponent "11/4", which has a two-digit numerator, and
 * the same value to a relative 1e-12.
 */
package com.rennoren.polytopefactory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RadiusFormulaTest {

  @Test
  public void exponentsOfTwoDigitsReadBack() {
    double r = Math.pow(2, 11 / 4.0);
    RadiusFormula f = new RadiusFormula(r);
    assertEquals("11/4", f.getExponents()[0]);
    assertEquals(r, f.getDoubleValue(), 1e-12 * r);
  }
}
