/*
 * Holds the HiboxService taken from a bound local binder, with a flag telling whether it is set.
 * Connecting stores both; disconnecting clears both, so getHiboxService() is null whenever
 * isConnected() is false.
 */
package com.tortalia.hibox.service.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tortalia.hibox.service.HiboxService;

public class HiboxServiceConnection implements ServiceConnection {

	private static final String TAG = "HiboxServiceConnection";
	private boolean isConnected;
	private HiboxService hiboxService;

	public HiboxService getHiboxService() {
		return hiboxService;
	}

	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		// Nothing to clear or log if the connect callback never ran.
		if (!this.isConnected) {
			return;
		}
		this.hiboxService = null;
		this.isConnected = false;
		Log.d(TAG, "HiboxService Disconnected.");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		HiboxService.HiboxBinder binder = (HiboxService.HiboxBinder) service;
		hiboxService = binder.getService();
		isConnected = true;
		Log.d(TAG, "HiboxService Connected.");
	}

}
