/*
 * Holds a fixed catalogue of regular polytopes and their compounds in three and four dimensions.
 * Each record keeps an enum id, a dimension, a display name, a symmetry group string, a Schläfli
 * symbol and an instruction string. getInfo builds a map from id text to record on its first call,
 * using the table in loadAllInfos, and answers later lookups from that map. Each record parses its
 * Schläfli symbol into SchlafliValue entries when it is constructed. It also offers parsers for
 * the group string, for the transform list of a regular polytope, and for the section number and
 * parity of a compound. Static helpers convert between id text and short file names and do the
 * string splitting the parsers share.
 */
package com.rennoren.polytopefactory;

import java.util.HashMap;

public final class RegularPolytopeInfo
   {
   private RegularPolytopeID id;
   private int dim;
   private String name;
   /**
    * Raw Schläfli text as given; for a compound it holds the outer symbol followed by the
    * component symbol in square brackets, e.g. "{4,3}[2{3,3}]".
    */
   private String schlafli;
   /**
    * Parsed from schlafli in the constructor; for a compound only the braces inside the square
    * brackets are read, so "{4,3}[2{3,3}]" yields the values for 3 and 3.
    */
   private SchlafliValue[] schlafliValues;
   /**
    * Symmetry text such as "(3,3,5)", which parseGroup reads as dim-1 single-digit numbers.
    */
   private String group;
   /**
    * For a regular polytope, dim-1 comma-separated words of the letters P, Q and R. For a
    * compound, text of the form S<section>[a,b,c](x,y,z), where the table's R3 rows carry an R
    * right after the section number.
    */
   private String instructions;

   public RegularPolytopeInfo(RegularPolytopeID id,
                              int dim,
                              String name,
                              String group,
                              String schlafli,
                              String instructions)
      {
      this.id = id;
      this.dim = dim;
      this.name = name;
      this.group = group;
      this.schlafli = schlafli;
      // Parsing here is eager, so a malformed Schläfli string throws while the record is built;
      // for the built-in table that happens inside the first getInfo call.
      this.schlafliValues = getSchlafliValues(schlafli);
      this.instructions = instructions;
      }

   public static RegularPolytopeID[] getAllIDs()
      {
      return RegularPolytopeID.values();
      }

   public static RegularPolytopeInfo getInfo(RegularPolytopeID id)
      {
      // The map is keyed by the same toString text, so this lookup lands on the row built for this
      // enum constant.
      return getInfo(id.toString());
      }

   /**
    * Null until the first getInfo(String) call completes; after that it holds one entry per table
    * row, keyed by id text.
    */
   private static HashMap<String,RegularPolytopeInfo> infoHash;

   /**
    * Returns null for id text that is not in the table, since HashMap.get gives null for a missing
    * key.
    */
   public static RegularPolytopeInfo getInfo(String id)
      {
      // Works on a local map and stores it in the field only after the duplicate check passes. If
      // the check throws, infoHash stays null, and the next call rebuilds the map and throws
      // again.
      HashMap<String,RegularPolytopeInfo> hash = infoHash;
      if (hash == null)
         {
         RegularPolytopeInfo[] infos = loadAllInfos();
         int numInfos = infos.length;
         hash = new HashMap<String,RegularPolytopeInfo>(numInfos);
         for (int i=0; i<numInfos; ++i)
            {
            RegularPolytopeInfo info = infos[i];
            // put replaces the value for an existing key, so two rows with the same id leave the
            // map smaller than the array; the size test below catches this instead of losing a
            // row.
            hash.put(info.getID().toString(), info);
            }
         if (hash.size() != infos.length)
            {
            throw new RuntimeException("dup ids in loadAllInfos");
            }
         infoHash = hash;
         }
      return hash.get(id);
      }

   public int getDim()
      {
      return dim;
      }

   public RegularPolytopeID getID()
      {
      return id;
      }

   public String getName()
      {
      return name;
      }

   public String getSchlafli()
      {
      return schlafli;
      }

   public SchlafliValue[] getSchlafliValues()
      {
      // Returns a copy, so a caller that writes into the returned array cannot change the values
      // schlafliMatches compares against.
      SchlafliValue[] result = new SchlafliValue[this.schlafliValues.length];
      System.arraycopy(this.schlafliValues, 0, result, 0, this.schlafliValues.length);
      return result;
      }

   /**
    * Matches only when the lengths agree and each position holds the same object, compared with !=
    * rather than equals. A null argument throws NullPointerException. A length mismatch returns
    * false without looping, e.g. a one-value array against {5,5/2}.
    */
   public boolean schlafliMatches(SchlafliValue[] p)
      {
      boolean result = true;
      if (p == null)
         {
         throw new NullPointerException("values");
         }
      else if (p.length != this.schlafliValues.length)
         {
         result = false;
         }
      else
         {
         // Runs from the last index down; the direction does not change the result.
         for (int i=p.length-1; i>=0; --i)
            {
            if (p[i] != this.schlafliValues[i])
               {
               result = false;
               break;
               }
            }
         }
      return result;
      }

   public String getGroup()
      {
      return group;
      }

   /**
    * Walks the group text one character at a time. It skips anything that is neither a digit nor a
    * comma, such as parentheses, and stores one number per comma plus one at the end. Trace
    * "(3,3,5)" with dim 4: '(' is skipped; 3 is stored at index 0 on the first comma and 3 at
    * index 1 on the second. ')' is skipped, and the substituted comma at i == len stores 5 at
    * index 2, giving [3,3,5]. Fewer numbers leave trailing zeros.
    */
   public int[] parseGroup()
      {
      String s = group;
      int len = s.length();
      // -1 means no digit has been seen since the last comma; 0 cannot serve as that marker
      // because it is a valid digit.
      int n = -1;
      int ndx = 0;
      int[] result = new int[dim - 1];
      // i runs up to len so the last number, which has no comma after it, is stored by the comma
      // substituted at the end.
      for (int i=0; i<=len; ++i)
         {
         // Tested before each character is read. Once dim-1 numbers are stored, any further
         // character throws, even a closing parenthesis, so the last number must be ended by the
         // end of the string rather than by a real comma.
         if (ndx == dim-1)
            {
            throw new RuntimeException("too many commas");
            }
         char ch = i<len ? s.charAt(i) : ',';
         if (ch == ',')
            {
            // Reached by a leading comma, two commas in a row, or an empty group string, where the
            // substituted comma at i == 0 finds no digit.
            if (n == -1)
               {
               throw new RuntimeException("no numerator");
               }
            else
               {
               result[ndx] = n;
               n = -1;
               ++ndx;
               }
            }
         else if (ch >= '0' && ch <= '9')
            {
            if (n == -1)
               {
               n = ch - '0';
               }
            else
               {
               // A second digit before the next comma lands here, so an entry such as 10 is
               // rejected.
               throw new RuntimeException("programming error");
               }
            }
         }
      return result;
      }

   public String getInstructions()
      {
      return instructions;
      }

   public String[] parseTransforms()
      {
      // A compound's instructions are a section spec rather than a list, so it yields null; a
      // regular row such as "PPQ,QQ" splits into "PPQ" and "QQ".
      if (isCompound())
         {
         return null;
         }
      else
         {
         return splitDelimitedString(instructions, ',');
         }
      }

   public boolean isCompound()
      {
      return isCompound(id.toString());
      }

   public static boolean isCompound(String idString)
      {
      // Index 6 is the first character after the "POLYn_" prefix that every id in the table
      // carries. Id text shorter than seven characters throws StringIndexOutOfBoundsException.
      return idString.charAt(6) == 'C';
      }

   /**
    * Reads the decimal number after the first character of a compound's instructions, e.g.
    * "S2[4,2](0,0)" gives 2 and "S15R[320,284,332](0,3,1)" gives 15. Non-compounds return -1.
    */
   public int getSection()
      {
      int result;
      if (! isCompound())
         {
         result = -1;
         }
      else
         {
         // Starts at 1, skipping the leading letter without checking what it is.
         int s = 1;
         int e = getIndexOfNonDigit(instructions, s);
         // Only instructions made of a letter followed by digits alone reach this, since every
         // other form has a non-digit after the number.
         if (e < 0)
            {
            throw new RuntimeException("programming error");
            }
         else
            {
            result = Integer.parseInt(instructions.substring(s,e));
            }
         }
      return result;
      }

   /**
    * Returns the number after the rightmost 'R' in the id text, e.g. "POLY4_C5P335V533R2" gives 2.
    * It returns 0 for non-compounds and for compound ids with no R, such as "POLY3_C2P33V43".
    */
   public int getCompoundParity()
      {
      if (! isCompound())
         {
         return 0;
         }
      String idString = id.toString();
      for (int i=idString.length()-1; i >=0; --i)
         {
         char c = idString.charAt(i);
         if (c >= '0' && c<= '9')
            {
            continue;
            }
         else if (c == 'R')
            {
            return Integer.parseInt(idString.substring(i+1));
            }
         }
      return 0;
      }

   /**
    * Returns the first index at or after start whose character is not an ASCII digit, or -1 when
    * the rest is all digits or start is at or past the end.
    */
   private static int getIndexOfNonDigit(String s, int start)
      {
      int result = -1;
      int len = s.length();
      for (int i=start; i<len; ++i)
         {
         char ch = s.charAt(i);
         if (ch < '0' || ch > '9')
            {
            result = i;
            break;
            }
         }
      return result;
      }

   /**
    * Example "2{5,3}[5{4,3}]": the bracketed "5{4,3}" is kept, its braces give "4,3", and that
    * splits into "4" and "3", each converted. Without brackets the whole text is used, so
    * "{5,5/2}" gives "5" and "5/2". Text with no brace pair passes null to the splitter, which
    * throws NullPointerException on s.length().
    */
   private static SchlafliValue[] getSchlafliValues(String s)
      {
      String temp = getEnclosedSubstring(s, "[]");
      if (temp == null)
         {
         temp = s;
         }
         String[] parts = splitDelimitedString(getEnclosedSubstring(temp, "{}"), ',');
         SchlafliValue[] result = new SchlafliValue[parts.length];
         for (int i=0; i<parts.length; ++i)
            {
            SchlafliValue v = SchlafliValue.stringToValue(parts[i]);
            // A part that stringToValue does not recognise comes back null and aborts construction
            // of the record.
            if (v == null)
               {
               throw new RuntimeException("invalid Schlafli string");
               }
            result[i] = v;
            }
      return result;
      }

   /**
    * delimChars must be exactly two characters, the opener then the closer. The result is the text
    * between the first opener and the first closer in s, or null if the opener is missing or the
    * closer does not come after it. Both searches start at index 0 and ignore nesting:
    * "{4,3}[2{3,3}]" gives "4,3" for "{}" and "2{3,3}" for "[]".
    */
   public static String getEnclosedSubstring(String s, String delimChars)
      {
      if (delimChars.length() != 2)
         {
         throw new IllegalArgumentException("delimChars");
         }
      String result;
      int first = s.indexOf(delimChars.charAt(0));
      if (first < 0)
         {
         result = null;
         }
      else
         {
         int last = s.indexOf(delimChars.charAt(1));
         if (last <= first)
            {
            result = null;
            }
         else
            {
            result = s.substring(first+1, last);
            }
         }
      return result;
      }

   /**
    * Splits at each delim and keeps empty parts, so the result always has at least one element:
    * "P,Q" gives ["P","Q"], "a,,b," gives ["a","","b",""], and "" gives [""]. delim is a plain
    * character, not a pattern.
    */
   public static String[] splitDelimitedString(String s, char delim)
      {
      // Starts with room for 4 parts and doubles when full; the array is trimmed at the end so its
      // length equals the number of parts.
      String[] result = new String[4];
      int count = 0;
      int start = 0;
      int len = s.length();
      // Using <= lets a trailing delimiter, which leaves start == len, add a final empty part.
      // After the last part start becomes len+1, which ends the loop.
      while (start <= len)
         {
         if (count == result.length)
            {
            String[] temp = new String[count + count];
            System.arraycopy(result, 0, temp, 0, count);
            result = temp;
            }
         int r = s.indexOf(delim, start);
         int stop = r < 0 ? len : r;
         String part = s.substring(start, stop);
         result[count] = part;
         ++count;
         start = stop + 1;
         }
      if (count != result.length)
         {
         String[] temp = new String[count];
         System.arraycopy(result, 0, temp, 0, count);
         result = temp;
         }
      return result;
      }

   /**
    * Drops the seven-character "POLYn_" prefix: compound "POLY3_C2P33V43" gives "C2P33V43", and
    * regular "POLY3_33" gives "P33". The added P is what fileNameToId strips again, while C names
    * pass through unchanged.
    */
   public static String idToFileName(String id)
      {
      String result;
      if (isCompound(id))
         {
         result = id.substring(6);
         }
      else
         {
         result = "P" + id.substring(6);
         }
      return result;
      }

   /**
    * Inverse of idToFileName for dimensions 3 and 4: ("P33", 3) gives "POLY3_33", and ("C2P33V43",
    * 3) gives "POLY3_C2P33V43". Any other dimension or first letter throws
    * IllegalArgumentException. Only text is built; nothing here checks that it names an enum
    * constant.
    */
   public static String fileNameToId(String filename, int polyDim)
      {
      String prefix;
      switch (polyDim)
         {
         case 3:
            prefix = "POLY3_";
            break;
         case 4:
            prefix = "POLY4_";
            break;
         default:
            throw new IllegalArgumentException("dim");
         }
      String result;
      if (filename.startsWith("C"))
         {
         result = prefix + filename;
         }
      else if (filename.startsWith("P"))
         {
         result = prefix + filename.substring(1);
         }
      else
         {
         throw new IllegalArgumentException("idString");
         }
      return result;
      }

   /**
    * Builds a new array on each call; getInfo calls it only while building its map. Arguments
    * follow the constructor order (id, dim, name, group, schlafli, instructions), so the group
    * text comes before the Schläfli text. Each regular row has dim-1 transform words; each
    * compound row's instructions start with S and a section number, and its Schläfli text holds
    * the component symbol in square brackets. A repeated id makes getInfo throw.
    */
   private static RegularPolytopeInfo[] loadAllInfos()
      {
      return new RegularPolytopeInfo[]
         {
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_33, 3,  "Tetrahedron", "(3,3)", "{3,3}", "P,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_43, 3,  "Cube", "(4,3)", "{4,3}", "P,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_34, 3,  "Octahedron", "(3,4)", "{3,4}", "P,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_53, 3,  "Dodecahedron", "(5,3)", "{5,3}", "P,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_35, 3,  "Icosahedron", "(3,5)", "{3,5}", "P,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_552, 3, "Great Dodecahedron", "(3,5)", "{5,5/2}", "PPQ,QQ"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_523, 3, "Great Stellated Dodecahedron", "(5,3)", "{5/2,3}", "PPQQPPQ,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_525, 3, "Small Stellated Dodecahedron", "(3,5)", "{5/2,5}", "PQQPP,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_352, 3, "Great Icosahedron", "(3,5)", "{3,5/2}", "PQQQP,QQ"),

            new RegularPolytopeInfo(RegularPolytopeID.POLY3_C2P33V43, 3, "Stella Octangula", "(4,3)", "{4,3}[2{3,3}]", "S2[4,2](0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_C5P43V53, 3, "Compound of 5 Cubes", "(5,3)", "2{5,3}[5{4,3}]", "S2[7,4](0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_C5P33V53R1, 3, "Compound of 5 Tetrahedra, laevo", "(5,3)", "{5,3}[5{3,3}]", "S3[10,13](0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_C5P33V53R2, 3, "Compound of 5 Tetrahedra, dextro", "(5,3)", "{5,3}[5{3,3}]", "S3[17,11](0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY3_C10P33V53R3, 3, "Compound of 10 Tetrahedra", "(5,3)", "2{5,3}[10{3,3}]", "S3R[10,13](0,0)"),

            new RegularPolytopeInfo(RegularPolytopeID.POLY4_333, 4,  "Simplex", "(3,3,3)", "{3,3,3}", "P,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_433, 4,  "Hypercube", "(4,3,3)", "{4,3,3}", "P,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_334, 4,  "Cross Polytope", "(3,3,4)", "{3,3,4}", "P,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_343, 4,  "24-Cell", "(3,4,3)", "{3,4,3}", "P,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_533, 4,  "120-Cell", "(5,3,3)", "{5,3,3}", "P,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_335, 4,  "600-Cell", "(3,3,5)", "{3,3,5}", "P,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_3552, 4, "Icosahedral 120-cell", "(3,3,5)", "{3,5,5/2}", "P,RQQ,RR"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_3525, 4, "Great Icosahedral 120-cell", "(3,3,5)", "{3,5/2,5}","RPRPRPRPRPRPRRQP,RR,QQR"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_5352, 4, "Grand 120-cell", "(3,3,5)", "{5,3,5/2}", "PRQQ,PPRRPR,RR"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_5523, 4, "Great Grand 120-cell", "(3,3,5)", "{5,5/2,3}", "PRPRQQRPR,RR,QRRRQ"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_5525, 4, "Great 120-cell", "(3,3,5)", "{5,5/2,5}", "RQQP,RR,QQR"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_5233, 4, "Great Grand Stellated 120-cell", "(5,3,3)", "{5/2,3,3}", "PPRQPPRPPQQPPRQPPRQPRPP,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_5235, 4, "Great Stellated 120-cell", "(3,3,5)", "{5/2,3,5}","PRRPRPRPRPRRPP,Q,R"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_5253, 4, "Small Stellated 120-cell", "(3,3,5)", "{5/2,5,3}", "PRRPP,R,Q"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_52552, 4,"Grand Stellated 120-cell", "(3,3,5)", "{5/2,5,5/2}","PRRPRPRPRPRRPP,RQQ,RR"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_3352, 4, "Grand 600-cell", "(3,3,5)", "{3,3,5/2}", "PRQQRRRPRRPRRPRRP,QRRRQ,RR"),

            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C2P334V433, 4, "Compound of 2 Cross Polytopes", "(4,3,3)", "{4,3,3}[2{3,3,4}]", "S2[2,5,6](0,0,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C3P433V343, 4, "Compound of 3 Hypercubes", "(3,4,3)", "2{3,4,3}[3{4,3,3}]", "S1[6,5,7](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C3P334V343, 4, "Compound of 3 Cross Polytopes", "(3,4,3)", "{3,4,3}[3{3,3,4}]", "S2[14,16,9](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C75P433V335, 4, "Compound of 75 Hypercubes, 120 vertices", "(3,3,5)", "10{3,3,5}[75{4,3,3}]", "S2[21,14,20](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C25P343V335, 4, "Compound of 25 24-Cells, 120 vertices", "(3,3,5)", "5{3,3,5}[25{3,4,3}]", "S2[21,10,15](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C75P334V335, 4, "Compound of 75 Cross Polytopes, 120 vertices", "(3,3,5)", "5{3,3,5}[75{3,3,4}]", "S4[60,40,57](0,0,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P335V533R1, 4, "Compound of 5 600-Cells, dextro", "(5,3,3)", "{5,3,3}[5{3,3,5}]", "S3[21,22,35](0,2,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P335V533R2, 4, "Compound of 5 600-Cells, laevo", "(5,3,3)", "{5,3,3}[5{3,3,5}]", "S3[16,18,27](0,1,2)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P335V533R3, 4, "Compound of 10 600-Cells", "(5,3,3)", "2{5,3,3}[10{3,3,5}]", "S3R[16,18,27](0,1,2)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P3552V533R1, 4, "Compound of 5 Icosahedral 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{3,5,5/2}]", "S3[21,22,35](0,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P3552V533R2, 4, "Compound of 5 Icosahedral 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{3,5,5/2}]", "S3[16,18,27](0,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P3552V533R3, 4, "Compound of 10 Icosahedral 120-cells", "(5,3,3)", "2{5,3,3}[10{3,5,5/2}]", "S3R[16,18,27](0,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5525V533R1, 4, "Compound of 5 Great 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{5,5/2,5}]", "S3[21,22,35](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5525V533R2, 4, "Compound of 5 Great 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{5,5/2,5}]", "S3[16,18,27](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P5525V533R3, 4, "Compound of 10 Great 120-cells", "(5,3,3)", "2{5,3,3}[10{5,5/2,5}]", "S3R[16,18,27](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5352V533R1, 4, "Compound of 5 Grand 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{5,3,5/2}]", "S3[21,22,35](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5352V533R2, 4, "Compound of 5 Grand 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{5,3,5/2}]", "S3[16,18,27](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P5352V533R3, 4, "Compound of 10 Grand 120-cells", "(5,3,3)", "2{5,3,3}[10{5,3,5/2}]", "S3R[16,18,27](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C75P433V533, 4, "Compound of 75 Hypercubes, 600 vertices", "(5,3,3)", "2{5,3,3}[75{4,3,3}]", "S8[130,133,158](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C300P433V533R1, 4, "Compound of 300 Hypercubes, dextro", "(5,3,3)", "8{5,3,3}[300{4,3,3}]", "S8[121,91,135](2,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C300P433V533R2, 4, "Compound of 300 Hypercubes, laevo", "(5,3,3)", "8{5,3,3}[300{4,3,3}]", "S8[73,95,127](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C600P433V533R3, 4, "Compound of 600 Hypercubes", "(5,3,3)", "16{5,3,3}[600{4,3,3}]", "S8R[121,91,135](2,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C25P343V533, 4, "Compound of 25 24-Cells, 600 vertices", "(5,3,3)", "{5,3,3}[25{3,4,3}]", "S8[130,104,133](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C100P343V533R1, 4, "Compound of 100 24-cells, dextro", "(5,3,3)", "4{5,3,3}[100{3,4,3}]", "S8[121,111,91](3,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C100P343V533R2, 4, "Compound of 100 24-cells, laevo", "(5,3,3)", "4{5,3,3}[100{3,4,3}]", "S8[73,92,126](3,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C200P343V533R3, 4, "Compound of 200 24-cells", "(5,3,3)", "8{5,3,3}[200{3,4,3}]", "S8R[121,111,91](3,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5253V533R1, 4, "Compound of 5 Small Stellated 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{5/2,5,3}]", "S8[121,141,158](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5253V533R2, 4, "Compound of 5 Small Stellated 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{5/2,5,3}]", "S8[73,130,119](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P5253V533R3, 4, "Compound of 10 Small Stellated 120-cells", "(5,3,3)", "2{5,3,3}[10{5/2,5,3}]", "S8R[121,141,158](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5523V533R1, 4, "Compound of 5 Great Grand 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{5,5/2,3}]", "S8[121,141,158](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5523V533R2, 4, "Compound of 5 Great Grand 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{5,5/2,3}]", "S8[73,130,119](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P5523V533R3, 4, "Compound of 10 Great Grand 120-cells", "(5,3,3)", "2{5,3,3}[10{5,5/2,3}]", "S8R[121,141,158](1,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C75P334V533, 4, "Compound of 75 Cross Polytopes, 600 vertices", "(5,3,3)", "{5,3,3}[75{3,3,4}]", "S15[290,291,335](0,0,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C300P334V533R1, 4, "Compound of 300 Cross Polytopes, dextro", "(5,3,3)", "4{5,3,3}[300{3,3,4}]", "S15[320,284,332](0,3,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C300P334V533R2, 4, "Compound of 300 Cross Polytopes, laevo", "(5,3,3)", "4{5,3,3}[300{3,3,4}]", "S15[325,303,341](0,1,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C600P334V533R3, 4, "Compound of 600 Cross Polytopes", "(5,3,3)", "8{5,3,3}[600{3,3,4}]", "S15R[320,284,332](0,3,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C120P333V533, 4, "Compound of 120 Simplexes", "(5,3,3)", "{5,3,3}[120{3,3,3}]", "S18[393,431,392](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C720P333V533, 4, "Compound of 720 Simplexes", "(5,3,3)", "6{5,3,3}[720{3,3,3}]", "S18[404,380,415](3,2,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5235V533R1, 4, "Compound of 5 Great Stellated 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{5/2,3,5}]", "S19[401,400,406](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P5235V533R2, 4, "Compound of 5 Great Stellated 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{5/2,3,5}]", "S19[385,419,422](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P5235V533R3, 4, "Compound of 10 Great Stellated 120-cells", "(5,3,3)", "2{5,3,3}[10{5/2,3,5}]", "S19R[401,400,406](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P52552V533R1, 4, "Compound of 5 Grand Stellated 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{5/2,5,5/2}]", "S19[401,400,406](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P52552V533R2, 4, "Compound of 5 Grand Stellated 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{5/2,5,5/2}]", "S19[385,419,422](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P52552V533R3, 4, "Compound of 10 Grand Stellated 120-cells", "(5,3,3)", "2{5,3,3}[10{5/2,5,5/2}]", "S19R[401,400,406](0,0,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P3525V533R1, 4, "Compound of 5 Great Icosahedral 120-cells, dextro", "(5,3,3)", "{5,3,3}[5{3,5/2,5}]", "S19[401,400,406](0,2,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P3525V533R2, 4, "Compound of 5 Great Icosahedral 120-cells, laevo", "(5,3,3)", "{5,3,3}[5{3,5/2,5}]", "S19[385,419,422](0,1,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P3525V533R3, 4, "Compound of 10 Great Icosahedral 120-cells", "(5,3,3)", "2{5,3,3}[10{3,5/2,5}]", "S19R[401,400,406](0,2,0)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P3352V533R1, 4, "Compound of 5 Grand 600-cells, dextro", "(5,3,3)", "{5,3,3}[5{3,3,5/2}]", "S19[401,400,406](0,2,1)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C5P3352V533R2, 4, "Compound of 5 Grand 600-cells, laevo", "(5,3,3)", "{5,3,3}[5{3,3,5/2}]", "S19[385,419,422](0,1,2)"),
            new RegularPolytopeInfo(RegularPolytopeID.POLY4_C10P3352V533R3, 4, "Compound of 10 Grand 600-cells", "(5,3,3)", "2{5,3,3}[10{3,3,5/2}]", "S19R[401,400,406](0,2,1)")
         };
      }
   }
