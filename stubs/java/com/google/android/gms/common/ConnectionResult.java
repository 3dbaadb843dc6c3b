// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), which no
// registry serves: the outcome of a connection; the stand-in services always report SUCCESS.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
