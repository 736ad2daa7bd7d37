/*
 * Callback for clients of the services: responseFromService carries a service id, request type,
 * result state and optional Intent; notifyNetworkState reports network state.
 */
package com.tortalia.hibox.service;

import android.content.Intent;

public interface ServiceObserver {

	public void responseFromService(int type, int requestType,
			int networkState, Intent data);
	
	public void notifyNetworkState(int networkState, int requestType, int requestDetailType);

}
