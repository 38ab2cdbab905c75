// Stand-in for the cocos2d-x engine, which is not rebuilt here: only what Game1 uses.
// The content is a FrameLayout holding the GL view; the game's side calls the abstract methods.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;

public abstract class Cocos2dxActivity extends Activity {
	protected FrameLayout mRootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		mRootLayout = new FrameLayout(this);
		mRootLayout.addView(new Cocos2dxGLSurfaceView(this));
		setContentView(mRootLayout);
	}

	public abstract void openWebView(String url, int x, int y, int w, int h);

	public abstract void showNotification(String msg, int minutes, int isRepeat);

	public abstract void jumpToUpdateClient(String url);

	public abstract boolean checkUpdateApp(int minVer, int curVer, String url);

	public abstract void openWebSite(String url);

	public abstract void payResult(int result, String info1, String info2, String info3, String info4);

	public abstract void sdkInit();

	public abstract void sdkUserCenter();

	public abstract void sdkLogin();

	public abstract void sdkServerID(String serverID);

	public abstract void sdkPayDialog(String serverID, String roseName);

	public abstract void sdkPayDialog2(HashMap<String, String> info);

	public abstract void sdkExit();

	public abstract void sdkLogout();
}
