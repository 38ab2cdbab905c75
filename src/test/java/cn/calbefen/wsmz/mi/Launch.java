/*
 * Runs as a single test that replays a script of calls and prints what a user would notice. After
 * each call, settle keeps idling the main looper while look compares Robolectric's shadows with
 * what was already printed. New activity requests are built and stacked, finishing screens are
 * popped with their results delivered, and started services are built and given a start command.
 * New dialogs, toasts, login results, web panels and saved files are printed. Every printed line
 * resets the quiet count, so settle ends after 30 silent rounds or 1000 rounds in all.
 */
package cn.calbefen.wsmz.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.calbefen.common.model.ResourceTO;
import cn.calbefen.middleware.demo.MainActivity;
import cn.calbefen.server.PlatformServer;

import com.calvotro.game.Game1;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: Robolectric is the host. Run as {@code mvn -q test -Dtest=Launch -Dcalls="..."}: it starts the server
 * stand-in, lets Robolectric create the app and Game1 (or the demo screen when the first call is "demo"), runs the
 * calls separated by ';' (the first call to the app runs before the screen that it started is opened, as a native
 * game's may), and
 * prints a line for each thing a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stack of open screens; the last element receives back keys.
	 */
	private final List<Activity> screens = new ArrayList<Activity>();
	/**
	 * The request each screen was opened with, so its result can be delivered with the original
	 * intent and code.
	 */
	private final Map<Activity, IntentForResult> requests = new HashMap<Activity, IntentForResult>();
	/**
	 * Service controllers by class name; a service that is already running gets another start
	 * command instead of being rebuilt.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Dialogs already reported as shown; together with closed, this makes each appearance and each
	 * closing print only once.
	 */
	private final Set<Dialog> dialogs = new HashSet<Dialog>();
	private final Set<Dialog> closed = new HashSet<Dialog>();
	/**
	 * Last modified time plus length of each reported file; a change in that sum counts as a new
	 * save.
	 */
	private final Map<File, Long> files = new HashMap<File, Long>();
	/**
	 * Number of toasts already reported.
	 */
	private int toasts;
	/**
	 * Last login result seen, compared by reference.
	 */
	private String[] login;
	private Activity root;
	/**
	 * Last reported web panel, compared by reference.
	 */
	private ViewGroup panel;
	/**
	 * Cleared by see, which lets settle tell a silent round from a busy one.
	 */
	private boolean quiet;

	@Test
	public void launch() throws Exception {
		PlatformServer server = Host.server(app);
		// Offers a Library resource, so UpdateService's check finds something to download.
		server.offer(ResourceTO.ResourceType.Library.getType(), 1, "library.zip", new byte[4096]);
		server.serve("update.apk", new byte[300000]);
		// Without -Dcalls the list holds one empty string, which the loop skips, so get(0) is
		// still valid.
		List<String> calls = new ArrayList<String>(Arrays.asList(System.getProperty("calls", "").split(";")));
		// A leading demo opens the demo screen in place of Game1.
		boolean demo = calls.get(0).trim().equals("demo");
		Class<? extends Activity> first = demo ? MainActivity.class : Game1.class;
		root = Robolectric.buildActivity(first).setup().get();
		screens.add(root);
		see("screen opened: " + root.getLocalClassName());
		// There is no settle before the first call, so a screen requested during setup opens only
		// after that call; calls stop once every screen has closed.
		for (String call : calls)
			if (!call.trim().isEmpty() && !call.trim().equals("demo") && !screens.isEmpty()) {
				see("> " + call.trim());
				run(call.trim().split(" +"));
				// After signIn the script goes straight on, so the following call runs before
				// anything the sign-in posted is delivered.
				if (!call.trim().startsWith("signIn "))
					settle();
			}
		// The final settle also covers a script whose last call skipped settling, such as signIn.
		settle();
	}

	private void run(String[] call) throws Exception {
		// back goes to the top screen, but reflective calls always go to root.
		Activity top = screens.get(screens.size() - 1);
		if (call[0].equals("signIn")) {
			// The id is parsed as a Long, as in signIn 7.
			MiCommplatform.getInstance().signIn(Long.valueOf(call[1]));
		} else if (call[0].equals("back")) {
			// Both down and up are dispatched, as with a real key press.
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (call[0].equals("confirm")) {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// A visibility of 0 is View.VISIBLE, so the positive button is preferred when shown
			// and the neutral one, as in the exit dialog, otherwise.
			int which = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == 0
					? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL;
			dialog.getButton(which).performClick();
		} else if (call[0].equals("button")) {
			// button N clicks the N-th child of the first group inside root's content, counting
			// from 1.
			ViewGroup buttons = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
			((ViewGroup) buttons.getChildAt(0)).getChildAt(Integer.parseInt(call[1]) - 1).performClick();
		} else if (call[0].equals("panel")) {
			// panel N clicks the N-th button in the web panel's bar, so panel 3 closes the panel.
			ViewGroup buttons = (ViewGroup) webPanel().getChildAt(1);
			buttons.getChildAt(Integer.parseInt(call[1]) - 1).performClick();
		} else if (call[0].equals("wait")) {
			// Advances the main looper's clock by that many seconds, running delayed tasks such as
			// heartbeats that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(call[1])));
		} else {
			// Any other word names a public Game1 method; the first method matching both name and
			// argument count is invoked.
			for (Method method : Game1.class.getMethods())
				if (method.getName().equals(call[0]) && method.getParameterTypes().length == call.length - 1) {
					Object[] args = new Object[call.length - 1];
					for (int i = 0; i < args.length; i++)
						args[i] = argument(method.getParameterTypes()[i], call[i + 1]);
					Object answer = method.invoke(root, args);
					// void methods return null, so they print nothing.
					if (answer != null)
						see(call[0] + " returned " + answer);
					return;
				}
			see("no such call: " + call[0]);
		}
	}

	/**
	 * int parameters are parsed, HashMap ones are built from comma-separated key=value pairs, and
	 * any other type gets the raw text; for example, a=1,b=x gives {a=1, b=x}, and only the first
	 * = in a pair splits it.
	 */
	private static Object argument(Class<?> type, String text) {
		if (type == int.class)
			return Integer.valueOf(text);
		if (type != HashMap.class)
			return text;
		HashMap<String, String> map = new HashMap<String, String>();
		for (String pair : text.split(","))
			map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return map;
	}

	// Runs the main looper and what the app starts until nothing more happens for a while.
	private void settle() throws Exception {
		// calm counts consecutive rounds that printed nothing; 30 of them (about 300 ms) or 1000
		// rounds in all end the loop.
		for (int calm = 0, round = 0; calm < 30 && round < 1000; round++) {
			quiet = true;
			shadowOf(Looper.getMainLooper()).idle();
			look();
			calm = quiet ? calm + 1 : 0;
			// The sleep gives worker threads, such as network requests, time to post their
			// results.
			Thread.sleep(10);
		}
		// Files are compared only after settling, in both the internal and the external files
		// directories.
		for (File dir : new File[] { app.getFilesDir(), app.getExternalFilesDir(null) })
			for (File file : dir.listFiles())
				if (file.isFile() && !Long.valueOf(file.lastModified() + file.length()).equals(files.put(file, file.lastModified() + file.length())))
					see("file saved: " + file.getName() + " (" + file.length() + " bytes)");
	}

	@SuppressWarnings("unchecked")
	private void look() throws Exception {
		IntentForResult started;
		// Only requests made from root are read, so activities started by other screens are not
		// opened.
		while ((started = shadowOf(root).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			// An implicit intent, such as the install, is printed but not opened.
			if (intent.getComponent() == null) {
				see("intent started: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
				continue;
			}
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Built with the intent it was started with, so the screen sees the same extras.
			Activity screen = Robolectric.buildActivity(type, intent).setup().get();
			requests.put(screen, started);
			screens.add(screen);
			see("screen opened: " + screen.getLocalClassName() + " (request " + started.requestCode + ")");
		}
		// Iterates over a copy so that screens can be removed inside the loop.
		for (Activity screen : new ArrayList<Activity>(screens))
			if (screen.isFinishing()) {
				screens.remove(screen);
				see("screen closed: " + screen.getLocalClassName());
				IntentForResult request = requests.remove(screen);
				// A negative request code, which plain startActivity uses, gets no result;
				// otherwise the result goes to whichever screen is now on top.
				if (request != null && request.requestCode >= 0 && !screens.isEmpty()) {
					Intent data = shadowOf(screen).getResultIntent();
					see("result " + shadowOf(screen).getResultCode() + " " + (data == null ? "" : data.getExtras()));
					shadowOf(screens.get(screens.size() - 1)).receiveResult(request.intent, shadowOf(screen).getResultCode(), data);
				}
			}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			String name = service.getComponent().getClassName();
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create());
			// Passes flags 0 and start id 1 on every start.
			services.get(name).startCommand(0, 1);
			see("service started: " + name);
		}
		Set<String> stopped = new HashSet<String>();
		// Stopped intents are collected by class name, so any stopService for a class ends its
		// controller.
		while ((service = shadowOf(app).getNextStoppedService()) != null)
			stopped.add(service.getComponent().getClassName());
		for (String name : new ArrayList<String>(services.keySet()))
			if (stopped.contains(name) || shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
				see("service stopped: " + name);
			}
		// Every dialog ever shown is listed here, which is why the two sets are needed to print
		// each event once.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialogs.add(dialog))
				see("dialog: " + text(dialog));
			if (!dialog.isShowing() && closed.add(dialog))
				see("dialog closed: " + text(dialog));
		}
		// Only the latest text is printed, so two toasts shown within one round appear as a single
		// line.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			see("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Compared by reference, so a new result array prints even when its content is equal.
		if (Cocos2dxHelper.getLoginResult() != login) {
			login = Cocos2dxHelper.getLoginResult();
			see("game got login result: user id " + login[0]);
		}
		ViewGroup panel = webPanel();
		// Panel changes are reported only when root is a Game1.
		if (panel != this.panel && root instanceof Game1) {
			this.panel = panel;
			see(panel == null ? "web panel closed" : "web panel: " + shadowOf((WebView) panel.getChildAt(0)).getLastLoadedUrl()
					+ " with back, forward and close buttons");
		}
	}

	// The game's web panel: the top layer of its root layout, when that holds a WebView.
	private ViewGroup webPanel() {
		ViewGroup layers = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		View top = layers.getChildAt(layers.getChildCount() - 1);
		return top instanceof ViewGroup && ((ViewGroup) top).getChildAt(0) instanceof WebView ? (ViewGroup) top : null;
	}

	private static String text(Dialog dialog) {
		// Every shown dialog is treated as an AlertDialog; the line reads as title | message.
		ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
		return shadow.getTitle() + " | " + shadow.getMessage();
	}

	private void see(String line) {
		// Any output marks the round as busy, so settle keeps waiting.
		quiet = false;
		System.out.println(line);
	}
}
