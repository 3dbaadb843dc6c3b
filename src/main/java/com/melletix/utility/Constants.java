package com.melletix.utility;

/**
 * Roots of the web service and of the static files, and the addresses of every web service call.
 * The roots start on production and are switched by Utils (switchToProduction, switchToStaging,
 * switchToDev, switchToUrls). WebServiceUrl has no trailing slash; BlobRootUrl ends with one.
 * Methods whose address ends with "/" expect the caller to append an id or a name.
 */
public class Constants {

	public static final String PRODUCTION_WEB_SERVICE_URL = "https://ws.production.example/ws";
	public static final String PRODUCTION_STORAGE_URL = "https://storage.production.example/";
	public static final String PRODUCTION_AZURE_CONNECTION_STRING = "DefaultEndpointsProtocol=https;AccountName=production;AccountKey=cGxhY2Vob2xkZXI=;BlobEndpoint=https://storage.production.example/;";

	public static final String STAGING_WEB_SERVICE_URL = "https://ws.staging.example/ws";
	public static final String STAGING_STORAGE_URL = "https://storage.staging.example/";
	public static final String STAGING_AZURE_CONNECTION_STRING = "DefaultEndpointsProtocol=https;AccountName=staging;AccountKey=cGxhY2Vob2xkZXI=;BlobEndpoint=https://storage.staging.example/;";

	public static final String DEV_WEB_SERVICE_URL = "https://ws.dev.example/ws";
	public static final String DEV_STORAGE_URL = "https://storage.dev.example/";
	public static final String DEV_AZURE_CONNECTION_STRING = "DefaultEndpointsProtocol=https;AccountName=dev;AccountKey=cGxhY2Vob2xkZXI=;BlobEndpoint=https://storage.dev.example/;";

	/**
	 * Every address below is built from this at each call, so a switch takes effect on the next
	 * address built. An address built earlier keeps the old root.
	 */
	public static String WebServiceUrl = PRODUCTION_WEB_SERVICE_URL;
	public static String BlobRootUrl = PRODUCTION_STORAGE_URL;
	/**
	 * Switch this together with the two roots above. Otherwise storage and the web service point
	 * at different environments.
	 */
	public static String AzureStorageConnectionString = PRODUCTION_AZURE_CONNECTION_STRING;

	// Set from the screen density at start-up; names the image folder to download from.
	public static String displayDencitySize = "mdpi";
	// Language code of the texts and images; set at start-up and by the language chooser.
	public static String locale = "en";

	public static String GetAllThemesServiceURL() {
		return WebServiceUrl + "/themes";
	}

	public static String GetThemeServiceURL() {
		// Differs from GetAllThemesServiceURL only by the trailing slash, after which the theme id
		// goes.
		return WebServiceUrl + "/themes/";
	}

	public static String GetThemeBasicInfoServiceURL() {
		return WebServiceUrl + "/themes/basicinfo";
	}

	public static String GetPublicHuntsServiceURL() {
		return WebServiceUrl + "/hunts/public";
	}

	public static String GetMyHuntsServiceURL() {
		return WebServiceUrl + "/hunts/user/";
	}

	public static String GetOneHuntServiceURL() {
		return WebServiceUrl + "/hunts/one/";
	}

	public static String CreateHuntServiceURL() {
		return WebServiceUrl + "/hunts/create";
	}

	public static String EditHuntServiceURL() {
		return WebServiceUrl + "/hunts/edit/";
	}

	public static String DeleteHuntServiceURL() {
		return WebServiceUrl + "/hunts/delete/";
	}

	// The caller appends "/" and the hunt id.
	public static String RateHuntServiceURL() {
		return WebServiceUrl + "/hunts/rate";
	}

	/**
	 * Both log addresses sit under the current root. So the dev log, called while the root is
	 * production, still goes to the production service.
	 */
	public static String HuntLoggingProductionURL() {
		return WebServiceUrl + "/log/production";
	}

	public static String HuntLoggingDevURL() {
		return WebServiceUrl + "/log/dev";
	}

	public static String GetAllPrizesServiceURL() {
		return WebServiceUrl + "/prizes";
	}

	public static String GetAllStockAssignmentsServiceURL() {
		return WebServiceUrl + "/assignments";
	}

	public static String SetAssignmentServiceURL() {
		return WebServiceUrl + "/assignments/set/";
	}

	public static String GetVersion() {
		return WebServiceUrl + "/version";
	}

	public static String UseCouponServiceURL() {
		return WebServiceUrl + "/coupons";
	}

	public static String GetAccountsUrl() {
		return WebServiceUrl + "/accounts";
	}

	public static String GetPointsTransactionsUrl() {
		return WebServiceUrl + "/points";
	}

	// The request parameters are appended directly after the "?".
	public static String LoginServiceURL() {
		return WebServiceUrl + "/login?";
	}
}
