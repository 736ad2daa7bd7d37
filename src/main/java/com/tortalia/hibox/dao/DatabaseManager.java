package com.tortalia.hibox.dao;

import android.content.Context;

import com.tortalia.hibox.constant.Constant;

/**
 * Process-wide access to the local database named Constant.DB_NAME, with the schema of
 * DatabaseHelper. Every DAO shares the one helper, so they share one open connection.
 */
public class DatabaseManager extends DatabaseHelper {
	private static DatabaseManager databaseManager;

	private DatabaseManager(Context context) {
		super(context, Constant.DB_NAME);
	}

	/**
	 * The helper is built on the first call from the application context; later context
	 * arguments are ignored.
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager(context.getApplicationContext());
		}
		return databaseManager;
	}
}
