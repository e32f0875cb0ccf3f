/*
 * Integer constants 0, 1 and 2 under the names FIRST, SECOND, THIRD.
 */
package app.zaltaro.core;

   public class Modes {

      public static final int FIRST =0 ;
      public static final int SECOND=1 ;
      public static final int THIRD=2 ;
   }
