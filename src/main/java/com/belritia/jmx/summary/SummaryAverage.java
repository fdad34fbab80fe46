/*
 * Averages accumulated values by dividing their running total by the size passed to init, and
 * returns zero when that size is zero.
 */
package com.belritia.jmx.summary;

public class SummaryAverage implements SummaryFunction
{
   int nSize;
   double dResult;

   public void accumulate(double d)
   {
      dResult += d;
   }

   public Object calculate()
   {
      if(nSize > 0)
         return new Double(dResult / nSize);
      return new Double(0);
   }

   public void init(int n)
   {
      dResult = 0;
      nSize = n;
   }
}
