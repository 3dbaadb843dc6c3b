/*
 * Callback for passing one chosen TreasureAssignment to the implementer.
 */
package com.calnetix.activities;

import com.melletix.entities.TreasureAssignment;

public interface ICreateAssignments {

	public void addChosenAssignment(TreasureAssignment dbAssgn);

}
