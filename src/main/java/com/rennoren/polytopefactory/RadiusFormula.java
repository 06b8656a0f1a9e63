package com.rennoren.polytopefactory;

/*
 * ---------------------------------------------------------------------------
 * RADIUS FORMULA
 * ---------------------------------------------------------------------------
 * Vertex radius is typically in terms of 2^(1/2), 3^(1/2), and 5^(1/2).
 * And tau.
 * 
 * Occasionally exponents are not integers. We'll support only exponents of the
 * form N/D. (Note that we're representing exponents as Strings, not Doubles.)
 */
public final class RadiusFormula {

   /**
    * tau is the golden ratio (1 + sqrt 5) / 2, about 1.618.
    */
   private static final double tau = 0.5 * (1 + Math.sqrt(5.0));
   
   private String twoExponent;
   private String threeExponent;
   private String fiveExponent;
   private String tauExponent;
   
   public RadiusFormula(double r) {
      
      // getExponentsFromDouble returns null when no formula is found, and then indexing a throws
      // NullPointerException.
      String[] a = getExponentsFromDouble(r);
      
      twoExponent = a[0];
      threeExponent = a[1];
      fiveExponent = a[2];
      tauExponent = a[3];
   }
   
   public String[] getExponents() {
      return new String[] { twoExponent, threeExponent, fiveExponent, tauExponent };
   }
   

   /**
    * This multiplies out the stored powers. A null exponent contributes a factor of 1.
    */
   public double getDoubleValue() {
      
      double r = 1.0;
      if (twoExponent != null)
         r *= Math.pow(2.0, parseExponent(twoExponent));
      if (threeExponent != null)
         r *= Math.pow(3.0, parseExponent(threeExponent));
      if (fiveExponent != null)
         r *= Math.pow(5.0, parseExponent(fiveExponent));
      if (tauExponent != null)
         r *= Math.pow(tau, parseExponent(tauExponent));
      
      return r;
   }


   /*
    * Returns strings representing exponents of the surds 2, 3, 5, and tau, in that
    * order. String values will be 'null' if their exponent is 0 (i.e. if that value
    * is absent). Returns null if no formula is found.
    */
   public static String[] getExponentsFromDouble(double r) {

      String[] exps = getExponentsFromDoubleHelper(r);
      if (exps != null)
         return exps;
      
      // This tries tau^(i/2) and tau^(-i/2) for i = 1..8 and keeps the first that leaves a pure
      // 2/3/5 product. The tau exponent passed is four times the power that was removed. For i = 1
      // and a positive sign, -2 gives "-1/2".
      for (int i = 1; i < 9; i++) {
         exps = getExponentsFromDoubleHelper(r * Math.pow(tau, 0.5 * i));
         if (exps != null) {
            exps[3] = makeExponentsString(-2 * i);
            return exps;
         }
            
         exps = getExponentsFromDoubleHelper(r * Math.pow(tau, -0.5 * i));
         if (exps != null) {
            exps[3] = makeExponentsString(2 * i);
            return exps;
         }
      }
      
      // FIXME: throw exception here
      return null;
   }


   private static String[] getExponentsFromDoubleHelper(double r) {
      
      // Raising r to the 4th power turns quarter exponents of 2, 3 and 5 into integers. Every
      // exponent counted below is therefore four times the exponent in r.
      double r4 = Math.pow(r, 4);
      int pAdj = -1, eAdj2 = 0, eAdj3 = 0, eAdj5 = 0;
      long ri = 0;
      
      // Scale r^4 by powers of 30 until it is close to a positive integer
      for (int p = 0; p < 14; p++) {
         ri = Math.round(r4);
         double err = Math.abs(r4 - ri);
         // The tolerance is absolute. The ri > 0 test stops small values that round to 0 from
         // matching.
         if (ri > 0 && err < 0.0001) {
            pAdj = p;
            break;
         }
         r4 *= 30;
      }
      
      if (pAdj < 0)
         return null;
      
      for (; (ri % 2) == 0; ri /= 2)
         eAdj2++;

      for (; (ri % 3) == 0; ri /= 3)
         eAdj3++;

      for (; (ri % 5) == 0; ri /= 5)
         eAdj5++;
      
      // Any prime factor other than 2, 3 or 5 means no formula.
      if (ri != 1)
         return null;

      String[] exps = new String[4];
      // exps[3], the tau exponent, is left null here and is set by the caller when tau was
      // involved.
      exps[0] = makeExponentsString(eAdj2 - pAdj);
      exps[1] = makeExponentsString(eAdj3 - pAdj);
      exps[2] = makeExponentsString(eAdj5 - pAdj);
      
      return exps;
   }
   

   /**
    * Utility function; makes a String to concatenate to a value
    * to represent the value raised to a power. The argument is
    * four times the exponent.
    */
   private static String makeExponentsString(int exponent) {
      
      // The argument is four times the exponent. 0 gives null, 8 gives "2", 6 gives "3/2", -3
      // gives "-3/4".
      if (exponent == 0)
         return null;

      // Simple integer exponent
      if (exponent % 4 == 0)
         return String.valueOf(exponent / 4);
      
      // Half-integer exponent
      if (exponent % 2 == 0)
         return  String.valueOf(exponent / 2) + "/2";

      // Generic, quarter-numbered exponent.
      return String.valueOf(exponent) + "/4";
   }


/**
 * Parse a String radius exponent, allowing an integer numerator
 * and denominator.
 */
   private static double parseExponent(String e) {
      
      // A leading '-' is allowed before the numerator, optionally followed by "/" and one
      // single-digit denominator. For example, "-3/4" gives -0.75 and "11/4" gives 2.75.
      if (e == null)
         return 1.0;

      boolean negative = false;
      boolean seenNum = false;
      boolean seenDen = false;
      boolean seenSlash = false;
      double r = 1.0;
      int len = e.length();
      
      for (int i = 0; i < len; i++) {
         
         char ch = e.charAt(i);

         if (!negative && ch == '-') {
            if (seenNum)
               throw new IllegalArgumentException("exp");
            negative = true;
            continue;
         }

         if (!seenNum) {
            if (ch < '0' || ch > '9')
               throw new IllegalArgumentException("exp");
            seenNum = true;
            r = ch - '0';
            continue;
         }

         if (!seenSlash) {
            if (ch >= '0' && ch <= '9') {
               r = 10 * r + (ch - '0');
               continue;
            }
            if (ch != '/')
               throw new IllegalArgumentException("exp");
            seenSlash = true;
            continue;
         }

         if (seenDen)
            throw new IllegalArgumentException("exp");
         if (ch < '0' || ch > '9')
            throw new IllegalArgumentException("exp");
         seenDen = true;
         r /= (ch - '0');
      }
      
      if (seenSlash && !seenDen)
         throw new IllegalArgumentException("exp");
      
      return (negative ? -r : r);
   }
}
