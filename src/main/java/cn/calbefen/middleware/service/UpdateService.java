/*
 * Each start command checks the library resource type on a fresh thread and returns
 * START_NOT_STICKY, so the system does not restart the service after killing it.
 */
package cn.calbefen.middleware.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.calbefen.common.model.ResourceTO;
import cn.calbefen.common.thread.CheckUpdateThread;

// 检查库文件的更新
public class UpdateService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new CheckUpdateThread(this, ResourceTO.ResourceType.Library.getType())).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
