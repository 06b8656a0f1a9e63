/** Object configuration info.
 */
public class PolyConfig
{
  // object types
  public static final int OBJ_HYPERCUBE = 0;
  public static final int OBJ_2HYPERCUBE = 1;
  public static final int OBJ_3HYPERCUBE = 2;
  public static final int OBJ_CROSSPOLY = 3;
  public static final int OBJ_2CROSS = 4;
  public static final int OBJ_3CROSS = 5;
  public static final int OBJ_24CELL = 6;
  public static final int OBJ_SIMPLEX = 7;
  public static final int OBJ_RECTPROD = 8;
  public static final int OBJ_120_CELL = 9;
  public static final int OBJ_600_CELL = 10;

  /** object type, one of OBJ_* */
  public int obj = OBJ_HYPERCUBE;

  // settings
  public boolean bCompensate = false; // compensate for perspective?
  public double projParm = 0.7; // projection parm
  public double edgeThickness = 0.05;
  public boolean bShowVerts = true;
  public boolean b4dStruts = true;
  public String rectFormula = "{13/4}x{13}";

  /** Copy values from other PolyConfig into this. */
  public void copyFrom (PolyConfig other)
  {
    // Copies each of the seven fields, including the obj type, so this ends up equal to other
    // under equals; the rectFormula String is shared, which is harmless because Java strings are
    // immutable.
    obj = other.obj;
    bCompensate = other.bCompensate;
    projParm = other.projParm;
    edgeThickness = other.edgeThickness;
    bShowVerts = other.bShowVerts;
    b4dStruts = other.b4dStruts;
    rectFormula = other.rectFormula;
  }

  /** Test equality of all data fields. */
  public boolean equals (Object obj)
  {
    // instanceof is false for null, so equals(null) returns false instead of throwing.
    if (! (obj instanceof PolyConfig))
    {
      return false;
    }

    PolyConfig poly = (PolyConfig) obj;
    // The parameter named obj hides the field, so the field must be reached as this.obj.
    if (this.obj != poly.obj) return false;
    if (bCompensate != poly.bCompensate) return false;
    // The doubles are compared exactly, so configs whose projParm or edgeThickness differ in any
    // bit count as different.
    if (projParm != poly.projParm) return false;
    if (edgeThickness != poly.edgeThickness) return false;
    if (bShowVerts != poly.bShowVerts) return false;
    if (b4dStruts != poly.b4dStruts) return false;
    // The formula is compared by content on every call, even when obj is not OBJ_RECTPROD, so two
    // configs differing only in an unused formula are still unequal.
    if (!rectFormula.equals (poly.rectFormula)) return false;

    return true;
  }

  /** Get name of the object type contained in this PolyConfig */
  public String objectToString ()
  {
    switch (obj)
    {
      case OBJ_HYPERCUBE:
        {
          return "Hypercube";
        }

      case OBJ_2HYPERCUBE:
        {
          return "Compound of 2 Hypercubes";
        }

      case OBJ_3HYPERCUBE:
        {
          return "Compound of 3 Hypercubes";
        }

      case OBJ_CROSSPOLY:
        {
          return "Cross Polytope";
        }

      case OBJ_2CROSS:
        {
          return "Compound of 2 Cross Polytopes";
        }

      case OBJ_3CROSS:
        {
          return "Compound of 3 Cross Polytopes";
        }

      case OBJ_24CELL:
        {
          return "24-Cell";
        }

      case OBJ_SIMPLEX:
        {
          return "Simplex";
        }

      case OBJ_RECTPROD:
        {
          // Only this case depends on rectFormula; for example, a formula that RectParser classes
          // as 2x2 yields "2x2: " followed by the formula text.
          return rectDescription (rectFormula);
        }

      case OBJ_120_CELL:
        {
          return "120-Cell";
        }

      case OBJ_600_CELL:
        {
          return "600-Cell";
        }
    }

    // Reached for any value outside the eleven OBJ_* constants; for example, obj = 42 yields
    // "Object=42".
    return "Object=" + obj;
  }

  /**
   * Describes the formula passed in, which need not be the stored rectFormula, and prefixes it
   * with its RectParser type.
   */
  public String rectDescription (String rectFormula)
  {
    // FORMULATYPE_NONE gives an empty string; any other type throws below.
    switch (RectParser.getFormulaType (rectFormula))
    {
      case RectParser.FORMULATYPE_2X2:
        {
          return "2x2: " + rectFormula;
        }

      case RectParser.FORMULATYPE_3X1:
        {
          return "3x1: " + rectFormula;
        }

      case RectParser.FORMULATYPE_NONE:
        {
          return "";
        }
    }

    throw new IllegalArgumentException ("rectFormula");
  }

  /** Converts to a string, for debugging */
  public String toString ()
  {
    StringBuffer sb = new StringBuffer ();
    synchronized (sb)
    {
      sb.append ("PolyConfig [");

      sb.append ("object ");
      // Because objectToString calls rectDescription for OBJ_RECTPROD, toString throws
      // IllegalArgumentException when that formula's type matches none of the three handled cases.
      sb.append (objectToString ());

      sb.append (']');

      return sb.toString ();
    }
  }
}
