/*
 * Robolectric tests that drive the game's Xiaomi build through login, server choice, payment,
 * heartbeat and library update. Each test gets the server from Host, a freshly set-up Game1 and
 * billing reset to unpaid. It then checks either lines in the server's request log or the status
 * given to an answer callback. A log line is written as the method, the ticket header, the JSON
 * body and the success flag. Results that arrive late are polled with Host.waitFor.
 */
package cn.calbefen.wsmz.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.calbefen.common.JoyOpParams;
import cn.calbefen.common.model.ResourceTO;
import cn.calbefen.common.thread.CheckUpdateThread;
import cn.calbefen.common.util.ClientUtil;
import cn.calbefen.middleware.platform.JoyPlatform;
import cn.calbefen.middleware.platform.xiaomi.Xiaomi;
import cn.calbefen.middleware.service.HeartbeatService;
import cn.calbefen.server.PlatformServer;

import com.calvotro.game.Game1;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private PlatformServer server;
	private Game1 game;

	@Before
	public void start() throws Exception {
		server = Host.server(RuntimeEnvironment.getApplication());
		game = Robolectric.buildActivity(Game1.class).setup().get();
		// Billing's answer lives on a shared singleton, so each test sets it back to unpaid before
		// anything else.
		MiCommplatform.getInstance().setPayAnswer(MiCommplatform.UNPAID);
	}

	@Test
	public void loginHandsServerUserIdToGame() throws Exception {
		// Each login callback stores a new array, so != spots a new result even when its contents
		// equal the old one.
		String[] before = Cocos2dxHelper.getLoginResult();
		assertNotNull(Host.login(game, 42));
		assertTrue(Host.waitFor(() -> Cocos2dxHelper.getLoginResult() != before));
		// Only a number is checked: the server numbers users from 10001 up, not by the Xiaomi uid
		// 42.
		assertTrue(Cocos2dxHelper.getLoginResult()[0].matches("\\d+"));
		assertTrue(server.log.stream().anyMatch(line -> line.startsWith("xiaomiLogin ticket=null {\"tid\":\"42\"")
				&& line.endsWith("-> true")));
	}

	@Test
	public void signInFailureAndRefusedServerLoginAnswerZero() throws Exception {
		// With no account signed in, the stub's miLogin answers -102, and the platform login is
		// expected to end with status 0.
		MiCommplatform.getInstance().signIn(null);
		Host.Answer answer = new Host.Answer();
		JoyOpParams params = new JoyOpParams();
		params.add("action", "action_login_view");
		JoyPlatform.getInstance().login(params, game, new Intent(), answer);
		assertEquals(Integer.valueOf(0), answer.await());
		// The same answer object serves the server step; clearing status lets the next await read
		// that step's result.
		answer.status = null;
		// An empty token makes the server answer success false and make no ticket, hence status 0
		// and empty content.
		Xiaomi.getInstance(game, new Intent()).xiaomiLogin("43", "");
		assertEquals(Integer.valueOf(0), answer.await());
		assertEquals("", answer.content);
	}

	@Test
	public void serverIdGoesWithTicketAndNonNumberSendsZero() throws Exception {
		String ticket = Host.login(game, 44);
		game.sdkServerID("9000");
		// "s1" is not a number, so serverId 0 is expected for it, still under the login's ticket.
		game.sdkServerID("s1");
		assertTrue(Host.waitFor(() -> server.log.contains("loginService ticket=" + ticket + " {\"serverId\":9000} -> true")));
		assertTrue(Host.waitFor(() -> server.log.contains("loginService ticket=" + ticket + " {\"serverId\":0} -> true")));
	}

	@Test
	public void payMakesOrderOnServer() throws Exception {
		String ticket = Host.login(game, 45);
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("amount", "10");
		info.put("serverId", "9001");
		info.put("extInfo", "role7");
		game.sdkPayDialog2(info);
		// The log shows the request as sent, so orderId is still null; the server's own orderId
		// appears only in its answer.
		assertTrue(Host.waitFor(() -> server.log.contains("createOtherOrder ticket=" + ticket
				+ " {\"gameServerId\":9001,\"extInfo\":\"role7\",\"spId\":1001,\"orderId\":null,\"gameId\":0} -> true")));
	}

	@Test
	public void payAnswersUnpaidPaidAndRefusedWithoutTicket() throws Exception {
		// Unpaid billing gives 0, billing answering 0 gives 1, and clearing the ticket gives 0
		// again even though billing still answers 0.
		Host.login(game, 46);
		assertEquals(Integer.valueOf(0), pay());
		MiCommplatform.getInstance().setPayAnswer(0);
		assertEquals(Integer.valueOf(1), pay());
		ClientUtil.setTicket(null);
		assertEquals(Integer.valueOf(0), pay());
	}

	private Integer pay() throws Exception {
		JoyOpParams params = new JoyOpParams();
		params.add("amount", "10");
		params.add("serverSeq", "9000");
		params.add("extinfo", "role1");
		Host.Answer answer = new Host.Answer();
		JoyPlatform.getInstance().pay(params, game, new Intent(), answer);
		return answer.await();
	}

	@Test
	public void heartbeatReachesServerWithTicketAndStopsAfterLogout() throws Exception {
		String ticket = Host.login(game, 47);
		ServiceController<HeartbeatService> heartbeat = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
		// One heartbeat interval of main-looper time is expected to bring a beat carrying the
		// login ticket to the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeartbeatService.INTERVAL));
		assertTrue(Host.waitFor(() -> server.log.contains("heartbeat ticket=" + ticket + " {} -> true")));
		game.sdkLogout();
		// After logout, one more interval should make the service stop itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeartbeatService.INTERVAL));
		assertTrue(shadowOf(heartbeat.get()).isStoppedBySelf());
	}

	@Test
	public void libraryUpdateFetchesOnlyNewerVersion() throws Exception {
		byte[] library = "library v5".getBytes();
		int type = ResourceTO.ResourceType.Library.getType();
		server.offer(type, 5, "library5.bin", library);
		// Only the first run should download; a single GET line shows the second fetched nothing.
		new CheckUpdateThread(game, type).run();
		new CheckUpdateThread(game, type).run();
		assertArrayEquals(library, Files.readAllBytes(new File(game.getFilesDir(), "library5.bin").toPath()));
		// A missing file is logged with "-> 404", so a failed fetch would not match this line.
		assertEquals(1, server.log.stream().filter(line -> line.equals("GET /files/library5.bin")).count());
	}
}
