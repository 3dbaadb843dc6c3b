/*
 * Callback contract for receiving a chosen treasure assignment and the active text field.
 */
package com.calnetix.utility;

import android.widget.EditText;

import com.melletix.entities.TreasureAssignment;

public interface IHandleAssignments {
	public void addChosenAssignment(TreasureAssignment ta);
	public void setCurrentEditText(EditText et);
}
