/*
 * Maps a loosely written yes/no string to a boolean, ignoring case: OK, ON, prefixes of YES or
 * TRUE and any nonzero integer give true, and everything else gives false.
 */
package edu.stanford.sunapp.util;

public abstract 
class BooleanChecker { 

  public static boolean convert(String aValue) {
      boolean result = false ;

      // an empty value is false too, since every word starts with it
      if(aValue == null || aValue.length() == 0) 
         return false ;

      String input = aValue.toUpperCase() ;

      if("OK".equals(input)) {
         result = true ;
      }
      else if("YES".startsWith(input)) {
         result = true ;
      }
      else if("NO".startsWith(input)) {
         result = false ;
      }
      else if("TRUE".startsWith(input)) {
         result = true ;
      }
      else if("FALSE".startsWith(input)) {
         result = false ;
      }
      else if(input.equals("ON")) {
         result = true ;
      }
      else if(input.equals("OFF")) {
         result = false ;
      }
      else if(input.equals("1")) {
         result = true ;
      }
      else if(input.equals("0")) {
         result = false ;
      }
      else {
         try {
            // Parsing covers what the words miss: -5 gives true, 00 gives false, and text such as
            // MAYBE or a number beyond int range gives false.
            int value = Integer.parseInt(input) ;
            if(value == 0) {
               result = false ;
            }
            else {
               result = true ;
            }
         }
         catch (NumberFormatException ex ) {
            result = false ;
         }
      }

      return result ;
   }
}
