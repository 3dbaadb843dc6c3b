/*
 * Integer codes 0 to 3 for the start, arrow, coin and chest object kinds.
 */
package com.melletix.entities;

public class ObjectType {
	
	public static final int OBJECT_TYPE_START = 0;
	
	public static final int OBJECT_TYPE_ARROW = 1;
	
	public static final int OBJECT_TYPE_COIN = 2;
	
	public static final int OBJECT_TYPE_CHEST = 3;
}
