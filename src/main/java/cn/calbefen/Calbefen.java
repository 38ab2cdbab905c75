/*
 * Base for a channel integration. init first stores the caller's parameter map as the shared call
 * parameters. It then saves the configured proid in preferences as Base64 and opens the subclass's
 * screen for a result. The subclass starts its channel SDK only after that screen has been
 * requested. logout drops the login ticket and stops every service intent recorded in
 * CalbefenApplication.
 */
package cn.calbefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.JoyOpParams;
import cn.calbefen.common.app.CalbefenApplication;
import cn.calbefen.common.util.Base64;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.CommonUtil;
import cn.calbefen.common.util.SharePreferencesEditor;

public abstract class Calbefen {
	public static final int REQUEST_CODE = 1012;

	// 中间件界面的类，子类实现
	public abstract Class<?> getActivityClass();

	// 初始化渠道sdk，子类实现
	public abstract void initPlatformSdk(Context ctx, Intent intent, JoyCallbackHandler handler);

	public void init(JoyOpParams paramsMap, Context ctx, Intent intent, JoyCallbackHandler handler) {
		ClientUtil.setConfigMap(paramsMap);
		String proid = CommonUtil.getSetting(ctx, "proid");
		new SharePreferencesEditor(ctx).put("proid", Base64.encode(proid.getBytes()));
		// ctx must be an Activity, because it is cast to start the screen; the caller's extras are
		// copied onto the new intent.
		Intent sdkIntent = new Intent(ctx, getActivityClass());
		sdkIntent.putExtras(intent);
		((Activity) ctx).startActivityForResult(sdkIntent, REQUEST_CODE);
		initPlatformSdk(ctx, intent, handler);
	}

	public void logout(Context ctx, Intent intent) {
		ClientUtil.setTicket(null);
		CalbefenApplication.getInstance().stopIntentServices(ctx);
	}
}
