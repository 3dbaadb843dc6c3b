package com.calnetix.listeners;

import com.melletix.entities.VersionInfo;

/**
 * Result of VersionManager's version request.
 */
public interface GetVersionListener {
	void onGetVersionSuccess(VersionInfo versionInfo);

	/**
	 * No details are given. The caller decides how to go on.
	 */
	void onGetVersionError();
}
