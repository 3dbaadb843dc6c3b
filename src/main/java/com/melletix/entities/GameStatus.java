/*
 * Names integer codes for the states a game can be in, from the start position through searching,
 * found objects, assignments and the intro story.
 */
package com.melletix.entities;

public class GameStatus {
	/**
	 * Values run from 0 to 16 with no gaps or repeats, so each code identifies one state. They are
	 * plain ints, so nothing stops an unlisted value from being used.
	 */
	public static final int GAME_IN_START_POSITION = 0;
	public static final int GAME_SEARCH_FOR_OBJECT_POSITION = 1;
	public static final int GAME_SEARCH_FOR_OBJECT_POSITION_LESS_45 = 2;
	public static final int GAME_SEARCH_FOR_OBJECT_POSITION_LESS_30 = 3;
	public static final int GAME_SEARCH_FOR_OBJECT_POSITION_LESS_15 = 4;
	public static final int GAME_SEARCH_FOR_OBJECT_POSITION_FAR_AWAY = 5;
	
	public static final int GAME_ARROW_FOUND = 6;
	
	public static final int GAME_COIN_FOUND = 7;
	
	public static final int GAME_COMPASS_BROKEN = 8;
	
	public static final int GAME_FIND_OBJECT_INFO = 9;
	
	public static final int GAME_FIND_OBJECT = 10;
	
	public static final int GAME_ASSIGNMENT_RESOLVING = 11;
	
	public static final int GAME_CHEST_FOUND = 12;
	public static final int GAME_COMPASS_POSITION = 13;
	public static final int GAME_IN_HELP_POSITION = 14;
	public static final int GAME_IN_FOUND_ALL_COINS = 15;
	public static final int GAME_IN_INTRO_STORY = 16;
}
