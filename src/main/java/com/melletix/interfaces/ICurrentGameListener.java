/*
 * Game-progress callbacks: finding an object or its info by assignment id, running a
 * TreasureAssignment, finding a chest, arrow or coins, and reaching the 45M, 30M or 15M, search,
 * compass or far-away positions.
 */
package com.melletix.interfaces;

import com.melletix.entities.TreasureAssignment;

public interface ICurrentGameListener 
{
	public void onFindObject(int assignmentId);
	public void onFindObjectInfo(int assignmentId, boolean lastAssignment);
	public void doAssignment(TreasureAssignment assignment, int assignmentId);
	public void onChestFound(boolean lastLocation);
	public void onDoNothing();
	public void onCoinFound(int counter, boolean found);
	public void onFoundAllCoins();
	public void onCollectableStoryInfo();
	public void onIn45MPosition(int locationId);
	public void onIn30MPosition(int locationId);
	public void onIn15MPosition(int locationId);
	public void onSearchForObjectPosition();
	public void onCompassPosition();
	public void onFarAwayPosition();
	public void onArrowFound(boolean lastLocation);
}
