/*
 * Stores one cloud account as a row of the account_info table in the app's cloudagent.db and reads
 * single columns back. Every method opens a fresh helper and closes it before returning, and the
 * writers and the private query are synchronized on the class, so calls from different threads run
 * one at a time.
 */
package com.melrolia.cloudagent.service.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the one cloud account's details (server, user, password and tokens) in one row of the
 * app's own SQLite database.
 */
public class QueryDBInfo {

	private static final String DB_NAME = "cloudagent.db";
	private static final String TABLE = "account_info";

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All five columns are nullable TEXT; StubServerTest reads this database file and
			// table by name, so renaming either breaks that helper.
			db.execSQL("CREATE TABLE " + TABLE + " (server_name TEXT, user_name TEXT, password TEXT,"
					+ " access_token TEXT, refresh_token TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static synchronized void writeAccoundInfointoDB(Context context, String serverName,
			String userName, String password, String accessToken, String refreshToken) {
		ContentValues values = new ContentValues();
		values.put("server_name", serverName);
		values.put("user_name", userName);
		values.put("password", password);
		values.put("access_token", accessToken);
		values.put("refresh_token", refreshToken);
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deleting before inserting keeps the table at one row, replacing any earlier account.
		db.delete(TABLE, null, null);
		db.insert(TABLE, null, values);
		helper.close();
	}

	public static synchronized void setAccessToken(Context context, String accessToken) {
		ContentValues values = new ContentValues();
		values.put("access_token", accessToken);
		DBHelper helper = new DBHelper(context);
		// With no where clause this updates every row, and changes nothing when no account is
		// stored.
		helper.getWritableDatabase().update(TABLE, values, null, null);
		helper.close();
	}

	public static synchronized void deleteAccountInfo(Context context) {
		DBHelper helper = new DBHelper(context);
		helper.getWritableDatabase().delete(TABLE, null, null);
		helper.close();
	}

	public static String getServerName(Context context) {
		return query(context, "server_name");
	}

	public static String getUserName(Context context) {
		return query(context, "user_name");
	}

	public static String getPassword(Context context) {
		return query(context, "password");
	}

	private static synchronized String query(Context context, String column) {
		DBHelper helper = new DBHelper(context);
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { column },
				null, null, null, null, null);
		// Only the first row is read; the result is null when the table is empty or the column
		// holds SQL NULL, which CloudService treats as having no stored login.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		helper.close();
		return value;
	}
}
