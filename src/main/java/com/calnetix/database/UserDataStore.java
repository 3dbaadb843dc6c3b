package com.calnetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetix.database.base.DataBaseHelper;
import com.melletix.entities.UserData;
import com.melletix.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user's data as one JSON row in the user data table.
 */
public class UserDataStore {

	/**
	 * Returns null when no user is stored or the stored JSON cannot be read.
	 */
	public static UserData getUserInfo(Context context) {
		UserData userData = null;
		// getWritableDatabase runs onCreate when the file does not exist yet, so a first read
		// finds an empty table rather than a missing one.
		SQLiteDatabase db = DataBaseHelper.getInstance(context).getWritableDatabase();
		Cursor cursor = db.query(DataBaseHelper.TABLE_USER_DATA,
				new String[] { DataBaseHelper.COLUMN_USER_JSON }, null, null, null, null, null);
		// Only the first row is read, and saveUserInfo keeps at most one. An empty table leaves
		// userData null.
		if (cursor.moveToFirst()) {
			try {
				userData = new UserData(new JSONObject(cursor.getString(0)));
			} catch (JSONException e) {
				Logger.log("UserDataStore.getUserInfo() error: " + e.getMessage(), 10);
			}
		}
		cursor.close();
		return userData;
	}

	/**
	 * Replaces whatever user was stored before, so only one row is ever kept.
	 */
	public static void saveUserInfo(UserData userData, Context context) {
		SQLiteDatabase db = DataBaseHelper.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DataBaseHelper.COLUMN_USER_JSON, userData.toJSON().toString());
		// If delete or insert throws, endTransaction runs without setTransactionSuccessful and
		// rolls the delete back.
		db.beginTransaction();
		try {
			db.delete(DataBaseHelper.TABLE_USER_DATA, null, null);
			db.insert(DataBaseHelper.TABLE_USER_DATA, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * After this, getUserInfo returns null.
	 */
	public static void deleteAll(Context context) {
		SQLiteDatabase db = DataBaseHelper.getInstance(context).getWritableDatabase();
		db.delete(DataBaseHelper.TABLE_USER_DATA, null, null);
	}
}
