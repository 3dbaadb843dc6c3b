package com.calnetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnetix.database.base.DataBaseHelper;

/**
 * Key/value settings kept in the settings table of the app's database.
 */
public class SettingsStore {

	/**
	 * This name is stored in the table, so renaming it loses the version saved under the old one.
	 */
	private static final String KEY_DATABASE_VERSION = "DatabaseVersion";

	/**
	 * Returns null when no version is stored yet.
	 */
	public static String getDatabaseVersion(Context context) {
		return getSetting(KEY_DATABASE_VERSION, context);
	}

	public static void setDatabaseVersion(String version, Context context) {
		setSetting(KEY_DATABASE_VERSION, version, context);
	}

	private static String getSetting(String key, Context context) {
		String value = null;
		// The writable handle is used even for reading, so the first read may create the database.
		SQLiteDatabase db = DataBaseHelper.getInstance(context).getWritableDatabase();
		Cursor cursor = db.query(DataBaseHelper.TABLE_SETTINGS,
				new String[] { DataBaseHelper.COLUMN_SETTING_VALUE },
				DataBaseHelper.COLUMN_SETTING_KEY + " = ?", new String[] { key }, null, null, null);
		if (cursor.moveToFirst()) {
			// A row holding a null value also returns null, so "never set" and "set to null" read
			// the same.
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}

	private static void setSetting(String key, String value, Context context) {
		SQLiteDatabase db = DataBaseHelper.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DataBaseHelper.COLUMN_SETTING_KEY, key);
		values.put(DataBaseHelper.COLUMN_SETTING_VALUE, value);
		// The key is the primary key, so an existing row is replaced.
		db.insertWithOnConflict(DataBaseHelper.TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
