/*
 * Robolectric tests of the middleware screen the game opens at SDK init, of the encrypted-string
 * hand-over with EncryptionThread, and of the demo MainActivity's buttons. Screens are built from
 * the intent their launcher started, and results are read or fed back through shadows. The
 * screen's action comes from ClientUtil's shared config map, which is set before each screen is
 * built.
 */
package cn.calbefen.wsmz.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;

import cn.calbefen.common.app.CalbefenApplication;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.common.view.CalbefenActivity;
import cn.calbefen.middleware.activity.JoyMiddleWareActivity;
import cn.calbefen.middleware.demo.MainActivity;
import cn.calbefen.middleware.service.EncryptionThread;
import cn.calbefen.middleware.service.HeartbeatService;
import cn.calbefen.middleware.service.UpdateService;
import cn.calbefen.server.PlatformServer;

import com.calvotro.game.Game1;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PlatformServer server;

	@Before
	public void start() throws Exception {
		server = Host.server(app);
	}

	// The middleware screen as the SDK's init opens it from the game.
	private JoyMiddleWareActivity middlewareScreen(String action) {
		// The action goes into the shared config map after Game1's setup and before the screen's
		// setup, which is where the screen is expected to pick it up.
		Game1 game = Robolectric.buildActivity(Game1.class).setup().get();
		ClientUtil.getConfigMap().add("action", action);
		return Robolectric.buildActivity(JoyMiddleWareActivity.class,
				shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void middlewareScreenForLoginRunsChecksStartsServicesAndBackGives1004() throws Exception {
		// The flag is static and is set by reflection so this screen runs as a first run; it stays
		// set for later tests in the same process.
		Field firstRun = CalbefenActivity.class.getDeclaredField("isFirstRun");
		firstRun.setAccessible(true);
		firstRun.set(null, true);
		JoyMiddleWareActivity screen = middlewareScreen("action_login_view");
		Dialog loading = ShadowDialog.getLatestDialog();
		// A loading dialog with the loading text was made and is already closed by the time setup
		// returns.
		assertEquals(app.getString(R.string.loading_txt), shadowOf((ProgressDialog) loading).getMessage());
		assertFalse(loading.isShowing());
		assertEquals(HeartbeatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// promptChannel turning to xiaomi marks the config answer; the checkUpdate line is read
		// without waiting, so it must already be logged by then.
		assertTrue(Host.waitFor(() -> "xiaomi".equals(ClientUtil.getConfigMap().getValue("promptChannel"))));
		assertTrue(server.log.contains("checkUpdate ticket=null {\"type\":1} -> true"));
		screen.onBackPressed();
		// -1 is RESULT_OK, and the code travels in the result intent.
		assertEquals(-1, shadowOf(screen).getResultCode());
		assertEquals(1004, shadowOf(screen).getResultIntent().getIntExtra("code", 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void middlewareScreenForInitStartsNoServicesAndKeepsTicketOfResult() {
		JoyMiddleWareActivity screen = middlewareScreen("action_init_sdk");
		assertNull(shadowOf(app).getNextStartedService());
		// A result carrying a ticket should be kept in ClientUtil and should end the screen with
		// result code 1.
		shadowOf(screen).callOnActivityResult(1, 0, new Intent().putExtra("ticket", "T-1"));
		assertEquals("T-1", ClientUtil.getTicket());
		assertEquals(1, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void encryptionHandOverGivesWhatEncryptionDataMade() throws Exception {
		JoyMiddleWareActivity screen = middlewareScreen("action_init_sdk");
		// Starting from a stale value means the match below proves this run's hand-over replaced
		// it.
		CalbefenActivity.encrystr = "stale";
		screen.setEncryption("abc");
		EncryptionThread thread = new EncryptionThread();
		thread.start();
		thread.join();
		// encryptionData is called directly to work out the expected value for "abc"; both static
		// strings are then expected to be emptied.
		assertEquals(screen.encryptionData("abc"), screen.getEncryption());
		assertEquals("", CalbefenActivity.ystr);
		assertEquals("", CalbefenActivity.encrystr);
	}

	@Test
	public void demoInitsSdkAndShowsCodeOfMiddlewareResult() {
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult started = shadowOf(demo).getNextStartedActivityForResult();
		// The demo starts the middleware for result with request code 1012 and action_init_sdk.
		assertEquals(1012, started.requestCode);
		assertEquals("action_init_sdk", ClientUtil.getConfigMap().getValue("action"));
		JoyMiddleWareActivity screen = Robolectric.buildActivity(JoyMiddleWareActivity.class, started.intent).setup().get();
		screen.onBackPressed();
		// Hands the screen's result back to the demo as the system would, and the demo shows the
		// code as a toast.
		shadowOf(demo).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("1004", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void demoButtonsLoginPayUserCenterAndLogout() throws Exception {
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the middleware start so later reads see only what the buttons start.
		shadowOf(demo).getNextStartedActivity();
		// The buttons sit two groups below the content view; the indexes used below rely on the
		// order login, pay, user center, logout.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ClientUtil.setTicket(null);
		// With no ticket and account 48 signed in, the login has to go through the SDK and the
		// server to get a ticket.
		MiCommplatform.getInstance().signIn(48L);
		buttons.getChildAt(0).performClick();
		assertTrue(Host.waitFor(() -> ClientUtil.getTicket() != null));
		String ticket = ClientUtil.getTicket();
		buttons.getChildAt(1).performClick();
		assertTrue(Host.waitFor(() -> server.log.stream().anyMatch(line -> line.startsWith("createOtherOrder ticket=" + ticket
				+ " {\"gameServerId\":9000,\"extInfo\":\"test\"") && line.endsWith("-> true"))));
		buttons.getChildAt(2).performClick();
		assertEquals("com.xiaomi.sdk.window.SHOW_ACTIVITY", shadowOf(demo).getNextStartedActivity().getAction());
		// Gives logout a registered service to stop; logout should clear the ticket, stop that
		// service and sign the account out.
		CalbefenApplication.getInstance().addIntentService(new Intent(demo, HeartbeatService.class));
		buttons.getChildAt(3).performClick();
		assertNull(ClientUtil.getTicket());
		assertEquals(HeartbeatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(MiCommplatform.getInstance().canOpenEntrancePage());
	}
}
