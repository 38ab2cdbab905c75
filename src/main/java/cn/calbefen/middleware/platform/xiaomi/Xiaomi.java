/*
 * Drives login, payment, the user center and logout through the game-center SDK and the backend
 * OpenApiService. One shared instance is rebound by getInstance to the latest Context, Intent and
 * preferences editor, and it keeps the JoyCallbackHandler set by login or doPay. Login and payment
 * outcomes are all reported through that handler's onSuccess, with status 1 for success and 0
 * otherwise. Login runs in two stages: the SDK result is posted to a Handler, which then verifies
 * the uid and session with the backend. Payment first creates a backend order, then opens the SDK
 * payment screen for it.
 */
package cn.calbefen.middleware.platform.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.calbefen.common.JoyCallbackException;
import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.model.OtherOrderTO;
import cn.calbefen.common.model.ResponseTO;
import cn.calbefen.common.service.OpenApiService;
import cn.calbefen.common.util.Base64;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.JsonUtil;
import cn.calbefen.common.util.SharePreferencesEditor;
import cn.calbefen.middleware.service.EncryptionThread;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import org.codehaus.jackson.type.TypeReference;

public class Xiaomi {
	
	
    private String action;
    private Bundle bundle;
    private Context context;//活动
    private Intent myIntent;
    private static Xiaomi instance;
    private JoyCallbackHandler callbackHandler;
    private static SharePreferencesEditor editor;

    /**
     * Creates the instance on first use, then on every call replaces the editor, context, intent
     * and extras, overwriting whatever a previous caller set. When the intent has no extras, a new
     * Bundle is used instead of null.
     */
    public static Xiaomi getInstance(Context ctx,Intent intent){
        if(instance == null)instance = new Xiaomi();
        editor = new SharePreferencesEditor(ctx);
        instance.context = ctx;
        instance.myIntent = intent;
        instance.bundle = intent.getExtras();
        if(instance.bundle == null)instance.bundle = new Bundle();
        return instance;
    }
    /**
     * Bound to the Looper of the thread that constructs the instance. The SDK login listener posts
     * LOGIN_SUC here, so the backend check starts on this Handler's thread. Any other message code
     * is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOGIN_SUC:
                String tid = msg.getData().getString("");
                String token = msg.getData().getString("token");
                xiaomiLogin(tid, token);
                break;
            default:
                break;
            }
        };
    };
	/**
	 * Starts an EncryptionThread, then sends tid and token to the backend. On a successful
	 * response it stores the ticket, passes the returned user id to the saved handler with status
	 * 1, and writes account and password entries to preferences. A failed response or a request
	 * failure reports status 0. Relies on login(handler) having set callbackHandler first.
	 */
	public void xiaomiLogin(final String tid,final String token){
		
		EncryptionThread enc = new EncryptionThread();
		enc.start();
		OpenApiService.getInstance(context).xiaomiLogin(tid, token, new JoyCallbackHandler() {
			
			@Override
			public void onSuccess(String rspContent, int statusCode) {
				
				ResponseTO<String> result = JsonUtil.Json2Object(rspContent, new TypeReference<ResponseTO<String>>() {});
				if(result.isSuccess()){
					// promptChannel comes from the map stored by JoyPlatform.login before the SDK
					// login started.
					String pid = ClientUtil.getConfigMap().getValue("promptChannel");
					ClientUtil.setTicket(result.getTicket());
					String userId = result.getBusinessResult();
					instance.callbackHandler.onSuccess(userId,1);
					editor.put("account", String.format("", pid, tid));
					editor.put("password", Base64.encode("".getBytes()));
				}else{
					instance.callbackHandler.onSuccess("",0);
				}
			}
			
			@Override
			public void onFailure(JoyCallbackException exp) {
				instance.callbackHandler.onSuccess("",0);
			}
		});
	}
	public void init(){
	}
	public void executeAction(int amount) {
	}
	/**
	 * The handler is saved on the shared instance before the SDK call, because both the listener
	 * and the backend callback report through instance.callbackHandler.
	 */
	public void login(JoyCallbackHandler handler){
		instance.callbackHandler = handler;
		login();
	}
	/**
	 * Message code shared by the login listener and the Handler's switch.
	 */
	private static final int LOGIN_SUC = 7878;
	private void login() {
		// context must be an Activity here; the cast throws ClassCastException for any other
		// Context last passed to getInstance.
		MiCommplatform.getInstance().miLogin((Activity) context, new OnLoginProcessListener() {
						
						@Override
						public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
							// Code 0 forwards uid and session to the Handler. -18006 reports that
							// a login is already in progress. Every other code, including -12 and
							// -102, reports status 0.
							switch (code) {
							case 0:
								try {
									String xmid = String.valueOf(accountInfo.getUid());
									String session = accountInfo.getSessionId();
									Bundle bundle = new Bundle();
									bundle.putString("", xmid);
									bundle.putString("token", session);
									Message msg = new Message();
									msg.what = LOGIN_SUC;
									msg.setData(bundle);
									handler.sendMessage(msg);
								} catch (Exception e) {
									// An exception while reading the account info or posting the
									// message reports status 0, so the backend step is never
									// reached.
									instance.callbackHandler.onSuccess("",0);
								}
								
								break;
							case -12:
								instance.callbackHandler.onSuccess("",0);
								break;
							case -102:
								instance.callbackHandler.onSuccess("",0);
								break;
							case -18006:
								instance.callbackHandler.onSuccess("登录操作正在进行中",0);
								break;
							default:
								instance.callbackHandler.onSuccess("",0);
								break;
							}
						}
					});
	}
	
	/**
	 * Needs the config map to hold amount, serverSeq, extinfo, balance, viplevel, rolelevel, union
	 * and rolename, and reads proid from preferences.
	 */
	public void doPay(JoyCallbackHandler handler) {
		instance.callbackHandler = handler;
		
		// proid is stored Base64-encoded. Once decoded, it must parse as a long for setSpId below.
		String spId = editor.get("proid", Base64.encode("".getBytes()));
		spId = new String(Base64.decode(spId));
		
		final String amount = ClientUtil.getConfigMap().getValue("amount");
		final String serverId = ClientUtil.getConfigMap().getValue("serverSeq");
		final String extinfo = ClientUtil.getConfigMap().getValue("extinfo");
		
		final String balance = ClientUtil.getConfigMap().getValue("balance");//用户余额
		final String viplevel = ClientUtil.getConfigMap().getValue("viplevel");//VIP等级
		final String rolelevel = ClientUtil.getConfigMap().getValue("rolelevel");//角色等级
		final String union = ClientUtil.getConfigMap().getValue("union");//所属帮派
		final String rolename = ClientUtil.getConfigMap().getValue("rolename");//游戏角色名称
		
		
		OtherOrderTO order = new OtherOrderTO();
		// Long.parseLong throws NumberFormatException if serverSeq or the decoded proid is null or
		// not numeric, before any order request is sent.
		order.setGameServerId(Long.parseLong(serverId));
		order.setExtInfo(extinfo);
		order.setSpId(Long.parseLong(spId));
		
		OpenApiService.getInstance(this.context).createOtherOrder(order, new JoyCallbackHandler() {
			@Override
			public void onSuccess(String rspContent, int statusCode) {
				ResponseTO<OtherOrderTO> response = JsonUtil.Json2Object(rspContent, new TypeReference<ResponseTO<OtherOrderTO>>() {});
				if(response.isSuccess()){
					OtherOrderTO result = response.getBusinessResult();
					
					// The order's id from the backend becomes the SDK cp order id, and its gameId
					// becomes the cp user info.
					MiBuyInfoOnline online = new MiBuyInfoOnline();
					online.setCpOrderId(result.getOrderId());
					online.setCpUserInfo(String.valueOf(result.getGameId()));
					// amount must be an integer string; otherwise Integer.valueOf throws inside
					// this backend callback.
					online.setMiBi(Integer.valueOf(amount));
					
					// Role details from the config map are passed to the SDK. serverSeq is sent as
					// serverName and extinfo as roleId.
					Bundle mBundle = new Bundle();
					mBundle.putString("balance", balance);
					mBundle.putString("vip", viplevel);
					mBundle.putString("", rolelevel);
					mBundle.putString("partyName", union);
					mBundle.putString("roleName", rolename);
					mBundle.putString("roleId", extinfo);
					mBundle.putString("serverName", serverId);
					MiCommplatform.getInstance().miUniPayOnline((Activity)context, online, mBundle, new OnPayProcessListener() {
								
								@Override
								public void finishPayProcess(int code) {
									// Only code 0 reports status 1. Codes -12 and -18004 report a
									// user-cancel message, and every other code reports status 0.
									if (code == 0) {
										instance.callbackHandler.onSuccess("",1);
		
									} else if (code == -12
											|| code == -18004) {
										instance.callbackHandler.onSuccess("用户取消了支付",0);
									} else if (code == -18003) {
										instance.callbackHandler.onSuccess("",0);
									} else if (code == -18006) {
										instance.callbackHandler.onSuccess("",0);
									} else if (code == -102) {
										instance.callbackHandler.onSuccess("",0);
									} else {
										instance.callbackHandler.onSuccess("",0);
									}
								}
							});
					
				}else{
					
					instance.callbackHandler.onSuccess("",0);
				}
			}
			
			@Override
			public void onFailure(JoyCallbackException exp) {
				instance.callbackHandler.onSuccess("",0);
			}
		});
		
	}
	
	/**
	 * When the SDK says its entrance page can open, starts an activity for the SHOW_ACTIVITY
	 * action with the given context. Otherwise it shows a short toast asking the user to upgrade
	 * the security plugin.
	 */
	public void userCenter(Context context) {
		boolean canOpen = MiCommplatform.getInstance().canOpenEntrancePage();

		if (canOpen) {
			Intent intent = new Intent();

			intent.setAction("com.xiaomi.sdk.window.SHOW_ACTIVITY");
			context.startActivity(intent);
		} else
			Toast
					.makeText(context, "入口不可用,请升级小米游戏安全插件到最新版本", Toast.LENGTH_SHORT)
					.show();
	}
	/**
	 * Asks the SDK to log out. The result code passed to the listener is ignored, so callers get
	 * no confirmation.
	 */
	public void logout(){
		MiCommplatform.getInstance().miLogout(new OnLoginProcessListener(){
			@Override
			public void finishLoginProcess(int code, MiAccountInfo arg1) {
				
			}
		});
	}
}
