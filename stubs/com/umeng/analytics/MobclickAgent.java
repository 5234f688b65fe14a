// Stand-in for the Umeng analytics SDK: the calls the app makes, as no-ops (nothing is collected).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}
}
