/*
 * Summary contract: init with a size, accumulate each value, then calculate the result.
 */
package com.belritia.jmx.summary;

public interface SummaryFunction
{
   public void init(int n);
   public void accumulate(double d);
   public Object calculate();
}
