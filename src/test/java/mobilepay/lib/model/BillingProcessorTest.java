/*
 * Drives both billing methods against a local server. Direct billing goes through Robolectric's
 * shadow SMS manager and broadcast SMS, and threaded billing through polled status answers. The
 * tests wait with Wait.until for conditions reached on worker threads.
 */
package mobilepay.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;

import billing.BillingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class BillingProcessorTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BillingServer server = new BillingServer();
	/**
	 * Payment code 5, so status requests go to /status/5.
	 */
	private final Payment payment = new Payment.Builder("svc", "EE", 5).build();
	private final DirectBillingProcessor direct = new DirectBillingProcessor();

	@Before
	public void setUp() throws IOException {
		// The server, the service body and a ready SIM are all in place before any dispatch, so
		// the fetch finds them.
		Widget.serverUrl = "http://127.0.0.1:" + server.start() + "/";
		server.put("/service/svc", ConnectivityFetcherTest.DESCRIPTION);
		ConnectivityFetcherTest.setSim(app, TelephonyManager.SIM_STATE_READY);
		direct.setContext(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void dispatchBySms() throws InterruptedException {
		direct.dispatch(payment, new HashMap());
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The SMS is sent from a worker thread after the fetch, so the test waits for it. 1311 and
		// PAY show that the description's first price was billed.
		Wait.until(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("1311", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("PAY", sms.getLastSentTextMessageParams().getText());
	}

	private void receiveSms(String body) {
		SmsMessage.SubmitPdu submit = SmsMessage.getSubmitPdu(null, "1311", body, false);
		// A copy with one leading zero byte: the empty service-centre address length that a
		// received 3gpp PDU starts with and that the submit encoding lacks.
		byte[] pdu = new byte[submit.encodedMessage.length + 1];
		System.arraycopy(submit.encodedMessage, 0, pdu, 1, submit.encodedMessage.length);
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] {pdu});
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		// Delivers the broadcast to the registered receiver, which queues the body for the task.
		ShadowLooper.idleMainLooper();
	}

	private void awaitUnregistered() throws InterruptedException {
		Wait.until(() -> shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void billsBySmsUntilTheOperatorConfirms() throws Exception {
		dispatchBySms();
		// This body matches the description's confirmation pattern.
		receiveSms("Your payment is paid");

		awaitUnregistered();
		assertEquals(Payment.CONFIRMED, payment.getStatus());
	}

	@Test
	public void failsOnTheFailedPatternAndIgnoresOtherSms() throws Exception {
		dispatchBySms();
		receiveSms("Hello");
		// Gives the task time to see Hello; a body that matches neither pattern leaves both the
		// status and the receiver in place.
		Thread.sleep(200);
		assertEquals(Payment.NOTCONFIRMED, payment.getStatus());
		assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());

		receiveSms("Payment refused");
		awaitUnregistered();
		assertEquals(Payment.BILLFAIL, payment.getStatus());
	}

	@Test
	public void cancelEndsTheWait() throws Exception {
		dispatchBySms();
		// The task sees the flag at its next timed wake and unregisters, leaving the status
		// unconfirmed.
		direct.cancel();

		awaitUnregistered();
		assertEquals(Payment.NOTCONFIRMED, payment.getStatus());
	}

	@Test
	public void registersOneReceiverAndUnregistersSafely() {
		// A second register adds nothing, and a second unregister throws nothing and leaves no
		// receiver.
		direct.registerReceiver();
		direct.registerReceiver();
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

		direct.unregisterReceiver();
		direct.unregisterReceiver();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void billsThroughTheServerUntilTheStatusIsFinal() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The request line is read from standard output, so System.out is swapped here and
		// restored in finally.
		System.setOut(new PrintStream(log, true));
		try {
			new ThreadedBillingProcessor().dispatch(payment, Collections.singletonMap("msisdn", "3725"));
			Wait.until(() -> log.toString().contains("GET /status/5?msisdn=3725"));
			// Still unconfirmed, because no final status has been put yet.
			assertEquals(Payment.NOTCONFIRMED, payment.getStatus());

			// A final ok status, which the test expects the next poll to turn into CONFIRMED.
			server.put("/status/5", "<payment final=\"true\" status=\"ok\"/>");
			Wait.until(() -> payment.getStatus() == Payment.CONFIRMED);
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void cancelEndsTheServerBilling() throws Exception {
		ThreadedBillingProcessor processor = new ThreadedBillingProcessor();
		processor.setContext(app);
		processor.dispatch(payment, new HashMap());
		processor.cancel();

		// The join is bounded at 5 seconds, so a worker that ignores cancel fails the test instead
		// of hanging it.
		processor.worker.join(5000);
		assertFalse(processor.worker.isAlive());
		assertEquals(Payment.NOTCONFIRMED, payment.getStatus());
	}
}
