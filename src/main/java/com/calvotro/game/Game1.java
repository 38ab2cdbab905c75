/*
 * Runs a Cocos2d-x game activity and answers the calls the game engine makes into Java. It loads
 * the native library, binds the plugin layer and starts the JoyPlatform SDK in onCreate. It then
 * forwards login, pay, logout and user-center requests to that SDK and passes login results back
 * to native code. It also overlays a closable in-game browser on mRootLayout, checks the installed
 * version against a server version, and asks before quitting. The browser views are kept in shared
 * fields that both the back key and the close button clear through removeWebView.
 */
package com.calvotro.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.calbefen.common.JoyCallbackException;
import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.JoyOpParams;
import cn.calbefen.common.service.OpenApiService;
import cn.calbefen.middleware.platform.JoyPlatform;
import cn.calbefen.wsmz.mi.R;

import com.calvotro.game.update.UpdateManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * The six view fields below describe the one browser overlay that can exist at a time. mWebLayout
 * being non-null is the signal that the overlay is showing.
 */
public class Game1 extends Cocos2dxActivity {
    private WebView mWebView;
    private LinearLayout mWebLayout;
    private ImageButton mButtonBack;
    private ImageButton mButtonForward;
    private ImageButton mButtonClose;
    private LinearLayout mBtnLayout;

    static {
	    // Runs once when the class loads, so the native game library is present before any native
	    // callback such as nativeOnLoginResultCallback can be reached.
	    System.loadLibrary("game");
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    // 初始化
        PluginWrapper.init(this);
        // The plugin layer is bound to this activity and its GL view before sdkInit starts the
        // SDK.
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        
        try {
			// Builds writable path, then a separator, then package name, and creates that
			// directory tree if absent. Failures are only printed, so startup continues without
			// it.
			String resPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/" + Cocos2dxHelper.getCocos2dxPackageName();
			File resDirectory = new File(resPath);
	        if (!resDirectory.exists()) {
	        	resDirectory.mkdirs();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	    // sdk初始化
	    sdkInit();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is always consumed: it closes an open browser overlay first, and only when none is
    	// showing does it bring up the exit confirmation.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mWebLayout != null) {
    			removeWebView();
    		}
    		else {
    			sdkExit();
    		}
    		return true;
    	}
    	
        return super.onKeyDown(keyCode, event);     
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Builds the browser overlay on the UI thread so it can be called from the game's thread. The
     * x and y arguments are not used; the overlay is always placed at left margin 100 and top
     * margin 50.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void openWebView(final String url, int x, int y, final int w, final int h) {
    	
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	if (mRootLayout != null) {
		    		// Only one overlay exists at a time: an old one is torn down before its fields
		    		// are replaced.
		    		if (mWebLayout != null) {
		    			removeWebView();
		    		}
		    		FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    		webLayoutParams.leftMargin = 100;
		    		webLayoutParams.topMargin = 50;
		        	mWebLayout = new LinearLayout(Game1.this);
		            mWebLayout.setOrientation(LinearLayout.VERTICAL);
		            mWebLayout.setLayoutParams(webLayoutParams);
		            mWebLayout.setBackgroundResource(R.drawable.csly_bg);
		            // 网页视图
		            mWebView = new WebView(Game1.this);
		            mWebView.getSettings().setJavaScriptEnabled(true);
		            mWebView.getSettings().setSupportZoom(true);
		            mWebView.getSettings().setBuiltInZoomControls(true);
		            mWebView.loadUrl(url);
		            mWebView.requestFocus();
		            // Returning true means the WebView never navigates by itself. Non-tel: URLs
		            // are reloaded into this same view, and tel: URLs are dropped.
		            mWebView.setWebViewClient(new WebViewClient() {
			            @Override
			            public boolean shouldOverrideUrlLoading(WebView view, String url) {
			            	// tel: 链接不在页面内加载
			            	if (url.indexOf("tel:") < 0) {
			            		view.loadUrl(url);
			            	}
			            	return true;
			            }
			        });
		            // The page area is the requested size minus its margins: for w=500, h=400 the
		            // WebView gets 480 by 350, leaving 50 vertical pixels for the button row and
		            // margins.
		            LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams(w - 20, h - 50);
		    	    webViewLayout.leftMargin = 10;
		    	    webViewLayout.rightMargin = 10;
		    	    webViewLayout.topMargin = 10;
		    	    webViewLayout.bottomMargin = 10;
		    	    mWebView.setLayoutParams(webViewLayout);
		    	    mWebLayout.addView(mWebView);
		    	    
		    	    // 按钮区
		    	    mBtnLayout = new LinearLayout(Game1.this);
		    	    LinearLayout.LayoutParams btns_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    	    btns_layout.gravity = Gravity.CENTER;
		    	    btns_layout.bottomMargin = 10;
		    	    mBtnLayout.setLayoutParams(btns_layout);
		    	    mBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
		    	    mBtnLayout.setGravity(Gravity.CENTER);
		    	    
		    	    mButtonBack = new ImageButton(Game1.this);
		    	    mButtonBack.setImageResource(R.drawable.csly_btn1);
		    	    LinearLayout.LayoutParams btn_back_layout = new LinearLayout.LayoutParams(80,60);
		    	    // Back and Forward each get a right margin of (w-180)/4; for w=500 that is 80.
		    	    // Close has no margin, so the three 80-wide buttons sit centred in the row.
		    	    btn_back_layout.rightMargin = (w-180)/4;
		    	    mButtonBack.setLayoutParams(btn_back_layout);
		    	    mButtonBack.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                // The null check matters because removeWebView nulls mWebView while
			                // this listener object may still be referenced.
			                if (mWebView != null && mWebView.canGoBack()) {
			                	mWebView.goBack();
			                }
			            }
			        });
		    	    
		    	    mButtonForward = new ImageButton(Game1.this);
		    	    mButtonForward.setImageResource(R.drawable.csly_btn2);
		    	    LinearLayout.LayoutParams btn_forward_layout = new LinearLayout.LayoutParams(80,60);
		    	    btn_forward_layout.rightMargin = (w-180)/4;
		    	    mButtonForward.setLayoutParams(btn_forward_layout);
		    	    mButtonForward.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                if (mWebView != null && mWebView.canGoForward()) {
			                	mWebView.goForward();
			                }
			            }
			        });
		    	    
		    	    mButtonClose = new ImageButton(Game1.this);
		    	    mButtonClose.setImageResource(R.drawable.csly_btn3);
		    	    LinearLayout.LayoutParams btn_close_layout = new LinearLayout.LayoutParams(80,60);
		    	    mButtonClose.setLayoutParams(btn_close_layout);
		    	    mButtonClose.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	removeWebView();
			            }
			        });
		    	    
		    	    mBtnLayout.addView(mButtonBack);
		    	    mBtnLayout.addView(mButtonForward);
		    	    mBtnLayout.addView(mButtonClose);
		    	    mWebLayout.addView(mBtnLayout);
		    	    
		    	    // 添加到主窗口
		    	    mRootLayout.addView(mWebLayout);
		    	}
		    	else {
		    		// The overlay cannot be attached before mRootLayout exists, so the request is
		    		// only logged and dropped.
		    		Log.d("cocos2dx", "createWebview error! mRootLayout == null!");
		    	}
			}
		});
    }

    /**
     * Detaches the overlay from mRootLayout and destroys the WebView, then clears every overlay
     * field so onKeyDown and openWebView see no overlay. If any step throws, the catch only prints
     * it and the fields keep their old values.
     */
    public void removeWebView() {
    	try {
    		mRootLayout.removeView(mWebLayout);
    		mWebLayout.destroyDrawingCache();
    		mWebLayout.removeView(mWebView);
    		mWebView.destroy();
    		mWebLayout.removeView(mBtnLayout);
    		mBtnLayout.destroyDrawingCache();
    		mBtnLayout.removeView(mButtonBack);
    		mButtonBack.destroyDrawingCache();
    		mBtnLayout.removeView(mButtonForward);
    		mButtonForward.destroyDrawingCache();
    		mBtnLayout.removeView(mButtonClose);
    		mButtonClose.destroyDrawingCache();
    		
    		mWebLayout = null;
    	    mWebView = null;
    	    mBtnLayout = null;
    	    mButtonBack = null;
    	    mButtonForward = null;
    	    mButtonClose = null;
    	}
    	catch (Exception err) {
    		err.printStackTrace();
    	}
    }
    
    @Override
	public void showNotification(String msg, int minutes, int isRepeat) {
	}
    

    /**
     * The update dialog must be created on the UI thread, so the request is posted there.
     */
    @Override
	public void jumpToUpdateClient(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UpdateManager updateManager = new UpdateManager(Game1.this, url);
	            updateManager.showDownloadDialog();
			}
		});
	}
    
	/* 检查是否更新客户端 */
    @Override
    public boolean checkUpdateApp(final int minVer, final int curVer, final String url) {
    	// Returns true as soon as the installed versionCode is below curVer, before the network
    	// check finishes. For example, installed 5 with curVer 6 returns true, while installed 6
    	// with curVer 6 returns false.
    	try {
    		PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			if (pi.versionCode < curVer) {
				if (Game1.this != null) {
					// The HTTP request runs on a new thread because network access is not done on
					// the UI thread. Only the dialogs go back through runOnUiThread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpURLConnection conn = null;
							try {
								URL updateUrl = new URL(url);
								conn = (HttpURLConnection) updateUrl.openConnection();
								conn.connect();
								
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									// The Content-Length header is passed to UpdateManager. It is
									// -1 when the server omits it.
									final int length = conn.getContentLength();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											UpdateManager updateManager = new UpdateManager(Game1.this, url, length);
								            updateManager.showNoticeDialog();
										}
									});
						            // This return skips the error dialog below, while the finally
						            // block still disconnects.
						            return;
								}
							}
							catch (Exception err) {
								err.printStackTrace();
							}
							finally {
								if (conn != null) {
									conn.disconnect();
								}
							}
							// Reached for any non-200 response or any exception, so a failed check
							// always ends at the error dialog.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showError();
								}
							});
						}
					}).start();
				}
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * Shows a dialog that cannot be cancelled and whose only button quits. When an update is
     * needed but its check fails, the player cannot continue.
     */
    private void showError() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle("更新错误");  
		builder.setMessage("您的网络连接异常或服务器维护中，请检查网络设置后重试。");  
		builder.setCancelable(false);
		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int i) {  
				dialog.dismiss();
				// The process is killed and System.exit is called after it as a second way to end.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}  
		});
		Dialog noticeDialog = builder.create();  
		noticeDialog.show();
    }
    
    @Override
	public void openWebSite(String url) {
	}

	@Override
	public void payResult(int result, String info1, String info2, String info3, String info4) {
	}
	
	@Override
	public void sdkInit() {
		JoyOpParams paramsMap = new JoyOpParams();
        paramsMap.add("action", "action_init_sdk");
        
        // Both callbacks are empty, so the game is not told whether initialisation succeeded.
        JoyPlatform.getInstance().init(paramsMap, this, getIntent(), new JoyCallbackHandler() {
            @Override
            public void onSuccess(String rspContent, int statusCode) {

            }

            @Override
            public void onFailure(JoyCallbackException exp) {

            }
        });
	}
	
	@Override
	public void sdkUserCenter() {
		// Opens the SDK user center with an empty intent. The JoyOpParams built here are not
		// passed to userCenter.
		Intent intent = new Intent();
        JoyOpParams paramsMap = new JoyOpParams();
        paramsMap.add("action", "action_user_center_view");
        JoyPlatform.getInstance().userCenter(this, intent);
	}
	
	@Override
	public void sdkLogin() {
		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        
        JoyOpParams paramsMap = new JoyOpParams();
        paramsMap.add("action", "action_login_view");
        
        // Only statusCode 1 counts as a successful login. Any other code, or onFailure, is only
        // printed and never reaches native code.
        JoyPlatform.getInstance().login(paramsMap, this, intent, new JoyCallbackHandler() {
            @Override
            public void onSuccess(final String rspContent, final int statusCode) {
            	if(statusCode == 1){
                    System.out.println("登陆成功userid: " + rspContent);
                    // View.post moves the native call out of the SDK callback onto the UI thread's
                    // queue. The same response string is passed for all three arguments.
                    Cocos2dxGLSurfaceView.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                        	Cocos2dxHelper.nativeOnLoginResultCallback(rspContent, rspContent, rspContent);
                        }
                    });
                }
                else{
                    System.out.println("错误提示：" + rspContent);
                }
            }

            @Override
            public void onFailure(JoyCallbackException exp) {
				System.out.println("登陆失败");
            }
        });
	}

	/**
	 * Hands the chosen server to OpenApiService as a number. A null or non-numeric serverID leaves
	 * num at 0, so "12" sends 12 and "s12" sends 0.
	 */
	@Override
	public void sdkServerID(String serverID) {
		long num = 0;
		try {
			num = Long.parseLong(serverID);
		}
		catch (Exception err) {}
		try {
			OpenApiService.getInstance(this).loginService(num);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sdkPayDialog(String serverID, String roseName) {
	}
	
	@Override
	public void sdkPayDialog2(HashMap<String, String> info) {
		Intent data = new Intent();
        Bundle bundle = new Bundle();
        data.putExtras(bundle);
        
        JoyOpParams paramsMap = new JoyOpParams();
        paramsMap.add("action", "action_pay_view");
        // Renames the game's keys to the SDK's keys, for example serverId becomes serverSeq and
        // extInfo becomes extinfo. A key absent from info yields a null value. info itself must be
        // non-null.
        paramsMap.add("amount", info.get("amount"));
        paramsMap.add("serverSeq", info.get("serverId"));
        paramsMap.add("extinfo", info.get("extInfo"));
        paramsMap.add("itemName", info.get("itemName"));
        paramsMap.add("balance", info.get("balance"));
        paramsMap.add("viplevel", info.get("viplevel"));
        paramsMap.add("rolelevel", info.get("rolelevel"));
        paramsMap.add("union", info.get("union"));
        paramsMap.add("rolename", info.get("rolename"));
        
        // The pay outcome is only printed in both branches, and failures are ignored, so the game
        // receives no result from here.
        JoyPlatform.getInstance().pay(paramsMap, this, data, new JoyCallbackHandler() {
            @Override
            public void onSuccess(String rspContent, int statusCode) {
            	if (statusCode == 1) {
                    System.out.println(rspContent);
                }
                else {
                	System.out.println(rspContent);
                }
            }
            @Override
            public void onFailure(JoyCallbackException exp) {
            }
        });
	}

	@Override
	public void sdkExit() {
		// The dialog is cancelable, so back or "取消" both just close it. Only "确定" calls
		// Cocos2dxHelper.exitGame.
		new AlertDialog.Builder(this).setCancelable(true)
				.setMessage("确定要退出游戏吗？")
				.setTitle(getResources().getString(R.string.app_name))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.setNeutralButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxHelper.exitGame();
					}
				}).create().show();
	}

	@Override
	public void sdkLogout() {
		JoyPlatform.getInstance().logout(this, new Intent());
	}
	
	/**
	 * The result's "code" extra is read and discarded, and the switch has only a default case, so
	 * no request code is handled beyond the superclass call.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                bundle.getInt("code");
            }
            switch (requestCode) {
                default:
                    break;
            }
        }
    }
}
