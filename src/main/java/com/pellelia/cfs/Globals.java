/*
 * Collects app-wide constants: the versioned server address, public web links, string keys for
 * theme and downloaded-image settings, local image file names, image sizes, the wizard page count
 * and an update interval. A static map from theme color names to style resource ids is filled once
 * when the class loads, and getThemeId is the only way to read it.
 */
package com.pellelia.cfs;

import java.util.HashMap;

public class Globals {
	public static final int PRODUCTION_API_VERSION = 5;
	/**
	 * Built at class load from the version number, so with version 5 it ends in "api/v5/"; the
	 * trailing slash lets an endpoint name be appended directly.
	 */
	public static final String PRODUCTION_BASE_URL = "https://app.vendor.example/api/v"+PRODUCTION_API_VERSION+"/";
	public static final String THEME_COLOR_FLAG = "themeColor";
	public static final String BG_DOWNLOAD_FLAG = "bgDownloaded";
	public static final String LOGO_DOWNLOAD_FLAG = "logoDownloaded";
	public static final String WATERMARK_DOWNLOAD_FLAG = "watermarkDownloaded";
	public static final String LASTSCREEN_DOWNLOAD_FLAG = "lastscreenDownloaded";
	public static final String LOGO_URL = "logoUrl";
	public static final String BG_URL = "bgUrl";
	public static final String WATERMARK_URL = "watermarkUrl";
	public static final String LASTSCREEN_URL = "lastscreenUrl";
	public static final String TEXT_COLOR = "textColor";
	public static final String DEFAULT = "default";
	/**
	 * Not final, but its value is copied into the theme map when the class loads; reassigning it
	 * later adds no new key there.
	 */
	public static String THEME_COLOR_DEFAULT = DEFAULT;
	public static int DEFAULT_THEME_ID = R.style.DefaultTheme;
	public static final String LOGO_FILE_NAME = "logo_img.png";
	public static final String BG_FILE_NAME = "bg_img.png";
	public static final String WATERMARK_FILE_NAME = "watermark.png";
	public static final String LASTSCREEN_FILE_NAME = "lastscreen.png";
	public static final int NUM_WIZARD_PAGES = 6;
	public static final int IMAGE_LOW_QUALITY_SIZE = 280;
	public static final int IMAGE_HIGH_QUALITY_SIZE = 550;
	public static String QUESTION_TEXT_SIZE = "questionTextSize";
	public static int QUESTION_TEXT_SIZE_DEFAULT = 12;
	public static final String SIGN_UP_URL = "https://app.vendor.example/auth/register";
	public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.pellelia";
	/**
	 * Evaluates to 60000, which is one minute when read as milliseconds.
	 */
	public static final int UPDATE_TIME_INTERVAL = 1000*60;
	
	private static HashMap<String,Integer> themes = new HashMap<String, Integer>();
	
	static {
		themes.put(THEME_COLOR_DEFAULT, DEFAULT_THEME_ID);
		// "grass" maps to the same style as the default key, so both names yield the same id.
		themes.put("grass", R.style.DefaultTheme);
		themes.put("aqua", R.style.AquaTheme);
		themes.put("midnight", R.style.MidnightTheme);
		themes.put("chocolate", R.style.ChocolateTheme);
		themes.put("caramel", R.style.CaramelTheme);
		themes.put("black", R.style.BlackTheme);
		themes.put("tradewind", R.style.TradewindTheme);
		themes.put("anzac", R.style.AnzacTheme);
		themes.put("gray", R.style.GrayTheme);
		themes.put("tapestry", R.style.TapestryTheme);
		themes.put("ribbon", R.style.RibbonTheme);
	}
	
	/**
	 * Returns the theme id stored in the theme hashmap for the given theme name.
	 * @param theme_name string name of the theme for which theme id is required.
	 * @return returns the theme id stored in hashmap. It is the style reference id.
	 * @throws Exception if no theme is mapped to the given name.
	 */
	public static int getThemeId(String theme_name) throws Exception{
		// Checking the key first keeps an unknown name from reaching get, whose null result would
		// fail when unboxed to int; unknown names raise a checked Exception instead.
		if(themes.containsKey(theme_name)){
			return themes.get(theme_name);
		}else{
			throw new Exception("Given theme with the name  " + theme_name + " is not defined. \n Please create a custom style in the styles file and add mapping in the Globals theme HashMap");
		}
	}
}
