/*
 * Maps a summary name, compared case-insensitively, to a new SummaryFunction instance.
 */
package com.belritia.jmx.summary;

public class SummaryFactory
{
   public static String MAX = "max";
   public static String MIN = "min";
   public static String COUNT = "count";
   public static String AVERAGE = "avg";
   public static String SUM = "sum";

   public static SummaryFunction getSummaryFunction(String name)
   {
      if (name.equalsIgnoreCase(MAX))
         return new SummaryMax();
      else if (name.equalsIgnoreCase(MIN))
         return new SummaryMin();
      else if (name.equalsIgnoreCase(COUNT))
         return new SummaryCount();
      else if (name.equalsIgnoreCase(AVERAGE))
         return new SummaryAverage();
      else if (name.equalsIgnoreCase(SUM))
         return new SummarySum();
      // An unrecognised name yields null, so callers must check for it; a null name throws
      // NullPointerException at the first comparison.
      return null;
   }
}
