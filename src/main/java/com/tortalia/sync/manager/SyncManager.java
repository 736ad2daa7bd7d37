/*
 * Keeps one lazily created SyncManager that owns three sync tasks, all built together when the
 * instance is first created, plus a static connection flag shared by every caller. Setting the
 * flag to false restarts the server-to-client and message-cache tasks, and destory stops all three
 * tasks.
 */
package com.tortalia.sync.manager;

import com.tortalia.sync.ClientToServerTask;
import com.tortalia.sync.ServerMessageCacheTask;
import com.tortalia.sync.ServerToClientTask;

@Deprecated
public class SyncManager {
	private static boolean isConnect = false;
	private static SyncManager syncManager = null;
	private ServerToClientTask serverToClientTask = null;
	private ServerMessageCacheTask serverMessageCacheTask = null;
	private ClientToServerTask clientToServerTask = null;

	public static boolean isConnect() {
		return isConnect;
	}

	public static void setConnect(boolean isConnect) {
		// Acting only on a real change means repeated false calls don't restart the tasks again.
		// Calling this before getInstance also creates the instance and its tasks.
		if (SyncManager.isConnect != isConnect) {
			SyncManager.isConnect = isConnect;

			if (!isConnect) {
				getInstance().getServerToClientTask().restart();
				getInstance().getServerMessageCacheTask().restart();
			}
		}
	}

	private SyncManager() {
		init();
	}

	private void init() {
		serverToClientTask = new ServerToClientTask();
		serverMessageCacheTask = new ServerMessageCacheTask();
		clientToServerTask = new ClientToServerTask();
	}

	public static synchronized SyncManager getInstance() {
		if (syncManager == null) {
			syncManager = new SyncManager();
		}

		return syncManager;
	}

	/**
	 * The tasks are stopped but the instance is kept, so a later getInstance returns the same
	 * object with its tasks stopped.
	 */
	public static void destory() {
		if (syncManager != null) {
			syncManager.getServerToClientTask().stop();
			syncManager.getServerMessageCacheTask().stop();
			syncManager.getClientToServerTask().stop();
		}
	}

	public ServerToClientTask getServerToClientTask() {
		return serverToClientTask;
	}

	public ServerMessageCacheTask getServerMessageCacheTask() {
		return serverMessageCacheTask;
	}

	public ClientToServerTask getClientToServerTask() {
		return clientToServerTask;
	}
}
