/*
 * Casts the static JoyMiddleWareActivity.context, which must then be a CalbefenActivity; when that
 * context is null, encrystr keeps its previous value.
 */
package cn.calbefen.common.thread;

import cn.calbefen.common.view.CalbefenActivity;
import cn.calbefen.middleware.activity.JoyMiddleWareActivity;

// 用中间件界面的加密函数把 ystr 加密到 encrystr
public class MiddleEncryThread extends Thread {
	@Override
	public void run() {
		CalbefenActivity activity = (CalbefenActivity) JoyMiddleWareActivity.context;
		if (activity != null)
			CalbefenActivity.encrystr = activity.encryptionData(CalbefenActivity.ystr);
	}
}
