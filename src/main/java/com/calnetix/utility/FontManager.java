/*
 * Loads typefaces from the app's fonts asset folder and applies them to text views, chosen either
 * by an int constant or by a style name. The int constants key both a switch that picks the asset
 * file and a cache that keeps each loaded Typeface, so each type's file is loaded at most once.
 * Style names are mapped to the int constants only when getInstance first runs, so the String
 * overloads do nothing before that call. The int overloads work at any time through the
 * application context. The two Lunchbox typefaces are also loaded during that first getInstance
 * call.
 */
package com.calnetix.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnetix.main.MainApplicationClass;

import java.util.HashMap;

public class FontManager {	
	/**
	 * Cache of loaded typefaces by font constant; a null entry stands for a type that has no file
	 * or whose load failed.
	 */
	private static HashMap<Integer, Typeface> hmTypeToTypeface = new HashMap<Integer, Typeface>();
	/**
	 * Maps a style name to its font constant; it stays empty until getInstance fills it.
	 */
	private static HashMap<String, Integer> styleStringToFontType = new HashMap<String, Integer>();
	/**
	 * Set only by setFontTypesMap, so both stay null until the first getInstance call.
	 */
	private static Typeface tfLunchboxNormal;
	private static Typeface tfLunchboxBold;
	
	private static FontManager instance;
	
	/**
	 * Values 0 to 17 are the keys the switch in getTypefaceForFontType knows; any other value
	 * yields no typeface.
	 */
	public final static int BARIOL_BOLD = 0;
	public final static int BARIOL_BOLD_ITALIC = 1;
	public final static int BARIOL_LIGHT = 2;
	public final static int BARIOL_LIGHT_ITALIC = 3;
	public final static int BARIOL_THIN = 4;
	public final static int BARIOL_THIN_ITALIC = 5;
	public final static int OPENSANS_BOLD = 6;
	public final static int OPENSANS_BOLD_ITALIC = 7;
	public final static int OPENSANS_EXTRA_BOLD = 8;
	public final static int OPENSANS_EXTRA_BOLD_ITALIC = 9;
	public final static int OPENSANS_ITALIC = 10;
	public final static int OPENSANS_LIGHT = 11;
	public final static int OPENSANS_LIGHT_ITALIC = 12;
	public final static int OPENSANS_REGULAR = 13;
	public final static int OPENSANS_SEMIBOLD = 14;
	public final static int OPENSANS_SEMIBOLD_ITALIC = 15;
	public final static int BENTONSANSCOND_MEDIUM = 16;
	public final static int BENTONSANSCOND_REGULAR = 17;
	
	/**
	 * Style names accepted by the String overloads of setFontStyle.
	 */
	public final static String BARIOL_BOLD_STR = "Bariol-Bold";
	public final static String BARIOL_BOLD_ITALIC_STR = "Bariol-Bold-Italic";
	public final static String BARIOL_LIGHT_STR = "Bariol-Light";
	public final static String BARIOL_LIGHT_ITALIC_STR = "Bariol-Light-Italic";
	public final static String BARIOL_THIN_STR = "Bariol-Thin";
	public final static String BARIOL_THIN_ITALIC_STR = "Bariol-Thin-Italic";
	public final static String OPENSANS_BOLD_STR = "OpenSans-Bold";
	public final static String OPENSANS_BOLD_ITALIC_STR = "OpenSans-Bold-Italic";
	public final static String OPENSANS_EXTRA_BOLD_STR = "OpenSans-Extra-Bold";
	public final static String OPENSANS_EXTRA_BOLD_ITALIC_STR = "OpenSans-Extra-Bold-Italic";
	public final static String OPENSANS_ITALIC_STR = "OpenSans-Italic";
	public final static String OPENSANS_LIGHT_STR = "OpenSans-Light";
	public final static String OPENSANS_LIGHT_ITALIC_STR = "OpenSans-Light-Italic";
	public final static String OPENSANS_REGULAR_STR = "OpenSans-Regular";
	public final static String OPENSANS_SEMIBOLD_STR = "OpenSans-Semibold";
	public final static String OPENSANS_SEMIBOLD_ITALIC_STR = "OpenSans-Semibold-Italic";
	public final static String BENTONSANSCOND_MEDIUM_STR = "BentonSansCond-Medium";
	public final static String BENTONSANSCOND_REGULAR_STR = "BentonSansCond-Regular";
	
	/**
	 * Only the first call's context is used, to fill the name map and load the Lunchbox fonts;
	 * later calls return the same instance.
	 */
	public static FontManager getInstance(Context context) {
		if (instance == null) {
			instance = new FontManager();
			setFontTypesMap(context);
		}
		return instance;
	}
	
	/**
	 * Leaves the view unchanged when it is null or the type has no loadable typeface.
	 */
	public static void setFontStyle(TextView tv, int fontType) {
		Typeface tf = getTypefaceForFontType(fontType);
		if (tv != null && tf != null) {
			tv.setTypeface(tf);
		}
	}
	
	/**
	 * EditText and Button are TextView subclasses, so these overloads behave the same as the
	 * TextView one.
	 */
	public static void setFontStyle(EditText et, int fontType) {
		Typeface tf = getTypefaceForFontType(fontType);
		if (et != null && tf != null) {
			et.setTypeface(tf);
		}
	}
	
	public static void setFontStyle(Button b, int fontType) {
		Typeface tf = getTypefaceForFontType(fontType);
		if (b != null && tf != null) {
			b.setTypeface(tf);
		}
	}

	/**
	 * An unknown name, or any name looked up before getInstance has run, finds no entry and leaves
	 * the view unchanged.
	 */
	public static void setFontStyle(TextView tv, String fontTypeStr) {
		if (styleStringToFontType.get(fontTypeStr) != null) {
			int fontType = (int) styleStringToFontType.get(fontTypeStr);
			Typeface tf = getTypefaceForFontType(fontType);
			if (tv != null && tf != null) {
				tv.setTypeface(tf);
			}
		}
	}
	
	public static void setFontStyle(EditText et, String fontTypeStr) {
		if (styleStringToFontType.get(fontTypeStr) != null) {
			int fontType = (int) styleStringToFontType.get(fontTypeStr);
			Typeface tf = getTypefaceForFontType(fontType);
			if (et != null && tf != null) {
				et.setTypeface(tf);
			}
		}
	}
	
	public static void setFontStyle(Button b, String fontTypeStr) {
		if (styleStringToFontType.get(fontTypeStr) != null) {
			int fontType = (int) styleStringToFontType.get(fontTypeStr);
			Typeface tf = getTypefaceForFontType(fontType);
			if (b != null && tf != null) {
				b.setTypeface(tf);
			}
		}
	}
	
	/**
	 * The Lunchbox fonts are read here with the context that was passed in, while the other fonts
	 * are read lazily with the application context.
	 */
	private static void setFontTypesMap(Context context) {
		styleStringToFontType.put(BARIOL_BOLD_STR, BARIOL_BOLD);
		styleStringToFontType.put(BARIOL_BOLD_ITALIC_STR, BARIOL_BOLD_ITALIC);
		styleStringToFontType.put(BARIOL_LIGHT_STR, BARIOL_LIGHT);
		styleStringToFontType.put(BARIOL_LIGHT_ITALIC_STR, BARIOL_LIGHT_ITALIC);
		styleStringToFontType.put(BARIOL_THIN_STR, BARIOL_THIN);
		styleStringToFontType.put(BARIOL_THIN_ITALIC_STR, BARIOL_THIN_ITALIC); 
		styleStringToFontType.put(OPENSANS_BOLD_STR, OPENSANS_BOLD); 
		styleStringToFontType.put(OPENSANS_BOLD_ITALIC_STR, OPENSANS_BOLD_ITALIC);
		styleStringToFontType.put(OPENSANS_EXTRA_BOLD_STR, OPENSANS_EXTRA_BOLD); 
		styleStringToFontType.put(OPENSANS_EXTRA_BOLD_ITALIC_STR, OPENSANS_EXTRA_BOLD_ITALIC); 
		styleStringToFontType.put(OPENSANS_ITALIC_STR, OPENSANS_ITALIC); 
		styleStringToFontType.put(OPENSANS_LIGHT_STR, OPENSANS_LIGHT); 
		styleStringToFontType.put(OPENSANS_LIGHT_ITALIC_STR, OPENSANS_LIGHT_ITALIC); 
		styleStringToFontType.put(OPENSANS_REGULAR_STR, OPENSANS_REGULAR); 
		styleStringToFontType.put(OPENSANS_SEMIBOLD_STR, OPENSANS_SEMIBOLD); 
		styleStringToFontType.put(OPENSANS_SEMIBOLD_ITALIC_STR, OPENSANS_SEMIBOLD_ITALIC); 
		styleStringToFontType.put(BENTONSANSCOND_MEDIUM_STR, BENTONSANSCOND_MEDIUM); 
		styleStringToFontType.put(BENTONSANSCOND_REGULAR_STR, BENTONSANSCOND_REGULAR); 
		tfLunchboxNormal = Typeface.createFromAsset(context.getAssets(), "fonts/Lunchbox.otf");
		tfLunchboxBold = Typeface.createFromAsset(context.getAssets(), "fonts/Lunchbox_Bold.otf");
	}
	
	private static Typeface getTypefaceForFontType(int fontType) {
		Typeface retVal;
		if (hmTypeToTypeface.containsKey(fontType)) {
			retVal = hmTypeToTypeface.get(fontType);
		} else {
			String fontFilename = null;
			switch (fontType) {
				case BARIOL_BOLD: 
					fontFilename = "Bariol_Bold.otf";
					break;
				case BARIOL_BOLD_ITALIC:
					fontFilename = "Bariol_Bold_Italic.otf";
					break;
				case BARIOL_LIGHT:
					fontFilename = "Bariol_Light.otf";
					break;
				case BARIOL_LIGHT_ITALIC:
					fontFilename = "Bariol_Light_Italic.otf";
					break;
				case BARIOL_THIN:
					fontFilename = "Bariol_Thin.otf";
					break;
				case BARIOL_THIN_ITALIC:
					fontFilename = "Bariol_Thin_Italic.otf";
					break;
				case OPENSANS_BOLD:
					fontFilename = "OpenSans-Bold.ttf";
					break;
				case OPENSANS_BOLD_ITALIC:
					fontFilename = "OpenSans-BoldItalic.ttf";
					break;
				case OPENSANS_EXTRA_BOLD:
					fontFilename = "OpenSans-ExtraBold.ttf";
					break;
				case OPENSANS_EXTRA_BOLD_ITALIC:
					fontFilename = "OpenSans-ExtraBoldItalic.ttf";
					break;
				case OPENSANS_ITALIC:
					fontFilename = "OpenSans-Italic.ttf";
					break;
				case OPENSANS_LIGHT:
					fontFilename = "OpenSans-Light.ttf";
					break;
				case OPENSANS_LIGHT_ITALIC:
					fontFilename = "OpenSans-LightItalic.ttf";
					break;
				case OPENSANS_REGULAR:
					fontFilename = "OpenSans-Regular.ttf";
					break;
				case OPENSANS_SEMIBOLD:
					fontFilename = "OpenSans-Semibold.ttf";
					break;
				case OPENSANS_SEMIBOLD_ITALIC:
					fontFilename = "OpenSans-SemiboldItalic.ttf";
					break;
				case BENTONSANSCOND_MEDIUM:
					fontFilename = "BentonSansCond-Medium.ttf";
					break;
				case BENTONSANSCOND_REGULAR:
					fontFilename = "BentonSansCond-Regular.ttf";
					break;
			}
			if (fontFilename != null && !fontFilename.trim().equals("")) {
				retVal = null;
				try {
					retVal = Typeface.createFromAsset(MainApplicationClass.getAppContext().getAssets(), "fonts/" + fontFilename);
				} catch (Exception e) {
	
				}
			} else {
				retVal = null;
			}
			// Because null is stored as well, containsKey is true on the next call, so an unknown
			// type or a failed load is never tried again.
			hmTypeToTypeface.put(fontType, retVal);
		}

		return retVal;
	}
	
	/**
	 * Null until getInstance has run.
	 */
	public Typeface getLunchboxNormal() {
		return tfLunchboxNormal;
	}
	
	public Typeface getLunchboxBold() {
		return tfLunchboxBold;
	}
	
}
