/*
 * Binds to the refresh service and keeps the given observer registered with it for as long as the
 * binding lasts. On connect it casts the binder, takes the service, registers the observer and
 * marks itself connected. destory() and a disconnect undo this: the observer is unregistered
 * before the service reference and the flag are cleared.
 */
package com.tortalia.hibox.service.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.ServiceObserver;

public class HiboxRefreshServiceConnection implements ServiceConnection {
	private static final String TAG = "HiboxRefreshServiceConnection";
	String hTAG = "HiboxRefreshService";
	private boolean isConnected;
	private HiboxRefreshService hiboxRefreshService;
	private ServiceObserver observer;

	public HiboxRefreshServiceConnection(ServiceObserver observer) {
		this.observer = observer;
	}

	/**
	 * Null until onServiceConnected runs and again after destory(), so check isConnected() first.
	 */
	public HiboxRefreshService getHiboxRefreshService() {
		return hiboxRefreshService;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void destory() {
		// Returns early when not connected, so a disconnect after destory() does not unregister a
		// second time.
		if (!isConnected) {
			return;
		}
		if (observer != null && hiboxRefreshService != null) {
			hiboxRefreshService.unregister(observer);
		}
		this.hiboxRefreshService = null;
		this.isConnected = false;

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.destory();
		Log.d(hTAG, "HiboxRefreshService Disconnected.");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Throws ClassCastException if the binder is not a HiboxRefreshBinder.
		HiboxRefreshService.HiboxRefreshBinder binder = (HiboxRefreshService.HiboxRefreshBinder) service;
		hiboxRefreshService = binder.getService();
		if (observer != null) {
			hiboxRefreshService.register(observer);
		}
		isConnected = true;
		Log.d(hTAG, "HiboxRefreshService Connected.");
	}

}
