/*
 * Reports the count given to init as an Integer and ignores every accumulated value.
 */
package com.belritia.jmx.summary;

public class SummaryCount implements SummaryFunction
{
   int nSize;

   public void accumulate(double d) { }

   public Object calculate()
   {
      return new Integer(nSize);
   }

   public void init(int n)
   {
      nSize = n;
   }
}
