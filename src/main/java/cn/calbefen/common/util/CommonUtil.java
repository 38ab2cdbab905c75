/*
 * Static helpers used across the SDK; getSetting opens and parses the properties resource again on
 * every call, so nothing is cached.
 */
package cn.calbefen.common.util;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class CommonUtil {
	/**
	 * At most one loading dialog exists, because showing a new one dismisses the previous one
	 * first.
	 */
	private static ProgressDialog loadingDialog;

	public static int getResourceId(Context ctx, String type, String name) {
		// Returns 0 when no resource of that type and name exists in the app package.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static void showLoadingDialog(Context ctx, String text) {
		closeLoadingDialog();
		loadingDialog = ProgressDialog.show(ctx, null, text);
	}

	public static void closeLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	// 读取sdk的配置文件 res/raw/calbefen
	public static String getSetting(Context ctx, String key) {
		Properties settings = new Properties();
		try {
			InputStream in = ctx.getResources().openRawResource(getResourceId(ctx, "raw", "calbefen"));
			settings.load(in);
			in.close();
		} catch (IOException e) {
			// A read failure is only logged, so the lookup below then returns null for every key.
			Logger.debug("read settings: " + e);
		}
		return settings.getProperty(key);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 at end of stream, which ends the loop.
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
		// Both streams are closed here, so callers must not use them afterwards.
		in.close();
		out.close();
	}
}
