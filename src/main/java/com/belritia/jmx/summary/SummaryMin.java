/*
 * Tracks the smallest accumulated value; after init, the first value always replaces the zero
 * placeholder.
 */
package com.belritia.jmx.summary;

public class SummaryMin implements SummaryFunction
{
   private double dResult;
   private boolean bFirst;
   
   public SummaryMin()
   {
      init(0);
   }
   
   public void accumulate(double d)
   {
      if(bFirst || d < dResult)
         dResult = d;
      
      bFirst = false;
   }
   public Object calculate()
   {
      // With nothing accumulated since init, this returns 0.
      return new Double(dResult);
   }
   public void init(int n)
   {
      bFirst = true;   
      dResult = 0;
   }

}
