/*
 * Adapts the shared Calbefen platform contract to the game-center SDK. Each entry point fetches
 * the Xiaomi singleton, rebinding it to the caller's Context and Intent, then forwards the call.
 * Login and pay first store the request parameters through ClientUtil.setConfigMap so the Xiaomi
 * code can read them back later.
 */
package cn.calbefen.middleware.platform;

import android.content.Context;
import android.content.Intent;

import cn.calbefen.Calbefen;
import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.JoyOpParams;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.middleware.activity.JoyMiddleWareActivity;
import cn.calbefen.middleware.platform.xiaomi.Xiaomi;

public class JoyPlatform extends Calbefen {
	private static JoyPlatform instance;

	public static JoyPlatform getInstance() {
		if (instance == null)
			instance = new JoyPlatform();
		return instance;
	}

	@Override
	public Class<?> getActivityClass() {
		return JoyMiddleWareActivity.class;
	}
	@Override
	public void initPlatformSdk(Context ctx,Intent intent,final JoyCallbackHandler handler) {
		Xiaomi.getInstance(ctx,intent).init();
		
	}

	public void userCenter(Context context, Intent intent) {
		Xiaomi.getInstance(context, intent).userCenter(context);
	}

	public void login(JoyOpParams paramsMap, Context ctx,Intent intent, final JoyCallbackHandler handler) {
		// Must come before login, because the backend login step reads promptChannel from this
		// map.
		ClientUtil.setConfigMap(paramsMap);
		Xiaomi.getInstance(ctx,intent).login(handler);
		
	}
	
	@Override
	public void logout(Context ctx,Intent intent) {
		super.logout(ctx,intent);
		Xiaomi.getInstance(ctx,intent).logout();
	}

	public void pay(JoyOpParams paramsMap, Context ctx,Intent intent, final JoyCallbackHandler handler) {
		// Must be set first, because doPay reads amount, serverSeq, extinfo and the role fields
		// from this map.
		ClientUtil.setConfigMap(paramsMap);
		Xiaomi.getInstance(ctx,intent).doPay(handler);
		
	}
}
