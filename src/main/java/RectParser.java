import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyRectProduct;
import com.rennoren.polytopefactory.PolytopeFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  API for parsing and building rectangular polytopes.
 *  
 */
public class RectParser {
	
	/**
	 *  Formula type constant for no formula.
	 */
	public static final int FORMULATYPE_NONE = 0;
	
	/**
	 *  Formula type constant for "2x2" formula.
	 */
	public static final int FORMULATYPE_2X2 = 1;
	
	/**
	 *  Formula type constant for "3x1" formula.
	 */
	public static final int FORMULATYPE_3X1 = 2;
	
	/**
	 *  Maximum number of decimal digits in a numerator or denominator.
	 */
	public static final int maxDigits = 2;
	
	/**
	 *  Minimum numerator that this class will accept.
	 */
	public static final int minNumerator = 3;

	/**
	 *  Maximum numerator that this class will accept.
	 */
	public static final int maxNumerator = 20;
	
	/**
	 *  Maximum number of allowed polytopes.
	 */
	public static final int maxPolytopes = 8;

	/**
	 * Parse state for the current call, reset by parseHelper, so one instance must not run two
	 * parses at once, including a nested parse from inside a listener callback.
	 */
	private String		stringToParse;
	private ParseListener	listener;
	private int			stringLength;
	private int			index;
	private int 		polytopeIndex;
	private int 		polygonIndex;
	private String		errorString;
	/**
	 * Created on first use by validateFormula and reused afterwards; it ignores every callback.
	 */
	private ParseListener	emptyListener;
	
	/**
	 *  Interface that must be implemented to use the parser.  
	 *  
	 *  <p>
	 *  Methods of this interface will be called during parsing to
	 *  describe the elements of the formula.
	 *  <p>
	 *  Note that the polytope index and the polygon index are 0-based.
	 *  
	 *
	 */
	public interface ParseListener {
		/**
		 *  Called at the beginning of the parsing of a polytope.
		 *  
		 *  @param	polytopeIndex	0-based index of the polytope.
		 */
		void beginPolytope(int polytopeIndex);
		
		/**
		 *  Called for each polygon in the polytope, when it is parsed.
		 *  
		 *  @param	polygonIndex	0-based index of the polygon.
		 *  @param	numerator		numerator of the polygon.
		 *  @param	denominator		denominator of the polygon.
		 *  @param	turn			true if the polygon is marked with "r" (rotated).
		 */
		void polygon(int polygonIndex, int numerator, int denominator, boolean turn);
		
		/**
		 *  Called at the end of the parsing of a polytope.
		 *  
		 *  @param	polytopeIndex	0-based index of the polytope.
		 *  @param  perm			not null, if permutation is needed;
		 *  							the permutation string has four digits,
		 *  							each digit in the range '1'..'4', and
		 *  							the string must be a valid permutation.
		 */
		void endPolytope(int polytopeIndex, String perm);
	}
	
	/**
	 * Exception used to inform the parser if parsing fails. 
	 *
	 */
	public static class ParseFail extends Exception {
		public ParseFail(String message) {
			super(message);
		}
	}
	

	/**
	 *  Test the RectParser class.
	 */
	
	public static void main(String[] args) {
		ParseListener listen = new ParseListener() {
			public void beginPolytope(int polytopeIndex) {
				System.out.println("  beginPolyhedron index " + polytopeIndex);
			}
			
			public void polygon(int polygonIndex, int numerator, int denominator, boolean turn) {
				System.out.println("    polygon index " + polygonIndex + ": {" + numerator + "/" + denominator + (turn ? " r" : "") + "}");
			}
			
			public void endPolytope(int polytopeIndex, String perm) {
				System.out.println("  endPolyhedron index " + polytopeIndex + (perm == null ? "" : " p" + perm));
			}
			
        	
        };

        RectParser par = new RectParser();
        String polyDesc = "{5}x{10/3r}p1432" +
        	" & {5/2r}x{5/2r}" +
        	" & {5/2}x{5/2r}" +
        	" & {5/2r}x{5/2}p1423";
        System.out.println("parsing: " + polyDesc);
        if (! par.parse(polyDesc, listen))
        	System.out.println(par.getErrorString());
        FullPolytope[] polys = par.buildPolytope(polyDesc);
        if (polys == null)
        	System.out.println(par.getErrorString());
        return;
	}

	/**
	 *  Returns null if formula is valid, 
	 *  or returns short error string if invalid.
	 *  
	 *  @param formula	string containing formula to validate.
	 */
	public String validateFormula(String formula) {
		// Only the trimmed copy decides the kind of formula; parse receives the untrimmed text,
		// and cleanupInput strips its whitespace anyway.
		String s1 = formula.trim();
		if (s1.startsWith("{")) {
			if (emptyListener == null)
				emptyListener = new ParseListener() {
					public void beginPolytope(int polytopeIndex) { }
					public void polygon(int polygon, int numerator,
						int denominator, boolean dash) { }
					public void endPolytope(int polytopeIndex, String perm) { }
				};
			if (parse(formula, emptyListener))
				return null;
			return errorString;
		}
		// Anything not starting with "{" must exactly match, case-sensitively, a code in
		// PREDEF_3X1_ITEMS.
		if (lookup3x1(s1) == null)
			return "Invalid Formula";
		return null;
	}
	
	/**
	 *  Build a polytope from the given formula, and return it.
	 *  Returns null if the polytope could not be built;
	 *  use getErrorString() for an error string.
	 *  
	 *  @param formula	formula to convert to polytope.
	 */
	public FullPolytope[] buildPolytope(String formula) {
		// poly2 holds the two polygons of the polytope being parsed; both slots are overwritten
		// before each endPolytope, so every product uses the current pair.
		final ArrayList polyList = new ArrayList(4);
		final FullPolytope[] poly2 = new FullPolytope[2];
		final PolyRectProduct rectProd = new PolyRectProduct();
		if (! parse(formula, new ParseListener() {
			public void beginPolytope(int polytopeIndex) { }
			
			public void polygon(int polygonIndex, int numerator, int denominator, boolean dash) {
				// A rotated polygon turns by pi/n, half of 2*pi/n; for {10/3r} that is pi/10.
				double turn = dash ? Math.PI / numerator : 0.0; 
				FullPolytope polyg = PolytopeFactory.makePolygon(numerator, denominator, turn);
				poly2[polygonIndex] = polyg;
			}
			
			public void endPolytope(int polytopeIndex, String perm) {
				FullPolytope fullPoly = rectProd.rectProduct(poly2[0], poly2[1]);
				// The 3-4 swap is applied to every product before any user permutation, so the
				// digits after "p" refer to axes after that swap.
				applyPermut34(fullPoly);
				if (perm != null)
					applyPermut(fullPoly, perm);
				polyList.add(fullPoly);
				return;
			}
        })) {
        	// Polytopes already built are discarded on failure; the message is kept for
        	// getErrorString().
        	return null;
        }
        // An empty or whitespace-only formula parses with no polytopes and yields an empty array,
        // not null.
        FullPolytope[] retArray = new FullPolytope[polyList.size()];
        polyList.toArray(retArray);
        return retArray;
	}
	
	/**
	 *  Parse the given string, and return true if valid.
	 *  If invalid, return false and save a descriptive string
	 *  for getErrorString().
	 * 
	 *  @param  str2parse	string to parse.
	 *  @param listener		receiver of parsed polygons.
	 */
	public boolean parse(String str2parse, ParseListener listener) {
		try {
			parseHelper(str2parse, listener);
		} catch (ParseFail e) {
			// errorString changes only on failure; a successful parse leaves the previous message
			// in place.
			errorString = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 *  Returns the error string saved by the last failed parse.
	 */
	public String getErrorString() {
		return errorString;
	}

	/**
	 *  Helper method for parse(), invoked inside a try..catch block.
	 * 
	 *  @param  str2parse	string to parse.
	 *  @param listener		receiver of parsed polygons.
	 */
	public void parseHelper(String str2parse, ParseListener listener) throws ParseFail {
		this.listener = listener;
		// Whitespace is removed first, so every index below refers to the cleaned string.
		stringToParse = cleanupInput(str2parse);
		stringLength = stringToParse.length();
		index = 0;
		polytopeIndex = 0;
		while (index < stringLength) {
			// Every polytope after the first must be preceded by "&".
			if (polytopeIndex > 0) {
				if (stringToParse.charAt(index) != '&')
					throw new ParseFail("Character following polytope "
							+ polytopeIndex + " should be \"&\"");
				index++;
			}
			parsePolytope(polytopeIndex);
			polytopeIndex++;
		}
	}
	
	private void parsePolytope(int polytopeNum) throws ParseFail {
		// Checked before beginPolytope, so listeners only ever see indexes 0 to maxPolytopes-1.
		if (polytopeNum >= maxPolytopes)
			throw new ParseFail("Too many polytopes (max is "
					+ maxPolytopes + ")");
		listener.beginPolytope(polytopeNum);

		polygonIndex = 0;
		// Expected form: {polygon}x{polygon}, optionally followed by "p" and four digits.
		if (index < stringLength && stringToParse.charAt(index) == '{') {
			index++;
			parsePolygon(polygonIndex);
			if (index < stringLength && stringToParse.charAt(index) == 'x') {
				index++;
				if (index >= stringLength)
					throw new ParseFail("Polytope " + (polytopeIndex + 1)
							+ ": only one polygon");
				else if (stringToParse.charAt(index) == '{') {
					index++;
				}
				else
					throw new ParseFail("Polytope " + (polytopeIndex + 1)
							+ ": second polygon should begin with \"{\"");
			}
			else
				throw new ParseFail("Polytope " + (polytopeIndex + 1)
						+ ": expecting \"x\" after first polygon");
			polygonIndex++;
			parsePolygon(polygonIndex);
			
			String perm = null;
			if (index < stringLength && stringToParse.charAt(index) == 'p') {
				index++;
				// -1 means the digits run to the end of the string.
				int index2 = findNonNumericIndex(stringToParse, index);
				if (index2 < 0)
					index2 = stringLength;
				// Exactly four digits; "p123" or "p12345" fail here before checkPermut is reached.
				if (index2 - index != 4) {
					throw new ParseFail("Polytope " + (polytopeIndex + 1)
							+ ": permutation \"p\" should have 4 digits");
				}
				perm = stringToParse.substring(index, index2);
				if (! checkPermut(perm))
					throw new ParseFail("Polytope " + (polytopeIndex + 1)
							+ ": permutation digits should be a permutation of \"1234\""); 
				// The identity permutation is passed on as null, so listeners skip it.
				if (perm.equals("1234"))
					perm = null;
				index = index2;
			}
			listener.endPolytope(polytopeNum, perm);
			return;
		}
		// Reached when a polytope does not start with "{"; for later polytopes this position
		// follows an "&".
		if (polytopeIndex == 0)
			throw new ParseFail("Entire formula should begin with \"{\"");
		throw new ParseFail("Formula ends with \"&\"");
	}
	
	private void parsePolygon(int polygIndex) throws ParseFail {
		int numerator;
		int denominator = 1;
		int index2, n2;
		String sb;
		
		boolean dash = false;
		// index points just past "{"; -1 here means the digits reach the end with no closing
		// character.
		index2 = findNonNumericIndex(stringToParse, index);
		if (index2 < 0)
			throw new ParseFail(makePolygonDesc() + "incomplete polygon");
		char ch = stringToParse.charAt(index2);
		n2 = index2; 
		if (n2 == index)
			throw new ParseFail(makePolygonDesc() + "numerator has no digits");
		if (n2 - index > maxDigits) 
			throw new ParseFail(makePolygonDesc() + "numerator has too many digits");
		// A leading "0" rejects both "0" and padded forms such as "05".
		if (stringToParse.charAt(index) == '0')
			throw new ParseFail(makePolygonDesc() + "numerator must not begin with \"0\"");
		sb = stringToParse.substring(index, n2);
		try {
		numerator = Integer.parseInt(sb);
		} catch (NumberFormatException e) {
			throw new ParseFail(makePolygonDesc() + "numerator has bad number format");
		}
		if (numerator < minNumerator || numerator > maxNumerator)
			throw new ParseFail(makePolygonDesc() +
					"numerator is out of range (" + minNumerator + "-" + maxNumerator + ")");
		if (ch != '}' && ch != 'r' && ch != '/')
			throw new ParseFail(makePolygonDesc() + "invalid character following the numerator");

		//  get optional denominator
		if (ch == '/') {
			index = index2 + 1;
			index2 = findNonNumericIndex(stringToParse, index);
			if (index2 < 0)
				throw new ParseFail(makePolygonDesc() + "incomplete polygon..");
			n2 = index2; 
			if (n2 == index)
				throw new ParseFail(makePolygonDesc() + "denominator has no digits");
			if (n2 - index > maxDigits) 
				throw new ParseFail(makePolygonDesc() + "denominator has too many digits");
			if (stringToParse.charAt(index) == '0')
				throw new ParseFail(makePolygonDesc() + "denominator must not begin with \"0\"");
			sb = stringToParse.substring(index, n2);
			try {
			denominator = Integer.parseInt(sb);
			} catch (NumberFormatException e) {
				throw new ParseFail(makePolygonDesc() + "denominator has bad number format");
			}
			// The denominator may go up to numerator/2: for 5, {5/2} is accepted and {5/3} is
			// rejected.
			if (denominator < 1 || denominator > numerator / 2)
				throw new ParseFail(makePolygonDesc() +
						"denominator is out of range (1-" + numerator / 2 + ")");
			if (denominator > 1) {
				// Only denominators above 1 can share a factor; {10/4} fails with factor 2.
				int factor = findCommonFactor(numerator, denominator);
				if (factor >= 0)
					throw new ParseFail(makePolygonDesc()
							+ "denominator and numerator have a common factor: "
							+ factor);
			}
			ch = stringToParse.charAt(index2);
			if (ch != '}' && ch != 'r')
				throw new ParseFail(makePolygonDesc() + "invalid character following the denominator");
			
		}
		// index moves past the character that followed the last number.
		index = index2 + 1;
		// "r" must be followed directly by "}", as in {5/2r}.
		if (ch == 'r') {
			dash = true;
			if (index >= stringLength)
				throw new ParseFail(makePolygonDesc() + "incomplete polygon...");
			ch = stringToParse.charAt(index);
			index++;
		}
		if (ch != '}')
			throw new ParseFail(makePolygonDesc()
					+ "polygon should end with \"}\"");
		listener.polygon(polygIndex, numerator, denominator, dash);
		return;
	}

	/**
	 * Each digit 1..4 sets one bit, a repeated digit fails at once, and all four bits (15) must be
	 * set; "1432" sets bits 1, 8, 4 and 2. The caller guarantees four characters.
	 */
	private boolean checkPermut(String perm) {
		int bits = 0;
		for (int i = 0; i < 4; i++) {
			int c = perm.charAt(i);
			if (c < '1' || c > '4')
				return false;
			int b = 1 << (c - '1');
			if ((bits & b) != 0)
				return false;
			bits |= b;
		}
		return (bits == 15);
	}
	
	/**
	 * Messages use 1-based numbers taken from the parse-state fields.
	 */
	private String makePolygonDesc() {
		return "Polytope " + (polytopeIndex + 1) +
			" polygon " + (polygonIndex + 1) + ": ";
	}
	
	/**
	 *  Permutes coordinate axes of a set of vertices.
	 *  
	 *  @param poly		polytope to permute.
	 *  @param perm		permutation string (four digits of "1234").
	 */
	private static void applyPermut(FullPolytope poly, String perm) {
		// New coordinate i takes old coordinate perm[i]-1; "1432" maps (a,b,c,d) to (a,d,c,b).
		// temp keeps reads from seeing values already overwritten in the same vertex, which is
		// changed in place.
		double[] temp = new double[4];
		
		int[] ip4 = new int[4];
		for (int i = 0; i < 4; i++)
			ip4[i] = perm.charAt(i) - '1';
		
		for (double[] v : poly.verts) {
			for (int i = 0; i < 4; i++)
				temp[i] = v[ip4[i]];
			System.arraycopy(temp, 0, v, 0, 4);
		}
	}
	
	/**
	 *  Swap coordinates 3 and 4 of a set of vertices.
	 *  
	 *  @param poly		polytope to permute.
	 */
	private static void applyPermut34(FullPolytope poly) {
		// Vertex arrays are modified in place.
		for (double[] v : poly.verts) {
			double t = v[2];
			v[2] = v[3];
			v[3] = t;
		}
	}
	
	
	/**
	 * Covers every prime that a numerator and an allowed denominator can share while numerator/2
	 * stays below 23, that is, numerators up to 45.
	 */
	private static final int[] primes = { 2, 3, 5, 7, 11, 13, 17, 19 };
	
	/**
	 *  Return a common factor between the given numbers,
	 *  or -1 if there are none.
	 *  
	 *  @param n1	first number (greater than 1).
	 *  @param n2	second number (greater than 1).
	 */
	private static int findCommonFactor(int n1, int n2) {
		for (int i = 0; i < primes.length; i++) {
			int p = primes[i];
			if ((n1 % p) == 0 && (n2 % p) == 0)
				return p;
		}
		return -1; 
	}
	
	/**
	 *  Find allowed denominators for the given numerator.
	 * 
     *  <p>The returned array holds every denominator from 1 up to
     *   numerator/2 that shares no prime factor with the numerator.
     * 
	 *  @param numerator	numerator of the polygon.
	 */
	public static int[] findAllowedDenominators(int numerator) {
		int mdenom = numerator / 2;
		int[] okay = new int[mdenom + 1];
		int i, p, n;
		// Marks every multiple of each prime factor of the numerator up to numerator/2. Index 1 is
		// never marked, so 1 is always allowed once numerator is at least 2. For 10, the marked
		// values are 2, 4 and 5, leaving {1, 3}.
		for (int d = 2; d <= mdenom; d++) {
			for (i = 0; i < primes.length; i++) {
				p = primes[i];
				if (p > d)
					break;
				if (numerator % p == 0) {
					for (n = p; n <= mdenom; n += p) {
						okay[n] = 1;
					}
				}
			}
		}
		int numg = 0;
		for (int n2 = 1; n2 <= mdenom; n2++) {
			if (okay[n2] == 0)
				numg++;
		}
		int[] gokay = new int[numg];
		i = 0;
		for (int n2 = 1; n2 <= mdenom; n2++) {
			if (okay[n2] == 0)
				gokay[i++] = n2;
		}
		return gokay;
	}

	/**
	 *  Finds the index of the first (non-decimal) character within a string.
	 *  
	 *  @param str2	string to search
	 *  @param ix1	starting index within string (0 for start of string)
	 *  @return		index of first non-decimal character within string,
	 *  			or -1 if there is none
	 */
	private static int findNonNumericIndex(String str2, int ix1) {
		int len = str2.length();
		char ch;

		for (int ix = ix1; ix < len; ix++) {
			ch = str2.charAt(ix);
			if (ch < '0' || ch > '9')
				return ix;
		}
		return -1;
	}
	
	/**
	 *  Cleanup the formula.
	 * 
	 *  <p>Take the given string and remove any whitespace 
	 *  characters.
	 *  
	 *  @param formula	string containing 2x2 or 3x1 formula
	 *  @return			formula without whitespace
	 */
	private static String cleanupInput(String formula) {
		int maxLength = formula.length();
		// Whitespace anywhere is removed, so "{5} x {5}" parses as "{5}x{5}".
		StringBuilder buf = new StringBuilder(maxLength);
		for (int i = 0; i < maxLength; i++) {
			char ch = formula.charAt(i);
			
			// skip all whitespace
			if (Character.isWhitespace(ch))
				continue;
			buf.append(ch);
		}
		return buf.toString();
	}
	
	/**
	 *  Return the constant that indicates the formula type:
	 *  
	 *  <dl>
	 *    <dt>FORMULATYPE_NONE</DT>
	 *    <dd>no formula</DD>
	 *    <dt>FORMULATYPE_2X2</DT>
	 *    <dd>second-order Wythoff formula "{p}x{q}" or "{p/d}x{q/e}" or with "r"s</DD>
	 *    <dt>FORMULATYPE_3X1</DT>
	 *    <dd>third-order Wythoff formula, with letter abreviation</DD>
	 *  </DL>
	 *  
	 *  @param formula	string containing formula to analyze.
	 */
	public static int getFormulaType(String formula) {
		// Any non-empty text not starting with "{" counts as 3x1, even if lookup3x1 would reject
		// it.
		String ftrim = formula.trim();
		if (ftrim.length() == 0) 
			return FORMULATYPE_NONE;
		if (ftrim.startsWith("{"))
			return FORMULATYPE_2X2;
		return FORMULATYPE_3X1;
	}
	
	/**
	 *  Definition of a built-in 3x1 formula.
	 */
	public static class Def3x1 {
		private String code;
		private Enum3x1 en;
		private String name;
		
		/**
		 *  Constructor (caller shouldn't call this).
		 *  
		 *  @param code	string code that identifies the formula
		 *  @param en	enumerated value used to access formula
		 *  @param name	descriptive string for the formula
		 */
		public Def3x1(String code, Enum3x1 en, String name) {
			this.code = code;
			this.en = en;
			this.name = name;
		}
		
		/**
		 *  Return the string code that identifies the formula.
		 */
		public String getCode() {
			return code;
		}

		/**
		 *  Return the enum value used to access the formula.
		 */
		public Enum3x1 getEnum() {
			return en;
		}

		/**
		 *  Return the name description of the formula.
		 */
		public String getName() {
			return name;
		}
	}
	
	/**
	 *  Enumeration of built-in 3x1 formulae.
	 */
	public enum Enum3x1 {
		E3X1_NONE,
		E3X1_2X2,
		E3X1_TET,
		E3X1_OCT,
		E3X1_ICOS,
		E3X1_CUBE,
		E3X1_DODEC,
		E3X1_C5TET,
		E3X1_C5CUBE,
		
		E3X1_GDD,
		E3X1_GID,
		E3X1_GI,
		E3X1_GSD,
		E3X1_SSD,
		E3X1_SST,
		E3X1_GST,
		E3X1_GTI,
	}
	
	/**
	 *  List of predefined 3x1 formula definitions.
	 */
	public static final Def3x1[] PREDEF_3X1_ITEMS = {
		new Def3x1("TET", Enum3x1.E3X1_TET, "Tetrahedron"),
		new Def3x1("OCT", Enum3x1.E3X1_OCT, "Octahedron"),
		new Def3x1("CUBE", Enum3x1.E3X1_CUBE, "Cube"),
		new Def3x1("ICOS", Enum3x1.E3X1_ICOS, "Icosahedron"),
		new Def3x1("DODEC", Enum3x1.E3X1_DODEC, "Dodecahedron"),
		new Def3x1("C5TET", Enum3x1.E3X1_C5TET, "Compound of 5 Tetrahedra"),
		new Def3x1("C5CUBE", Enum3x1.E3X1_C5CUBE, "Compound of 5 Cubes"),
		new Def3x1("GI", Enum3x1.E3X1_GI, "Great Icosahedron"),
		new Def3x1("GDD", Enum3x1.E3X1_GDD, "Great Dodecadodecahedron"),
		new Def3x1("GID", Enum3x1.E3X1_GID, "Great Icosidodecahedron"),
		new Def3x1("GSD", Enum3x1.E3X1_GSD, "Great Stellated Dodecahedron"),
		new Def3x1("SSD", Enum3x1.E3X1_SSD, "Small Stellated Dodecahedron"),
		new Def3x1("SST", Enum3x1.E3X1_SST, "Small Stellated Triacontahedron"),
		new Def3x1("GST", Enum3x1.E3X1_GST, "Great Stellated Triacontahedron"),
		new Def3x1("GTI", Enum3x1.E3X1_GTI, "Great Triambic Icosahedron"),
	};
	
	/**
	 *  Hash table for the predefined 3x1 formulae.
	 */
	private static HashMap<String, Def3x1> hash3x1 = 
		new HashMap<String, Def3x1>(PREDEF_3X1_ITEMS.length);

	// Insert all predefined 3x1 items into the hash table.
	
	static {
		// This block must stay below PREDEF_3X1_ITEMS in the source, or the table is still null
		// here. Inserting from the end means the earliest entry wins if two codes were equal.
		for (int i = PREDEF_3X1_ITEMS.length - 1; i >= 0; i--) {
			Def3x1 lab = PREDEF_3X1_ITEMS[i];
			hash3x1.put(lab.code, lab);
		}
	}

	/**
	 *  Looks up in the table of built-in 3x1 formulae.
	 *  
	 *  @param	code	string containing text to find.
	 *  @return			definition of the 3x1 formula,
	 *  				or null if not found in table.
	 */
	public static Def3x1 lookup3x1(String code) {
		// Keys are matched after trimming, case-sensitively.
		return hash3x1.get(code.trim());
	}
}
