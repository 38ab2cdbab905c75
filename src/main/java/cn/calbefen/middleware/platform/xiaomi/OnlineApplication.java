/*
 * Initialises the game-center SDK at process start. onCreate builds a MiAppInfo from the config id
 * and key, marks it as an online game in horizontal orientation, and passes it to
 * MiCommplatform.Init.
 */
package cn.calbefen.middleware.platform.xiaomi;

import android.app.Application;

import cn.calbefen.middleware.platform.config;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

public class OnlineApplication extends Application {
	/**
	 * Static, so any class in the process can read these settings once onCreate has run.
	 */
	public static MiAppInfo appInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		appInfo = new MiAppInfo();
		appInfo.setAppId(config.XIAOMI_ID);
		appInfo.setAppKey(config.XIAOMI_KEY);
		appInfo.setAppType(MiGameType.online);
		appInfo.setOrientation(ScreenOrientation.horizontal);
		MiCommplatform.Init(this, appInfo);
	}

}
