/*
 * Lazily opens one shared writable handle to the app's SQLite database, creating tables for games,
 * users and cached requests. On any version change, all three tables are dropped and recreated,
 * and UserAutocompleteProvider.clearPopulated is called. Callers go through getDatabase, not the
 * constructor.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.provider.UserAutocompleteProvider;

public class OpenHelper extends SQLiteOpenHelper {

	private static SQLiteDatabase db;

	private static final String DATABASE_NAME = "heyzap.db";
	/**
	 * Raising this runs onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 21;
	private static final int SDK_TABLE_VERSION = 15;

	/**
	 * Synchronized so concurrent first calls cannot open two helpers; later calls return the same
	 * handle.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		if (db == null) {
			db = new OpenHelper(HeyzapApplication.getContext()).getWritableDatabase();
			db.setLockingEnabled(true);
		}
		return db;
	}

	OpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/*
		 * games
		 */
		db.execSQL("CREATE TABLE games ( " +
				"package_name \t\tTEXT PRIMARY KEY ON CONFLICT REPLACE, " +
				"game_name    \t\tTEXT, " +
				"last_played  \t\tINTEGER DEFAULT CURRENT_TIMESTAMP, " +
				"time_installed \tINTEGER DEFAULT CURRENT_TIMESTAMP, " +
				"installed    \t\tINTEGER DEFAULT 1, " +
				"has_leaderboards \tINTEGER DEFAULT 0" +
		")");
		// Because of ON CONFLICT REPLACE on package_name, inserting an existing package replaces
		// its whole row.
		db.execSQL("CREATE INDEX PACKAGE_NAME ON games (package_name)");
		db.execSQL("CREATE INDEX LAST_PLAYED ON games (last_played)");

		/*
		 * users
		 */
		db.execSQL("CREATE TABLE users ( " +
				"username \t\t PRIMARY KEY ON CONFLICT REPLACE, " +
				"name    \t\tTEXT, " +
				"following     INTEGER DEFAULT 0, " +
				"follower     INTEGER DEFAULT 0" +
				")");
		db.execSQL("CREATE INDEX USERNAME ON users (username)");
		db.execSQL("CREATE INDEX NAME ON users (name)");

		/*
		 * request_cache
		 */
		db.execSQL("CREATE TABLE request_cache ( " +
				"id           INT PRIMARY KEY, " +
				"created_at   INTEGER, " +
				"url          TEXT, " +
				"params       TEXT, " +
				"response     TEXT, " +
				"UNIQUE(url, params) ON CONFLICT REPLACE" +
				")");
		// The UNIQUE(url, params) REPLACE rule keeps one row per request, and the newest insert
		// wins.
		db.execSQL("CREATE INDEX URL_AND_PARAMS ON request_cache (url, params)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion is ignored, so every upgrade is destructive regardless of the starting
		// version.
		db.execSQL("DROP TABLE IF EXISTS games");
		db.execSQL("DROP TABLE IF EXISTS users");
		db.execSQL("DROP TABLE IF EXISTS request_cache");
		UserAutocompleteProvider.clearPopulated();
		onCreate(db);
	}

}
