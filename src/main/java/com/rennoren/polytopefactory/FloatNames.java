package com.rennoren.polytopefactory;

import java.text.DecimalFormat;

/**
 * Lookup for double-precision numbers of a special form.
 * Values that appear as vertex coordinates are identified and aliased
 * to certain special values.  Here we write down closed-form
 * expressions for them, and we also keep the floating-point values
 * and exact decimal expansions.
 *
 */
public class FloatNames {
    
    /**
     * A value matches a table entry when it is within this distance; table entries are thousandths
     * apart, so at most one can match.
     */
    private static final double ERROR_MARGIN = 1e-08;
    
	private static final double sq2 = Math.sqrt(2);
	private static final double sq3 = Math.sqrt(3);
	private static final double sq5 = Math.sqrt(5);
	// G = the Golden ratio, (1 + sqrt 5)/2.
	private static final double G = 0.5*(1+sq5);
	private static final double H = 1/Math.sqrt(G*sq5);
	
	private static final DecimalFormat fmt = new DecimalFormat("0.000000000000000000;-0.000000000000000000");
	
	/**
	 * floatValues, floatNames, exactVals and exactStrings are parallel and indexed alike; an entry
	 * must be added to all four at the same position.
	 */
	private static final double[] floatValues = {
		0.0,
		1/(2*G*G*sq2),
		1/(2*G*sq2),
		1/(2*G),
		1/(2*sq2),
		1/(G*sq3),
		0.5,
		H,
		G/(2*sq2), 
		1/sq3,     // sqrt(1/3)
		1/sq2,
		sq5/(2*sq2),
		G/2,
		G*H,	   // sqrt(G/sq5);
		G*G/(2*sq2),
		G/sq3,
		1.0		
	};
	
	private static final String[] floatNames = {
		"0", 
		"1/(2*G*G*sq2)", 
		"1/(2*G*sq2)", 
		"1/(2*G)",
		"1/(2*sq2)", 
		"1/(G*sq3)",
		"1/2",
		"H",
		"G/(2*sq2)", 
		"1/sq3", // sqrt(1/3)
		"1/sq2",
		"sq5/(2*sq2)",
		"G/2",
		"G*H", // sqrt(G/sq5)
		"G*G/(2*sq2)",
	    "G/sq3", 
		"1"		
	};
	
	private static final double[] exactVals = {
		0.0,                 // 0
		0.13504537836886324, // 1/(2*G*G*sq2)
		0.21850801222441055, // 1/(2*G*sq2)
		0.30901699437494745, // 1/(2*G)
		0.3535533905932738,  // 1/(2*sq2)
		0.35682208977308993, // 1/(G*sq3)
		0.5,
		0.5257311121191336,  // H
		0.5720614028176843,  // G/(2*sq2)
		0.5773502691896257,  // 1/sq3
		0.7071067811865476,  // 1/sq2
		0.7905694150420949,  // sq5/(2*sq2)
		0.8090169943749475,  // G/2
		0.8506508083520399,  // G*H == sqrt(G/sq5)
		0.9256147934109581,  // G*G/(2*sq2)
		0.9341723589627157,  // G/sq3
		1.0
	};
	
	private static final int MAX_EXACT_DEC = 36;
	
	/**
	 * Each string is one integer digit, a point and MAX_EXACT_DEC digits, which exactifyToString
	 * relies on when it cuts at 2+ndec.
	 */
	private static final String[] exactStrings = {
		"0.000000000000000000000000000000000000", 
		"0.135045378368863226800771578524546963", 
		"0.218508012224410535399650602527877557", 
		"0.309016994374947424102293417182819059", 
		"0.353553390593273762200422181052424520", 
		"0.356822089773089931941969843046087874", 
		"0.500000000000000000000000000000000000", 
		"0.525731112119133606025669084847876607", 
		"0.572061402817684297600072783580302077", 
		"0.577350269189625764509148780501957456", 
		"0.707106781186547524400844362104849039", 
		"0.790569415042094832999723386108179633", 
		"0.809016994374947424102293417182819059", 
		"0.850650808352039932181540497063011072", 
		"0.925614793410958059800494964632726596", 
		"0.934172358962715696451118623548045330", 
		"1.000000000000000000000000000000000000", 
	};


	/**
	 * Self-check: the computed and literal values must agree, then every entry is printed at every
	 * precision from 36 down to 1.
	 */
	public static void main(String[] args) {
		for(int i = 0; i < floatValues.length; i++) {
			if (Math.abs(floatValues[i]-exactVals[i])>ERROR_MARGIN) {
				throw new RuntimeException("mismatch");
			}
			
		}
		System.out.println("floatValues and exactVals are consistent");
		for(int i = 0; i < floatValues.length; i++) {
			System.out.println("==================================");
			double d = floatValues[i];
			for(int nDec = MAX_EXACT_DEC; nDec > 0; nDec--) {
				String s = FloatNames.exactifyToString(d, nDec);
				System.out.println(s);
			}
		}
	}
		
	/**
	 * Format a 4-vector using the float names.
	 * @param d	values to output.
	 * @param bracket if true, put braces around the vector
	 * @return String representation
	 */
	public static String quatToString(double[] d, boolean bracket) {
		StringBuilder sb = new StringBuilder();
		if (bracket) sb.append('{');
		// Exactly d[0..3] are read; a shorter array throws.
		for(int i = 0; i < 4; i++) {
			if (i > 0) sb.append(", ");
			sb.append(getFloatName(d[i]));
		}
		if (bracket) sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Generate the floatName for a particular value,
	 * or if we don't recognise the value, return a decimal
	 * representation.
	 * @param d  value to look up
	 * @return name or decimal value.
	 */
	public static String getFloatName(double d) {
		boolean negFlag = false;
		double absD = d;
		// Values in (-1e-8, 0] are not treated as negative, so they match "0" without a sign.
		if (absD <= -ERROR_MARGIN) {
			negFlag = true;
			absD = -d;
		}
		
		int index = findDouble(absD);
		if (index < 0) {
			// Unrecognised values keep their own sign and are printed with 18 decimals.
			return fmt.format(d);
		}
		
		if (negFlag) return "-"+floatNames[index];
		return floatNames[index];
		
	}
	
	public static double exactify(double d) {
		boolean negFlag = false;
		if (d <= -ERROR_MARGIN) {
			negFlag = true;
			d = -d;
		}
		
		int index = findDouble(d);
		if (index < 0) {
			// Magnitudes matching no entry, including anything above 1, are rejected.
			throw new RuntimeException("exactify: value "+d+" not found");
		}
		double rval = exactVals[index];
		if (negFlag) rval = -rval;
		return rval;
	}
	
	public static String exactifyToString(double d, int ndec) {
		if (ndec < 1 || ndec > MAX_EXACT_DEC) throw new IllegalArgumentException("ndec");
		boolean negFlag = false;
		if (d <= -ERROR_MARGIN) {
			negFlag = true;
			d = -d;
		}
		
		int index = findDouble(d);
		if (index < 0) {
			throw new RuntimeException("exactifyToString: value "+d+" not found");
		}
		String s = exactStrings[index];
		StringBuilder sb = new StringBuilder(ndec+4);
		// A space takes the place of the sign for non-negative values, so columns line up.
		sb.append((negFlag ? "-" : " "));
		sb.append(s, 0, 2 + ndec) ;
		// Rounds half up on the next digit. For example, 0.135045... with ndec=2 gives " 0.14".
		boolean carry = (ndec < MAX_EXACT_DEC && s.charAt(2+ndec) >= '5');
		if (carry) {
			for(int i = sb.length() -1 ; i >= 0; i--) {
				char c = sb.charAt(i);
				if (c == '9') {
					sb.setCharAt(i, '0');
				} else {
					sb.setCharAt(i, (char) (c+1));
					break;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Coordinates are overwritten in place; an unknown coordinate throws after earlier ones have
	 * already been changed.
	 */
	public static void exactifyVerts(double[][] verts) {
		for(int i = 0; i < verts.length; i++) {
			double[] vert = verts[i];
			for(int j = 0; j < vert.length; j++) {
				vert[j] = exactify(vert[j]);
			}
		}
	}
	
	/**
	 * Search the double algebraics
	 */
	private static int findDouble(double d) {		
		for(int i = 0; i < floatValues.length; i++) {
			if (Math.abs(d-floatValues[i]) < ERROR_MARGIN) return i;
		}
		return -1;
	}


}
