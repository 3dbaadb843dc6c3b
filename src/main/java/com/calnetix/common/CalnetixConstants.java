package com.calnetix.common;

/**
 * App-wide constants: hunt and theme type codes as the web service sends them, preference keys,
 * purchase and crash-report settings, event names and passwords of the hidden debug panel.
 */
public class CalnetixConstants {

	// "HuntType" of a hunt; a user's own hunt has neither of these.
	public static final int HUNT_TYPE_SUPER_CALNETIX = 1;
	public static final int HUNT_TYPE_PARTNER = 2;

	// "ThemeType" of a theme.
	public static final int THEME_TYPE_REGULAR_THEME = 0;
	public static final int PARTNER_THEME_TYPE = 1;

	// Held by this app alone: the receivers of its own results take broadcasts only from senders that hold it.
	public static final String APP_BROADCAST_PERMISSION = "com.calnetix.permission.APP_BROADCAST";

	// Keys in the default shared preferences.
	public static final String USERNAME = "Username";
	public static final String PASSWORD = "Password";
	public static final String MAP_FILTER_MINE = "MapFilterMine";
	public static final String MAP_FILTER_SUPER = "MapFilterSuper";
	public static final String MAP_FILTER_PARTNER = "MapFilterPartner";
	public static final String MAP_FILTER_GIFT = "MapFilterGift";
	public static final String SHOW_CROSSHAIR_TUTORIAL = "ShowCrosshairTutorial";
	public static final String CP_BOUGHT = "CPBought";
	public static final String NORMAL_CP_COUPON_AVAILABLE = "NormalCPCouponAvailable";
	public static final String NORMAL_ST_COUPON_AVAILABLE = "NormalSTCouponAvailable";
	public static final String APP_STARTED_COUNT = "AppStartedCount";
	public static final String NO_HUNTS_DIALOG_SHOWN = "NoHuntsDialogShown";

	// The billing public key is the four parts joined in order. No key is held here.
	public static final String KEY1 = "";
	public static final String KEY2 = "";
	public static final String KEY3 = "";
	public static final String KEY4 = "";

	// Passwords typed into the hidden panel of the loading screen.
	public static final String DEBUG_PASSWORD = "debugpanel";
	public static final String CP_MAILS_PASSWORD = "cpmails";

	public static final String CONTACT_EMAIL = "info@mail.example";

	// Crash-report API keys (placeholders).
	public static final String SPLUNK_PRODUCTION_API_KEY = "splunk-production-key-placeholder";
	public static final String SPLUNK_DEBUG_API_KEY = "splunk-debug-key-placeholder";

	// Crash-report event names.
	public static final String EVENT_HUNT_SAVED = "HuntSaved";
	public static final String EVENT_HUNT_SHARED = "HuntShared";
	public static final String EVENT_HUNT_STARTED = "HuntStarted";

	// Reasons passed when a purchase transaction is cancelled.
	public static final String TRANSACTION_SETUP_FAILED = "SetupFailed";
	public static final String TRANSACTION_QUERY_FAILED = "QueryFailed";
	public static final String TRANSACTION_ALREADY_PURCHASED = "AlreadyPurchased";
	public static final String TRANSACTION_CANCELLED = "Cancelled";
	public static final String TRANSACTION_REFUND = "Refund";

	// Pack id of the stock assignments that come with the share pack.
	public static final String STOCK_ASSIGNMENTS_SHARE_PACK_ID = "SharePack";
}
