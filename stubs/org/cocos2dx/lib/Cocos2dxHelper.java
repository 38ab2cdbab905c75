// Stand-in for the cocos2d-x engine, which is not rebuilt here: only what Game1 uses.
// nativeOnLoginResultCallback is the game's side of login: it logs and keeps what it got.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxHelper {
	private static Activity activity;
	private static String[] loginResult;

	/**
	 * Only keeps the activity; the engine's init also sets up the native side, assets and sound.
	 */
	public static void init(Activity activity) {
		Cocos2dxHelper.activity = activity;
	}

	public static String getCocos2dxWritablePath() {
		return activity.getFilesDir().getAbsolutePath();
	}

	public static String getCocos2dxPackageName() {
		return activity.getPackageName();
	}

	public static void nativeOnLoginResultCallback(String userId, String name, String token) {
		Log.d("cocos2dx", "login result: " + userId);
		loginResult = new String[] { userId, name, token };
	}

	public static String[] getLoginResult() {
		return loginResult;
	}

	public static void exitGame() {
		activity.finish();
	}
}
