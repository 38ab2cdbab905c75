/*
 * Results of background threads are posted to the main looper, which Robolectric runs only when
 * idled. waitFor therefore alternates idling it with short sleeps. login and Answer build on that
 * same polling, for the tests and for Launch.
 */
package cn.calbefen.wsmz.mi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.calbefen.common.JoyCallbackException;
import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.CommonUtil;
import cn.calbefen.server.PlatformServer;

import com.calvotro.game.Game1;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.IOException;
import java.util.concurrent.Callable;

// What the host does for the start and the tests: the platform server stand-in, and the main looper run until a thing is done.
public final class Host {
	private Host() {
	}

	public static PlatformServer server(Context ctx) throws IOException {
		// Starts the server at the server setting, the same address OpenApiService uses.
		return PlatformServer.start(CommonUtil.getSetting(ctx, "server"));
	}

	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		// At most 500 rounds with a 10 ms sleep each, about five seconds, after which it returns
		// false.
		for (int round = 0; round < 500; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	// Signs a Xiaomi account in and logs the game in through the platform server; returns the ticket.
	public static String login(Game1 game, long uid) throws Exception {
		// Clearing the ticket first makes the wait below detect the new login rather than an old
		// ticket.
		ClientUtil.setTicket(null);
		MiCommplatform.getInstance().signIn(uid);
		game.sdkLogin();
		// The result of waitFor is not checked, so a login that times out returns null.
		waitFor(() -> ClientUtil.getTicket() != null);
		return ClientUtil.getTicket();
	}

	// A callback handler that keeps the last answer.
	public static class Answer implements JoyCallbackHandler {
		public String content;
		/**
		 * Stays null until a callback arrives, which is what await waits for; -1 marks a failure.
		 */
		public Integer status;

		@Override
		public void onSuccess(String rspContent, int statusCode) {
			content = rspContent;
			status = statusCode;
		}

		@Override
		public void onFailure(JoyCallbackException exp) {
			status = -1;
		}

		/**
		 * Returns null when no callback arrived within the waitFor limit.
		 */
		public Integer await() throws Exception {
			waitFor(() -> status != null);
			return status;
		}
	}
}
