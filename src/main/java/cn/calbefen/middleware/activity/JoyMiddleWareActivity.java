/*
 * Concrete middleware activity whose checkSdkPlatform does nothing, so executeAction only starts
 * services and closes the loading dialog. It publishes itself in a static field on creation and
 * exposes the parent's shared plain and encrypted strings.
 */
package cn.calbefen.middleware.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.calbefen.common.view.CalbefenActivity;

public class JoyMiddleWareActivity extends CalbefenActivity {

	/**
	 * Set after super.onCreate, so it holds the most recently created instance.
	 */
	public static Activity context;

	@Override
	public void checkSdkPlatform(Context ctx, Intent myIntent, int spId,
			String dexpath, String appdir, String action) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 保存要加密的数据
	public void setEncryption(String arg) {
		this.ystr = arg;
	}

	// 取出加密后的数据并清空缓存
	public String getEncryption() {
		// Reads the encrypted value first, then clears both shared strings, so a second call
		// returns an empty string.
		String encryption = encrystr;
		this.ystr = "";
		this.encrystr = "";
		return encryption;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}
}
