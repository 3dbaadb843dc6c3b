/*
 * Integer option codes: 0 through 5 run consecutively, while Login sits apart at 99.
 */
package com.melletix.entities;

public class OptionType {
	public final static int OptionTypeSearch = 0;
	public final static int OptionTypeMyObjects = 1;
	public final static int OptionTypeRewards = 2;
	public final static int OptionTypeRanking = 3;
	public final static int OptionTypeMessages = 4;
	public final static int OptionTypeTutorial = 5;
	public final static int OptionTypeLogin = 99;
}
