/*
 * Runnable that asks the server, on the calling thread, for the newest resource of one type. It
 * compares the answer's version with the one stored in preferences under resource_version_<type>.
 * When the answer is newer, it downloads the url into the app's files directory. The stored
 * version advances only after the copy completes, so a failed download is tried again on the next
 * run. Errors are only logged.
 */
package cn.calbefen.common.thread;

import android.content.Context;

import cn.calbefen.common.model.ResourceTO;
import cn.calbefen.common.model.ResponseTO;
import cn.calbefen.common.service.OpenApiService;
import cn.calbefen.common.util.CommonUtil;
import cn.calbefen.common.util.JsonUtil;
import cn.calbefen.common.util.Logger;
import cn.calbefen.common.util.SharePreferencesEditor;

import org.codehaus.jackson.type.TypeReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

// 检查某类资源是否有新版本，有则下载到 files 目录
public class CheckUpdateThread implements Runnable {
	private final Context ctx;
	private final int type;

	public CheckUpdateThread(Context ctx, int type) {
		this.ctx = ctx;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			ResponseTO<ResourceTO> response = JsonUtil.Json2Object(OpenApiService.getInstance(ctx).checkUpdate(type),
					new TypeReference<ResponseTO<ResourceTO>>() {});
			// A rejected reply, an empty result, or an answer JsonUtil could not parse (which
			// yields null) ends the check quietly.
			if (response == null || !response.isSuccess() || response.getBusinessResult() == null)
				return;
			ResourceTO resource = response.getBusinessResult();
			SharePreferencesEditor editor = new SharePreferencesEditor(ctx);
			String versionKey = "resource_version_" + type;
			// Example: stored 3 and offered 3 returns here, while offered 4 downloads; on the
			// first run the stored value defaults to 0.
			if (resource.getVersion() <= Integer.parseInt(editor.get(versionKey, "0")))
				return;
			File target = new File(ctx.getFilesDir(), resource.getName());
			CommonUtil.copy(new URL(resource.getUrl()).openStream(), new FileOutputStream(target));
			editor.put(versionKey, String.valueOf(resource.getVersion()));
			Logger.debug("resource updated: " + target);
		} catch (IOException e) {
			Logger.debug("update check: " + e);
		}
	}
}
