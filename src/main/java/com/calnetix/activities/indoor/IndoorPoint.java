/*
 * Mutable pair of a photo file path and the TreasureAssignment for one indoor hunt location; each
 * value is stored as given and can be replaced through its setter.
 */
package com.calnetix.activities.indoor;

import com.melletix.entities.TreasureAssignment;

public class IndoorPoint 
{
	private String photoPath;
	private TreasureAssignment assignment;
	
	public IndoorPoint(String photoPath, TreasureAssignment assignment) 
	{
		this.photoPath = photoPath;
		this.assignment = assignment;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public TreasureAssignment getAssignment() {
		return assignment;
	}

	public void setAssignment(TreasureAssignment assignment) {
		this.assignment = assignment;
	}	
	
}
