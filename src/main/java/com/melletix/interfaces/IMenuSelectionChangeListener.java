/*
 * An abstract class rather than an interface, so listeners subclass it to receive an int menu
 * selection.
 */
package com.melletix.interfaces;

public abstract class IMenuSelectionChangeListener 
{
	public abstract void onMenuSelectionChange(int selection);
}
