/*
 * Callbacks a sync task sends for start, stop and each pass result, keyed by task id.
 */
package com.tortalia.hibox.sync;

public interface ClientObserver {

	public void startedService(int id);

	public void stopedService(int id);

	public void update(int id, boolean success);
}
