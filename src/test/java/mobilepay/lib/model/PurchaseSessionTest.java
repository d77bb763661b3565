/*
 * Tests PurchaseSession.checkStatus against a local BillingServer. A final status answer should
 * update the shared Payment and call the tracker's listener once, and an analytics event should be
 * logged only when the tracker was built with infoLocal false. updates counts the listener calls.
 * There is no @After, so each test stops its own server.
 */
package mobilepay.lib.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.IOException;

import billing.BillingServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSessionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BillingServer server = new BillingServer();
	/**
	 * Payment code 5, which is why the answers are put on /status/5.
	 */
	private final Payment payment = new Payment.Builder("svc", "EE", 5).build();
	private int updates;

	@Before
	public void setUp() throws IOException {
		Widget.serverUrl = "http://127.0.0.1:" + server.start() + "/";
	}

	private void checkStatus(boolean infoLocal) {
		new PurchaseSession(app, new PurchaseTracker(() -> updates++, infoLocal)).checkStatus(payment);
	}

	private int analyticsEvents() {
		return ShadowLog.getLogsForTag("Analytics").size();
	}

	@Test
	public void tellsTheTrackerOfAFinalStatus() throws Exception {
		server.put("/status/5", "<payment final=\"true\" status=\"ok\"/>");
		checkStatus(false);

		Wait.until(() -> updates > 0);
		assertEquals(1, updates);
		assertEquals(Payment.CONFIRMED, payment.getStatus());
		// The Analytics stub writes each event to android.util.Log under this tag, so ShadowLog
		// can read the events back.
		assertEquals("purchase info from server", ShadowLog.getLogsForTag("Analytics").get(0).msg);
		server.stop();
	}

	@Test
	public void logsNoAnalyticsWhenTheInfoIsLocal() throws Exception {
		server.put("/status/5", "<payment final=\"true\" status=\"failed\"/>");
		checkStatus(true);

		Wait.until(() -> updates > 0);
		assertEquals(Payment.BILLFAIL, payment.getStatus());
		assertEquals(0, analyticsEvents());
		server.stop();
	}

	@Test
	public void callsNoListenerWhenUnpaidOrUnreachable() throws Exception {
		// Nothing is put, so the first check gets the stub's unpaid, non-final default. The second
		// runs after the server is stopped and gets no answer. Neither check may call the listener
		// or move the status off NOTCONFIRMED.
		checkStatus(false);
		settle();
		server.stop();
		checkStatus(false);
		settle();

		assertEquals(0, updates);
		assertEquals(Payment.NOTCONFIRMED, payment.getStatus());
	}

	/**
	 * There is no condition to wait for here, so the main looper runs ten times over about a
	 * second to let any late callback arrive before the test asserts that none did.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}
}
