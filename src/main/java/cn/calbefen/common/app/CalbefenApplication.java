/*
 * Process-wide registry of the screens and service intents the SDK has opened, created lazily
 * behind a synchronized getter. exit finishes every recorded activity in insertion order and then
 * forgets them. stopIntentServices stops each recorded intent with the given context and then
 * empties the list.
 */
package cn.calbefen.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 保存sdk打开的界面和服务
public class CalbefenApplication {
	private static CalbefenApplication instance;
	private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
	private final List<Intent> services = new ArrayList<Intent>();

	public static synchronized CalbefenApplication getInstance() {
		if (instance == null)
			instance = new CalbefenApplication();
		return instance;
	}

	public void addActivity(String name, Activity activity) {
		// Registering a name again replaces the earlier activity but keeps that name's original
		// position in the finishing order.
		activities.put(name, activity);
	}

	public void addIntentService(Intent intent) {
		// Duplicates are kept, and each copy is passed to stopService.
		services.add(intent);
	}

	public void stopIntentServices(Context ctx) {
		for (Intent intent : services)
			ctx.stopService(intent);
		services.clear();
	}

	public void exit() {
		for (Activity activity : activities.values())
			activity.finish();
		activities.clear();
	}
}
