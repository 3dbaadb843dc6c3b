/*
 * Lifecycle callbacks for a theme operation: start, success, failure with an error message, and
 * cancel.
 */
package com.melletix.interfaces;

public interface IThemeManager 
{
	void onStart();
	void onSucceed();
	void onFailed(String error);
	void onCancel();
}
