package com.calnetix.utility;

import com.melletix.entities.TreasureHunt;

import java.util.ArrayList;

/**
 * What PreferencesManager restores of an interrupted or started hunt: the hunt, the player's
 * position in it, the number of players and the photos taken so far.
 */
public class InterruptedHuntInfo {

    private TreasureHunt currentHunt;
    private int playerPositionIndex;
    private int numberOfPlayers;
    private ArrayList<String> photoPaths;

    /**
     * The photo list is stored as given, not copied. Changes the caller makes to it show through
     * getPhotoPaths.
     */
    public InterruptedHuntInfo(TreasureHunt currentHunt, int playerPositionIndex, int numberOfPlayers, ArrayList<String> photoPaths) {
        this.currentHunt = currentHunt;
        this.playerPositionIndex = playerPositionIndex;
        this.numberOfPlayers = numberOfPlayers;
        this.photoPaths = photoPaths;
    }

    public TreasureHunt getCurrentHunt() {
        return currentHunt;
    }

    public int getPlayerPositionIndex() {
        return playerPositionIndex;
    }

    public int getNumberOfPlayers() {
        return numberOfPlayers;
    }

    public ArrayList<String> getPhotoPaths() {
        return photoPaths;
    }
}
