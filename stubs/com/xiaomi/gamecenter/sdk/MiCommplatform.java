// Stand-in for the Xiaomi game-center SDK, which no registry serves: only the members the app calls.
// Sign-in answers 0 with the account that its starter signed in and a new session id, -102 with none;
// billing answers unpaid (-18003) unless a test's own call sets another answer.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.UUID;

public class MiCommplatform {
	public static final int UNPAID = -18003;
	private static MiCommplatform instance = new MiCommplatform();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MiAppInfo appInfo;
	private Long signedInUid;
	private int payAnswer = UNPAID;

	public static void Init(Context context, MiAppInfo appInfo) {
		instance.appInfo = appInfo;
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public MiAppInfo getAppInfo() {
		return appInfo;
	}

	// The player's part: the account that is signed in on the device, or null for none.
	public void signIn(Long uid) {
		signedInUid = uid;
	}

	// For tests only: the answer that billing gives.
	public void setPayAnswer(int code) {
		payAnswer = code;
	}

	/**
	 * Never talks to an account service, unlike the SDK; the answer comes from the account set by
	 * signIn at the time of this call.
	 */
	public void miLogin(Activity activity, final OnLoginProcessListener listener) {
		final Long uid = signedInUid;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (uid == null)
					listener.finishLoginProcess(-102, null);
				else
					listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
			}
		});
	}

	/**
	 * Ignores the order and shows no payment screen, unlike the SDK.
	 */
	public void miUniPayOnline(Activity activity, MiBuyInfoOnline info, Bundle bundle, final OnPayProcessListener listener) {
		final int code = payAnswer;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.finishPayProcess(code);
			}
		});
	}

	public boolean canOpenEntrancePage() {
		return signedInUid != null;
	}

	public void miLogout(final OnLoginProcessListener listener) {
		signedInUid = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.finishLoginProcess(0, null);
			}
		});
	}
}
