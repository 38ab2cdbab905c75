/*
 * Demo screen with four unlabeled buttons in a scroll view that call the platform's login, pay,
 * user center and logout entry points. onCreate builds the layout in code and initializes the
 * platform with action "action_init_sdk" and empty callbacks. Each button listener builds a fresh
 * intent and JoyOpParams carrying its action; the login and pay callbacks print the response
 * content. onActivityResult shows the returned "code" extra in a toast, but only for request code
 * 1012.
 */
package cn.calbefen.middleware.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.calbefen.common.JoyCallbackException;
import cn.calbefen.common.JoyCallbackHandler;
import cn.calbefen.common.JoyOpParams;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.middleware.platform.JoyPlatform;

public class MainActivity extends Activity {
	private Context ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// Called before setContentView below, as window features must be.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		Button loginButton = new Button(this);
		// Empty text, so the buttons show no label and are told apart only by order.
		loginButton.setText("");
		loginButton.setOnClickListener(new XiaomiLoginListener());
		loginButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button payButton = new Button(this);
		payButton.setText("");
		payButton.setOnClickListener(new XiaomiPayListener());
		payButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button userCenterButton = new Button(this);
		userCenterButton.setText("");
		userCenterButton.setOnClickListener(new UserCenterListener());
		userCenterButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button logoutButton = new Button(this);
		logoutButton.setText("");
		logoutButton.setOnClickListener(new WandoujiaLogoutListener());
		logoutButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Order in the layout, top to bottom: login, pay, user center, logout.
		buttonLayout.addView(loginButton);
		buttonLayout.addView(payButton);
		buttonLayout.addView(userCenterButton);
		buttonLayout.addView(logoutButton);
		ScrollView v = new ScrollView(this);
		v.addView(buttonLayout);
		setContentView(v);
		// Init is the first platform call; the other actions are reached only through the buttons.
		JoyOpParams paramsMap = new JoyOpParams();
		paramsMap.add("action", "action_init_sdk");
		JoyPlatform.getInstance().init(paramsMap, this, this.getIntent(),
				new JoyCallbackHandler() {
					@Override
					public void onSuccess(String rspContent,int statusCode) {
					}

					@Override
					public void onFailure(JoyCallbackException exp) {
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing result intent ends handling here, so no toast appears.
		if (null == data)
			return;
		Bundle bundle = data.getExtras();
		// Bundle.getInt returns 0 when "code" is absent.
		int code = bundle.getInt("code");
		switch (requestCode) {
		case 1012:
			Toast.makeText(this, code + "", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	class XiaomiLoginListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// An empty bundle is attached so the intent carries an extras container for the
			// platform to use.
			intent.putExtras(bundle);
			JoyOpParams paramsMap = new JoyOpParams();
			paramsMap.add("action", "action_login_view");
			JoyPlatform.getInstance().login(paramsMap, ctx, intent,
					new JoyCallbackHandler() {
						@Override
						public void onSuccess(String rspContent,
								int statusCode) {
							// Status 1 counts as a successful login, in which case the ticket is
							// read from ClientUtil, the same store the base activity writes.
							if (statusCode == 1) {
								String ticket = ClientUtil
										.getTicket();
								System.out.println(rspContent + " ticket :"
										+ ticket);
							} else {
								System.out.println(rspContent);
							}
						}

						@Override
						public void onFailure(JoyCallbackException exp) {
							System.out.println("");
						}
					});
		}
	}

	class UserCenterListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			JoyOpParams paramsMap = new JoyOpParams();
			paramsMap.add("action", "action_user_center_view");
			JoyPlatform.getInstance().userCenter(ctx, intent);
		}
	}

	class XiaomiPayListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			JoyOpParams paramsMap = new JoyOpParams();
			paramsMap.add("action", "action_pay_view");
			// Every pay parameter is a string, e.g. amount "100" and balance "1000" are passed as
			// text, not numbers.
			paramsMap.add("serverSeq", "9000");
			paramsMap.add("extinfo", "test");
			paramsMap.add("amount", "100");
			paramsMap.add("balance", "1000");
			paramsMap.add("viplevel", "vip0");
			paramsMap.add("rolelevel", "level1");
			paramsMap.add("union", "uniontest");
			paramsMap.add("rolename", "nametest");
			JoyPlatform.getInstance().pay(paramsMap, ctx, intent,
					new JoyCallbackHandler() {
						@Override
						public void onSuccess(String rspContent,int statusCode) {
							if (statusCode == 1) {
								System.out.println(rspContent);
							} else {
								System.out.println(rspContent);
							}
						}

						@Override
						public void onFailure(JoyCallbackException exp) {
						}
					});
		}

	}

	class WandoujiaLogoutListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 调用注销接口
			try {
				// Any exception from logout is only printed, so the screen stays as it is.
				JoyPlatform.getInstance().logout(ctx, new Intent());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
