/*
 * Lazily created singleton around one server base URL, which is read from settings once. post runs
 * request on a new thread. It hands the handler either the answer or the IOException wrapped in
 * JoyCallbackException, always on the main looper. A null handler discards the outcome either way.
 * checkUpdate instead blocks its caller and lets the IOException propagate.
 */
package cn.calbefen.common.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.calbefen.common.JoyCallbackException;
import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.model.OtherOrderTO;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.CommonUtil;
import cn.calbefen.common.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// 平台服务器的接口：JSON 以 POST 发到 <server><method>，票据放在 ticket 头里
public class OpenApiService {
	private static OpenApiService instance;
	/**
	 * Fixed at first construction; contexts passed to later getInstance calls are ignored.
	 */
	private final String server;
	/**
	 * Callbacks are posted here so that handlers run on the main thread whichever worker thread
	 * finished.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private OpenApiService(Context ctx) {
		server = CommonUtil.getSetting(ctx, "server");
	}

	public static synchronized OpenApiService getInstance(Context ctx) {
		if (instance == null)
			instance = new OpenApiService(ctx);
		return instance;
	}

	public void xiaomiLogin(String tid, String token, JoyCallbackHandler handler) {
		Map<String, String> body = new HashMap<String, String>();
		body.put("tid", tid);
		body.put("token", token);
		post("xiaomiLogin", body, handler);
	}

	public void createOtherOrder(OtherOrderTO order, JoyCallbackHandler handler) {
		post("createOtherOrder", order, handler);
	}

	// 进入游戏服务器
	public void loginService(long serverId) {
		// No handler, so the outcome is never reported; the body serialises as {"serverId":42} for
		// serverId 42.
		post("loginService", Collections.singletonMap("serverId", serverId), null);
	}

	public void heartbeat() {
		// The empty map serialises as {}, so the POST still carries a JSON body.
		post("heartbeat", Collections.emptyMap(), null);
	}

	// 在调用线程上询问某类资源的最新版本
	public String checkUpdate(int type) throws IOException {
		return request("checkUpdate", Collections.singletonMap("type", type));
	}

	private void post(final String method, final Object body, final JoyCallbackHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String answer = request(method, body);
					if (handler != null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// statusCode is the constant 200; the actual response code is
								// never read.
								handler.onSuccess(answer, HttpURLConnection.HTTP_OK);
							}
						});
				} catch (final IOException e) {
					if (handler != null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								handler.onFailure(new JoyCallbackException(e));
							}
						});
				}
			}
		}).start();
	}

	/**
	 * Blocking round trip on the calling thread; for response codes of 400 and above,
	 * getInputStream throws an IOException.
	 */
	private String request(String method, Object body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server + method).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// The ticket is read on each request, so a login or logout between calls affects the next
		// one; without a ticket the header is omitted.
		String ticket = ClientUtil.getTicket();
		if (ticket != null)
			conn.setRequestProperty("ticket", ticket);
		OutputStream out = conn.getOutputStream();
		// Encoded as UTF-8 to match the charset declared in Content-Type.
		out.write(JsonUtil.Object2Json(body).getBytes("UTF-8"));
		out.close();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Reading the input stream waits for the response; CommonUtil.copy closes both streams.
		CommonUtil.copy(conn.getInputStream(), answer);
		return answer.toString("UTF-8");
	}
}
