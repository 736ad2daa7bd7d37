/*
 * Callback contract through which each sync task reports its start, its updates and its stop,
 * passing its task id.
 */
package com.tortalia.sync;

public interface ClientObserver{
  public void startedService(final int observed);	
	
  public void update(final int observed);
  
  public void stopedService(final int observed);
  
}
