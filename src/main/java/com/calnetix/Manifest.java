/*
 * Holds the app's custom maps permission name as a string constant.
 */
package com.calnetix;

public final class Manifest
{
	public static final class permission
	{
		public static final String MAPS_RECEIVE="com.calnetix.permission.MAPS_RECEIVE";
	}
}
