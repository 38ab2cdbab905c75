/*
 * Copies the promptChannel setting into whatever map ClientUtil holds when run; a missing setting
 * is stored as null.
 */
package cn.calbefen.common.thread;

import android.content.Context;

import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.CommonUtil;

// 把配置的推广渠道放进调用参数
public class CheckPromptChannelThread implements Runnable {
	private final Context ctx;

	public CheckPromptChannelThread(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void run() {
		ClientUtil.getConfigMap().add("promptChannel", CommonUtil.getSetting(ctx, "promptChannel"));
	}
}
