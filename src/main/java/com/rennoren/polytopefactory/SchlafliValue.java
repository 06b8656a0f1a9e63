/*
 * Enumerates the four Schläfli symbol entries used in this package and gives each as a double, a
 * string, and a numerator and denominator pair. SCHLAFLI_52 is the star value 5/2, so it yields
 * 2.5, "5/2", 5 and 2, while the others are whole numbers with denominator 1. stringToValue
 * reverses stringValue and returns null for any other string.
 */
package com.rennoren.polytopefactory;

public enum SchlafliValue {

   SCHLAFLI_3,
   SCHLAFLI_4,
   SCHLAFLI_5,
   SCHLAFLI_52;


   public double doubleValue() {
      
      switch (this) {

         case SCHLAFLI_3:
            return 3;
         case SCHLAFLI_4:
            return 4;
         case SCHLAFLI_5:
            return 5;
         case SCHLAFLI_52:
            return 2.5;
         default:
            throw new RuntimeException("programming error");
      }
   }


   public String stringValue() {

      switch (this) {

         case SCHLAFLI_3:
             return "3";
         case SCHLAFLI_4:
            return "4";
         case SCHLAFLI_5:
            return "5";
         case SCHLAFLI_52:
            return "5/2";
         default:
            throw new RuntimeException("programming error");
      }
   }


   /**
    * getNumerator and getDenominator together give the fraction, and for each constant the
    * numerator divided by the denominator equals doubleValue.
    */
   public int getNumerator() {

      switch (this) {

         case SCHLAFLI_3:
            return 3;
         case SCHLAFLI_4:
            return 4;
         case SCHLAFLI_5:
         case SCHLAFLI_52:
            return 5;
         default:
            throw new RuntimeException("programming error");
      }
   }


   public int getDenominator() {

      switch (this) {

         case SCHLAFLI_3:
         case SCHLAFLI_4:
         case SCHLAFLI_5:
            return 1;
         case SCHLAFLI_52:
            return 2;
         default:
            throw new RuntimeException("programming error");
      }
   }


   /**
    * Matching is exact, so " 5" or "2.5" give null; a null argument throws NullPointerException
    * from equals.
    */
   public static SchlafliValue stringToValue(String schlafli) {

      if (schlafli.equals("3"))
         return SCHLAFLI_3;
      else if (schlafli.equals("4"))
         return SCHLAFLI_4;
      else if (schlafli.equals("5"))
         return SCHLAFLI_5;
      else if (schlafli.equals("5/2"))
         return SCHLAFLI_52;

      return null;
   }
}
