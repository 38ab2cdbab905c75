/*
 * Robolectric tests that drive Game1 against the PlatformServer started by Host, with a freshly
 * set-up activity for each test. They check SDK start-up, the web panel, exit, the user center,
 * the update check and the client download. Checks go through shadows of activities, dialogs and
 * toasts. Work on background threads is awaited with Host.waitFor, which keeps idling the main
 * looper until a condition holds.
 */
package cn.calbefen.wsmz.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.calbefen.common.util.Base64;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.util.SharePreferencesEditor;
import cn.calbefen.middleware.activity.JoyMiddleWareActivity;
import cn.calbefen.middleware.platform.xiaomi.OnlineApplication;
import cn.calbefen.server.PlatformServer;

import com.calvotro.game.Game1;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private PlatformServer server;
	private Game1 game;

	@Before
	public void start() throws Exception {
		// The server listens at the address named by the app's own settings, so the SDK's requests
		// reach it.
		server = Host.server(org.robolectric.RuntimeEnvironment.getApplication());
		// setup runs the lifecycle through resume, so the game's start-up work has already
		// happened when each test begins.
		game = Robolectric.buildActivity(Game1.class).setup().get();
	}

	@Test
	public void appStartHandsAppInfoToXiaomi() {
		// The very same object must reach the platform, not an equal copy.
		assertSame(OnlineApplication.appInfo, MiCommplatform.getInstance().getAppInfo());
	}

	@Test
	public void gameStartMakesFolderAndInitsSdk() {
		assertTrue(new File(game.getFilesDir(), game.getPackageName()).isDirectory());
		// Robolectric records Calbefen.init's startActivityForResult instead of opening the
		// screen, so the test can read the request.
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(JoyMiddleWareActivity.class.getName(), started.intent.getComponent().getClassName());
		// The request code matches Calbefen.REQUEST_CODE.
		assertEquals(1012, started.requestCode);
		assertEquals("action_init_sdk", ClientUtil.getConfigMap().getValue("action"));
		// The proid is stored Base64-encoded, so it is decoded before being compared with the
		// configured text.
		assertEquals("1001", new String(Base64.decode(new SharePreferencesEditor(game).get("proid", ""))));
	}

	@Test
	public void webPanelOpensCloseRemovesItBackKeyAsksToExit() {
		// The panel is added as the last child of the content's first view; recording the count
		// first tells where it will appear.
		ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		int layers = root.getChildCount();
		game.openWebView("http://localhost/notice", 0, 0, 400, 300);
		ViewGroup panel = (ViewGroup) root.getChildAt(layers);
		assertEquals("http://localhost/notice", shadowOf((WebView) panel.getChildAt(0)).getLastLoadedUrl());
		// The panel's second child is a bar of three buttons, and the third one closes the panel.
		assertEquals(3, ((ViewGroup) panel.getChildAt(1)).getChildCount());
		((ViewGroup) panel.getChildAt(1)).getChildAt(2).performClick();
		// Closing removes the whole layer, which restores the original child count.
		assertEquals(layers, root.getChildCount());
		// With the panel gone, back leads to the exit dialog titled with the app name.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(game.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void exitConfirmEndsGame() {
		game.sdkExit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.app_name), shadowOf(dialog).getTitle());
		// The neutral button confirms exit; the looper is idled so that posted work runs before
		// finishing is checked.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void userCenterOpensEntrancePageOrToasts() {
		// Drains an activity already started during setup, so the next read sees only the
		// user-center one.
		shadowOf(game).getNextStartedActivity();
		MiCommplatform.getInstance().signIn(7L);
		game.sdkUserCenter();
		assertEquals("com.xiaomi.sdk.window.SHOW_ACTIVITY", shadowOf(game).getNextStartedActivity().getAction());
		// With no signed-in account, the user center shows a toast instead of starting an
		// activity.
		MiCommplatform.getInstance().signIn(null);
		game.sdkUserCenter();
		assertEquals("入口不可用,请升级小米游戏安全插件到最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckNoticeLeadsToDownloadErrorOtherwiseNoneWhenCurrent() throws Exception {
		// The server hands back the URL at which it serves these 2048 bytes.
		String url = server.serve("check.apk", new byte[2048]);
		int before = ShadowDialog.getShownDialogs().size();
		// The call returns at once, and its dialog appears only after the background check
		// answers.
		assertTrue(game.checkUpdateApp(1, 2, url));
		// the UI thread goes on while the check asks the server
		assertEquals(before, ShadowDialog.getShownDialogs().size());
		// The notice appears only after the check's result is posted and the looper is idled.
		assertTrue(Host.waitFor(() -> ShadowDialog.getShownDialogs().size() > before));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(notice).getTitle());
		// Confirming the notice and idling leads to the download dialog.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在下载新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A URL the server does not serve ends, after the check, in a dialog titled 更新错误.
		assertTrue(game.checkUpdateApp(1, 2, url + ".missing"));
		assertTrue(Host.waitFor(() -> "更新错误".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		int shown = ShadowDialog.getShownDialogs().size();
		// With arguments 1 and 1 the call returns false and shows no dialog.
		assertFalse(game.checkUpdateApp(1, 1, url));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void clientDownloadSavesApkAndStartsInstall() throws Exception {
		byte[] apk = new byte[50000];
		// Seed 1 makes the random content repeatable, and the saved file is compared with it byte
		// for byte.
		new Random(1).nextBytes(apk);
		game.jumpToUpdateClient(server.serve("client.apk", apk));
		// Drains an activity already queued, so the wait below finds the install intent.
		shadowOf(game).getNextStartedActivity();
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] install = new Intent[1];
		assertTrue(Host.waitFor(() -> (install[0] = shadowOf(game).getNextStartedActivity()) != null));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent's file path is where the download was saved.
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}
}
