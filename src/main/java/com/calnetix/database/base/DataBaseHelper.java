package com.calnetix.database.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

/**
 * The one helper for the app's database. The schema version is kept as a string in the settings
 * table (see VersioningStore), so the version given to SQLiteOpenHelper never changes.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DataBaseHelper";

	private static final String DB_NAME = "TreasureDB";
	/**
	 * Always 1, because SQLiteOpenHelper calls onUpgrade only when this number rises. Schema
	 * changes go through upgradeDataBase instead.
	 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_SETTINGS = "Settings";
	public static final String COLUMN_SETTING_KEY = "SettingKey";
	public static final String COLUMN_SETTING_VALUE = "SettingValue";

	public static final String TABLE_USER_DATA = "UserData";
	public static final String COLUMN_USER_JSON = "UserJson";

	private static DataBaseHelper instance = null;

	private Context context;

	private DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Created on the first call with the application context, so the helper never holds an
	 * activity.
	 */
	public static synchronized DataBaseHelper getInstance(Context context) {
		// Synchronized, so two threads cannot each create a helper and its connection.
		if (instance == null) {
			instance = new DataBaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and re-creates the tables, so no data survives.
		dropTables(db);
		createTables(db);
	}

	/**
	 * Creates the database file and its tables when there is none yet.
	 *
	 * @return true if the database existed before this call
	 */
	public boolean createDataBase() throws IOException {
		// Checked before opening, because getWritableDatabase creates the file and the answer
		// would then always be true.
		boolean existed = validateExists();
		if (!existed) {
			try {
				getWritableDatabase();
			} catch (Exception e) {
				throw new IOException("Error creating database: " + e.getMessage());
			}
		}
		return existed;
	}

	/**
	 * Drops every table and creates them again empty; the stored data is not carried over.
	 */
	public void upgradeDataBase(String oldVersion, String newVersion) throws IOException {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The settings table, which holds the schema version, is emptied too. The version has
			// to be written again afterwards.
			dropTables(db);
			createTables(db);
		} catch (Exception e) {
			throw new IOException("Error upgrading database: " + e.getMessage());
		}
	}

	public boolean validateExists() {
		// Checks only that the file exists. It neither opens the database nor looks at its tables.
		return context.getDatabasePath(DB_NAME).exists();
	}

	public void globalOpenDatabase() {
		getWritableDatabase();
	}

	public void globalCloseDatabase() {
		// Closes the shared connection. The next getWritableDatabase opens it again.
		close();
	}

	private void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run on an existing database without error.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " (" + COLUMN_SETTING_KEY
				+ " TEXT PRIMARY KEY, " + COLUMN_SETTING_VALUE + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USER_DATA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_USER_JSON + " TEXT)");
	}

	private void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DATA);
	}
}
