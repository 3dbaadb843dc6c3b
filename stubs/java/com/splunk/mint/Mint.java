// Stand-in for Splunk Mint (com.splunk.mint.Mint), a crash and event reporting service no registry
// serves: keeps nothing and sends nothing.
package com.splunk.mint;

import android.content.Context;

public final class Mint {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void logEvent(String event) {
	}

	public static void transactionStart(String name) {
	}

	public static void transactionStop(String name) {
	}

	public static void transactionCancel(String name, String reason) {
	}
}
