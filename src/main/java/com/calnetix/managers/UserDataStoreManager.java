/*
 * Static helpers over UserDataStore that read, save or delete the stored user record, with the
 * read helpers returning defaults when no record exists.
 */
package com.calnetix.managers;

import android.content.Context;

import com.melletix.entities.UserData;
import com.calnetix.database.UserDataStore;

public class UserDataStoreManager {

	public static UserData getUserInfo(Context context)
	{
		return UserDataStore.getUserInfo(context);
	}
	
	public static boolean isUserLogged(Context context)
	{
		// Each getter loads the record again on every call, and with no record they return false,
		// -1 and an empty string.
		UserData ud = UserDataStore.getUserInfo(context);
		
		if (ud==null)
			return false;
		else
			return ud.isLogged();
	}
	
	public static int getUserID(Context context)
	{
		UserData ud = UserDataStore.getUserInfo(context);
		
		if (ud==null)
			return -1;
		else
			return ud.getUserId();
	}
	
	public static String getUserToken(Context context)
	{
		UserData ud = UserDataStore.getUserInfo(context);
		
		if (ud==null)
			return "";
		else
			return ud.getToken();
	}
	
	public static void saveUserInfo(UserData userData, Context context)
	{
		UserDataStore.saveUserInfo(userData, context);
	}
	
	public static void deleteAll(Context context)
	{
		UserDataStore.deleteAll(context);
	}
}
