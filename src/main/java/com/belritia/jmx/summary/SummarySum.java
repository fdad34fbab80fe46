/*
 * Adds accumulated values into a running total that init resets to zero; the size argument is
 * ignored.
 */
package com.belritia.jmx.summary;

public class SummarySum implements SummaryFunction
{
   private double dResult;
   
   public SummarySum()
   {
      init(0);
   }
   
   public void accumulate(double d)
   {
      dResult += d;
   }
   public Object calculate()
   {
      return new Double(dResult);
   }
   public void init(int n)
   {
      dResult = 0;
   }

}
