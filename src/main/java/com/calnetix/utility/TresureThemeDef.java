/*
 * Holds a set of image file names as public String constants, one field per asset, and each value
 * is a bare file name with no directory and a .png extension. Each field is static final and set
 * from a literal, so it is a compile-time constant that the compiler copies into every class that
 * reads it. Changing a value therefore reaches callers only after they are recompiled. The class
 * has no methods and no instance state, so callers read the fields directly through the class
 * name.
 */
package com.calnetix.utility;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but an instance adds
 * nothing because every field is static.
 */
public class TresureThemeDef {
	// ========================Tresure==============//
	public static final String girl_pirate = "girl_pirate.png";
	public static final String header_logo = "header_logo.png";
	public static final String header = "header.png";
	public static final String terug_button = "terug_button.png";
	public static final String info_pirate = "info_pirate.png";
	public static final String go_to_start = "go_to_start.png";
	public static final String start_button = "start_button.png";
	
	/**
	 * Buttons that have two images come in pairs whose pressed file name is the base name plus a
	 * suffix, but this pair uses _selected where the twitter, cancel and help pairs use _pressed.
	 * Code that builds a variant name by adding a suffix would get a name with no matching
	 * constant here.
	 */
	public static final String facebook_button = "facebook_button.png";
	public static final String facebook_button_selected = "facebook_button_selected.png";
	public static final String twitter_button_pressed = "twitter_button_pressed.png";
	public static final String cancel_button_pressed = "cancel_button_pressed.png";
	public static final String in_game_help_button_pressed = "in_game_help_button_pressed.png";
	
	public static final String twitter_button = "twitter_button.png";
	public static final String cancel_button = "cancel_button.png";

	public static final String start_message = "start_message.png";
	public static final String bg_light = "bg_light.png";
	public static final String chest_in_game = "chest_in_game.png";
	public static final String in_game_help_button = "in_game_help_button.png";
	
	public static final String treasure_bottom = "treasure_bottom.png";
	public static final String coin_in_game = "coin_in_game.png";
	public static final String skull = "skull.png";	
	public static final String little_pirate = "little_pirate.png";
	public static final String little_gusar = "little_gusar.png";
	
	/**
	 * These two constant names do not match their file names: octopus_item_chest points to
	 * octopus_item_treasurechest.png. Searching the assets for the constant name will not find the
	 * file.
	 */
	public static final String octopus_item_chest = "octopus_item_treasurechest.png";
	public static final String parrot_item_chest = "parrot_item_treasurechest.png";
	
	public static final String octopus_item = "octopus_item.png";
	public static final String parrot_item = "parrot_item.png";
	public static final String safe = "safe.png";
	public static final String shine = "shine.png";

	/**
	 * Each numbered start button has its own pressed image, which gives four constants for two
	 * buttons.
	 */
	public static final String start_button_1 = "start_button_1.png";
	public static final String start_button_1_pressed = "start_button_1_pressed.png";
	public static final String start_button_2 = "start_button_2.png";
	public static final String start_button_2_pressed = "start_button_2_pressed.png";

	public static final String timer_start_button = "timer_start_button.png";
	public static final String timer_stop_button = "timer_stop_button.png";
	public static final String arrow = "arrow.png";

	/**
	 * There are four countdown images, three numbered from 1 to 3 and one named go, each with its
	 * own constant and no shared prefix that includes a number.
	 */
	public static final String countdown_1 = "countdown_1.png";
	public static final String countdown_2 = "countdown_2.png";
	public static final String countdown_3 = "countdown_3.png";
	public static final String countdown_go = "countdown_go.png";
	
	public static final String volg_button = "volg_button.png";
	public static final String kijk_button = "kijk_button.png";
	public static final String klaar_button = "klaar_button.png";
	public static final String pak_button = "pak_button.png";
	public static final String open_button = "open_button.png";
	public static final String open_in_game_button = "open_in_game_button.png";
	
	public static final String current_location_button = "current_location_button.png";
	
	//valfstukken
	public static final String coin_0 = "coin_0.png";
	public static final String coin_1 = "coin_1.png";
	public static final String coin_2 = "coin_2.png";
	public static final String coin_3 = "coin_3.png";
	public static final String coin_4 = "coin_4.png";
	public static final String coin_5 = "coin_5.png";
	public static final String coin_6 = "coin_6.png";
	public static final String coin_7 = "coin_7.png";
	public static final String coin_8 = "coin_8.png";
	public static final String coin_9 = "coin_9.png";
	/**
	 * Together with coin_0 to coin_9 above, these make twelve coin images. The digit variants
	 * follow a coin_N pattern, and empty and skull are the two named cases outside it.
	 */
	public static final String coin_empty = "coin_empty.png";
	public static final String coin_skull = "coin_skull.png";
	
	public static final String bg_2spot = "bg_2spot.png";
	public static final String bg_midspot = "bg_midspot.png";

	public static final String skull_bottom = "skull_bottom.png";
	public static final String skull_big = "skull_big.png";

	public static final String help_text_bottom = "help_text_bottom.png";
	public static final String help_text_top = "help_text_top.png";

	/**
	 * Each ar_ image that has an _outline twin keeps the same base name with the suffix added, for
	 * the big coin and the small compass.
	 */
	public static final String ar_coin_big = "ar_coin_big.png";
	public static final String ar_coin_big_outline = "ar_coin_big_outline.png";
	public static final String ar_compass_small = "ar_compass_small.png";
	public static final String ar_compass_small_outline = "ar_compass_small_outline.png";
	
	public static final String compass_small = "compass_small.png";
	
	public static final String a_quiz = "a_quiz.png";
	public static final String b_quiz = "b_quiz.png";
	public static final String c_quiz = "c_quiz.png";
	public static final String d_quiz = "d_quiz.png";
	public static final String check_quiz = "check_quiz.png";
	public static final String wrong_quiz = "wrong_quiz.png";	
	public static final String open_treasure_text = "open_treasure_text.png";	
	
	public static final String ar_coin_find_info = "ar_coin_find_info.png";
	public static final String ar_compass_find_info = "ar_compass_find_info.png";
	public static final String ar_treasure_find_info = "ar_treasure_find_info.png";
	/**
	 * The misspelling assignement appears in both the constant names and the file names, so the
	 * asset files must be named with that exact spelling.
	 */
	public static final String ar_coin_assignement_find_info = "ar_coin_assignement_find_info.png";
	public static final String ar_compass_assignement_find_info = "ar_compass_assignement_find_info.png";
	
	public static final String ar_treasure_outline= "ar_treasure_outline.png";

	public static final String ar_pirate_found_all_colectables= "ar_pirate_found_all_colectables.png";
	public static final String ar_too_far= "ar_too_far.png";
	

	public static final String pagination = "pagination.png";
	public static final String pagination_selected = "pagination_selected.png";
	/**
	 * This is the only value with an extra .9 before the extension, so its file name is not simply
	 * the constant name with .png added.
	 */
	public static final String pagination_bg = "pagination_bg.9.png";
	
	public static final String ar_treasure_chest_big= "ar_treasure_chest_big.png";
	public static final String big_chest = "big_chest.png";
	
	public static final String info_text= "info_text.png";
	
	public static final String frame_assignement= "frame_assignement.png";
	
	/**
	 * foto_empty_image and foto_button share the foto_ prefix in both the field name and the file
	 * name.
	 */
	public static final String foto_empty_image= "foto_empty_image.png";
	public static final String foto_button= "foto_button.png";
	
	public static final String pirate_hunt_info = "pirate_hunt_info.png";

}
