/*
 * Single-method callback for refreshing a done button's state.
 */
package com.calnetix.managers;

public interface IAssignmentManager {
	public void updateDoneButtonState();
}
