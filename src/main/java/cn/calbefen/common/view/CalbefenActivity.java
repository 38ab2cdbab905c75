/*
 * Base activity that shows a full-screen loading dialog on creation and posts a message to its own
 * handler. The handler decodes a stored provider id and calls executeAction, which starts
 * background services for a login or empty action and then hands a dex path and the action to the
 * subclass's checkSdkPlatform. showSdkActivity loads a fixed activity class from a package file
 * through a DexClassLoader and reflectively invokes its createView method with the context, the
 * selected UI and the client config map as JSON. Results return through onActivityResult and
 * onBackPressed, which copy extras into the launching intent and set the result. The static
 * isFirstRun flag limits the update and channel check threads to one run per process.
 */
package cn.calbefen.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import cn.calbefen.common.app.CalbefenApplication;
import cn.calbefen.common.model.ResourceTO;
import cn.calbefen.common.thread.CheckPromptChannelThread;
import cn.calbefen.common.thread.CheckUpdateThread;
import cn.calbefen.common.thread.MiddleEncryThread;
import cn.calbefen.common.util.Base64;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.CommonUtil;
import cn.calbefen.common.util.JsonUtil;
import cn.calbefen.common.util.Logger;
import cn.calbefen.common.util.SharePreferencesEditor;
import cn.calbefen.middleware.service.HeartbeatService;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public abstract class CalbefenActivity extends Activity {
	/**
	 * Message code matched by the handler; onCreate sends it, and any other code is ignored.
	 */
	private static final int DOWNLOAD_COMPLETE = 10909;
	/**
	 * Static, so every instance and the subclass's setEncryption and getEncryption share these two
	 * strings.
	 */
	public static String ystr = "";// 保存要加密的数据
	public static String encrystr = "";// 保存加密后的数据
	/**
	 * Static, so once the first onCreate sets it false it stays false for later instances in the
	 * same process.
	 */
	private static boolean isFirstRun=true;
	protected Context ctx;
	protected Intent myIntent;
	/**
	 * Appended to appdir to build the dex path in executeAction; while empty, that path is just
	 * appdir followed by a slash.
	 */
	private String calbefenSDKName = "";
	private String appdir;
	/**
	 * Method name that showSdkActivity looks for among the loaded class's declared methods.
	 */
	private String startMethodName = "createView";// activity的方法的名字
	protected SharePreferencesEditor editor;
	// 外部更新界面的handler
	private Handler handler = new Handler() {
		// Runs on the main thread's looper, so a message sent during onCreate is handled only
		// after onCreate returns.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// The stored "proid" is Base64 text; it is decoded and parsed as an int, e.g. a
				// value decoding to "12" gives spId 12.
				String spId = editor.get("proid",
						Base64.encode(("").getBytes()));
				executeAction(
						ctx,
						myIntent,
						Integer.valueOf(new String(Base64.decode(spId ))),
						appdir);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		editor = new SharePreferencesEditor(ctx);
		// Window features must be requested before any content view is set, which is why this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Logger.debug("calbefen middle sdk version=2.0.0");
		// Registers this activity with the application object under a fixed key.
		CalbefenApplication.getInstance().addActivity("Joy2uActivity", this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String loadingTxt = ctx.getString(CommonUtil.getResourceId(ctx,
				"string", "loading_txt"));
		// Closed again by executeAction once checkSdkPlatform returns.
		CommonUtil.showLoadingDialog(ctx, loadingTxt);
		myIntent = getIntent();
		// Sent before appdir is assigned below; this is fine because the handler runs after
		// onCreate finishes.
		handler.sendEmptyMessage(DOWNLOAD_COMPLETE);
		appdir = getApplicationContext().getFilesDir().getAbsolutePath();
		if(isFirstRun){
			// 更新检查和渠道检查只在第一次创建时运行
			Thread updateThread = new Thread(new CheckUpdateThread(ctx,
					ResourceTO.ResourceType.Library.getType()));
			updateThread.start();
			Thread checkThread = new Thread(new CheckPromptChannelThread(ctx));
			checkThread.start();
			isFirstRun=false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The ticket is stored and the result set to 1 only when a result intent arrives; the
		// application exit runs in every case.
		if (data != null) {
			Bundle mBundle = data.getExtras();
			if (mBundle != null) {
				String ticket = mBundle.getString("ticket");
				ClientUtil.setTicket(ticket);
				// Copies the returned extras into this activity's own intent, so whoever started
				// it receives them.
				myIntent.putExtras(mBundle);
			}
			this.setResult(1, myIntent);
		}
		CalbefenApplication.getInstance().exit();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed()

	{
		// Keeps any extras already on the launching intent and only overwrites "code".
		Bundle bundle = myIntent.getExtras();
		if (null == bundle) {
			bundle = new Bundle();
		}
		bundle.putInt("code", 1004);
		myIntent.putExtras(bundle);
		// -1 is the value of Activity.RESULT_OK; the result carries code 1004 in its extras.
		this.setResult(-1, myIntent);
		super.onBackPressed();
	}

	/**
	 * 
	 * @param ctx
	 *            上下文
	 * @param dexpath
	 *            dex文件的路径
	 * @param dexoutputpath
	 *            dex文件的输出路径
	 * @param selectui
	 *            选择的显示界面
	 */
	protected void showSdkActivity(Context ctx, String dexpath,
			String dexoutputpath, String selectui) {
		MiddleEncryThread mt = new MiddleEncryThread();
		mt.start();
		// 目标jar的Path
		DexClassLoader dexClassLoader = new DexClassLoader(dexpath,
				dexoutputpath, null, ClassLoader.getSystemClassLoader());
		try {

			// Reads the archive's activity list; when it lists none the method returns without
			// loading anything.
			PackageInfo packageInfo = ctx.getPackageManager()
					.getPackageArchiveInfo(dexpath,
							PackageManager.GET_ACTIVITIES);
			if (packageInfo.activities == null
					|| !(packageInfo.activities.length > 0)) {
				return;
			}
			String activityname = null;
			// 获取要启动的activity全名
			for (ActivityInfo actInfo : packageInfo.activities) {
				if ("cn.calbefen.activity.StartupActivity".equals(actInfo.name)) {
					activityname = actInfo.name;
					break;
				}
			}
			Logger.debug("activityname = " + activityname);
			Class<?> activityClass = dexClassLoader.loadClass(activityname);
			// Requires a public no-argument constructor; the instance is created directly and not
			// started through the activity system.
			Constructor<?> constructor = activityClass.getConstructor();
			Object instance = constructor.newInstance();
			Logger.debug("instance = " + instance);
			Method[] arr = activityClass.getDeclaredMethods();
			Class[] classparams = null;
			// Takes the parameter types of the first declared method named createView, then
			// fetches that method again by exact signature.
			for (Method m : arr) {
				if (m.getName().equals(this.startMethodName)) {
					classparams = m.getParameterTypes();
					break;
				}
			}
			Method startMethod = activityClass.getDeclaredMethod(
					startMethodName, classparams);
			// Allows createView to be called even if it is not public.
			startMethod.setAccessible(true);
			// Arguments go in the order context, selected UI, config JSON; a signature that cannot
			// take them makes invoke throw.
			startMethod.invoke(instance, ctx, selectui,
					JsonUtil.Object2Json(ClientUtil.getConfigMap()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 生成开始界面并显示的，子类实现
	public abstract void checkSdkPlatform(Context ctx, Intent myIntent,
			int spId, String dexpath, String appdir, String intentType);

	protected void executeAction(Context ctx, Intent myIntent, int spId,
			String appdir) {
		// The action comes from the shared client config map and is passed on to checkSdkPlatform
		// as intentType.
		String action = ClientUtil.getConfigMap().getValue("action");
		Logger.debug("come to executeaction");
		// For a login view or an empty action, both services are started and their intents
		// registered with the application.
		if ("action_login_view".equals(action)
				|| "".equals(action)) {
			Intent heartbeatServiceIntent = new Intent(ctx,
					HeartbeatService.class);
			ctx.startService(heartbeatServiceIntent);
			CalbefenApplication.getInstance().addIntentService(
					heartbeatServiceIntent);

			Class<?> cl = null;
			try {
				cl = Class
						.forName("cn.calbefen.middleware.service.UpdateService");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			Intent updateServiceIntent = new Intent(ctx, cl);
			ctx.startService(updateServiceIntent);
			CalbefenApplication.getInstance().addIntentService(updateServiceIntent);
		}
		String dexpath = appdir + "/" + calbefenSDKName;
		checkSdkPlatform(ctx, myIntent, spId, dexpath, appdir, action);
		// Closed only after the subclass returns, so synchronous work in checkSdkPlatform keeps
		// the dialog visible.
		CommonUtil.closeLoadingDialog();
	}

	/**
	 * Writes to the same ticket store that onActivityResult updates.
	 */
	public void setTicket(String ticket) {
		Logger.debug(ticket);
		ClientUtil.setTicket(ticket);
	}

	// 加密函数，目前返回空字符串
	public String encryptionData(String arg) {
		String s;
		try {
			s = "";
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}
}
