/*
 * Actions a view hands back: opening the chest, moving to the next step, adding a coin by location
 * id, hiding, and starting or cancelling help.
 */
package com.melletix.interfaces;

public interface IARViewAction {
	public void showCompassOnFarAwayAction();
	public void openTheChestAction();
	public void moveToNextStepAction();
	public void doAssignementAction();
	public void collectableIntroStoryPresented();
	public void addCoinAction(int coinLocationId);
	public void hideAction();
	public void findObjectInfoReadAction();
	public void helpAction();
	public void cancelHelpAction();
}
