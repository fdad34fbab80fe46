/*
 * Lifecycle of a hosted sampler: a periodic tick, an on-demand sample, menu callbacks and
 * shutdown.
 */
package com.belritia.launchpad;

public interface Samplable {

	public void timerTick();

	public void doSample();

	public void terminate();

	public void processMenuCallback(String[] arguments);
}
