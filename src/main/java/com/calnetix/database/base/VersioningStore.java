/*
 * Keeps the on-device database in step with the schema version in dbVersion, using the shared
 * DataBaseHelper instance and the version stored through SettingsStore. CreateDatabase records the
 * version only when createDataBase returns false. validateDatabaseVersion compares the stored
 * version and, on any mismatch, runs the helper's upgrade from the old version and then records
 * the current one.
 */
package com.calnetix.database.base;

import android.content.Context;

import com.calnetix.database.SettingsStore;

import java.io.IOException;

public class VersioningStore {

	public static final String dbVersion = "0.7";

	public static boolean CreateDatabase(Context context){
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(context);
		 
		try {
			boolean existed = myDbHelper.createDataBase();
			if(!existed) {
				SettingsStore.setDatabaseVersion(dbVersion, context);
			}
			return existed;
	 	}catch(IOException ioe){
	 		throw new Error("Unable to create database");
	 	}
	}
	
	public static void destroyDatabase(Context context, String oldDBVersion){
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(context);
		try {
			myDbHelper.upgradeDataBase(oldDBVersion, dbVersion);
	 	}catch(IOException ioe){
	 		throw new Error("Unable to create database");
	 	}
	}
	
	public static boolean isDatabaseExist(Context context){
		boolean flag = false;
		try{
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(context);
			// Any exception, including one from getInstance, leaves the result false.
			flag = myDbHelper.validateExists();
		}catch(Exception ex){
		}
		
		return flag;
	}
	
	public static void validateDatabaseVersion(Context context){
		String dbVersion = SettingsStore.getDatabaseVersion(context);
		if(!VersioningStore.dbVersion.equals(dbVersion)){
			VersioningStore.destroyDatabase(context, dbVersion);
			SettingsStore.setDatabaseVersion(VersioningStore.dbVersion, context);
		}
	}

}
