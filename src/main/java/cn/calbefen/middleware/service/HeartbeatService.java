/*
 * The beat re-posts itself on the handler, so only one chain runs. Each start command cancels the
 * chain and arms it again, and the first beat always waits a full interval.
 */
package cn.calbefen.middleware.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.calbefen.common.service.OpenApiService;
import cn.calbefen.common.util.ClientUtil;

// 持有票据时定时通知服务器，没有票据时停止
public class HeartbeatService extends Service {
	public static final long INTERVAL = 60 * 1000;
	/**
	 * Created while the service is constructed on the main thread, so beats run on the main
	 * looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			// Checked before every beat, so once logout clears the ticket the service stops itself
			// within one interval.
			if (TextUtils.isEmpty(ClientUtil.getTicket())) {
				stopSelf();
				return;
			}
			OpenApiService.getInstance(HeartbeatService.this).heartbeat();
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(beat);
		handler.postDelayed(beat, INTERVAL);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(beat);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
