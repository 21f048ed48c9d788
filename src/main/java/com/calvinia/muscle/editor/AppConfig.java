/*
 * Builds the ad configuration from fixed identifiers and a compile-time version type; with
 * VERSION_CN selected, debugMode is false and packageTag is the ".cn" package name.
 */
package com.calvinia.muscle.editor;

import android.content.Context;

import com.prilaren.feedback.VersionType;

import lib.core.AdConfig;

public final class AppConfig {
	private static final VersionType versionType = VersionType.VERSION_CN;

	/**
	 * Debug mode is on for every version type except VERSION_CN.
	 */
	private static final boolean debugMode = versionType != VersionType.VERSION_CN;

	/**
	 * Chosen from the same version type, so switching it away from VERSION_CN changes both the tag
	 * and debug mode together.
	 */
	private static final String packageTag = versionType == VersionType.VERSION_CN ?
			"com.calvinia.muscle.editor.cn" : "YOUR_APP_ID";

	public static AdConfig createAdConfig(Context context) {
		ensureContext(context);

		return new AdConfig(
				"YOUR_ADMOB_UNIT_ID_1",
				"YOUR_ADMOB_UNIT_ID_2",
				"",
				"",
				true, false, false,
				"YOUR_ADMOB_APP_ID",
				"YOUR_APP_ID",
				"",
				"abc",
				versionType,
				packageTag,
				debugMode,
				"com.calvinia.muscle.editor"
		);
	}

	private static void ensureContext(Context context) {
	}
}
