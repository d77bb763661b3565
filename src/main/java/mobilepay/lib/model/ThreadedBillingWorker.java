/*
 * Polls through StatusRequest.requestStatus on its own thread; each call writes the answer into
 * the payment. The map is sent as the query of every poll.
 */
package mobilepay.lib.model;

import java.io.IOException;
import java.util.Map;

import payment.lib.Log;
import payment.lib.StatusRequest;

/**
 * Asks the billing server for the payment's status once a second until it is final or the
 * processor is cancelled.
 */
class ThreadedBillingWorker extends Thread {
	private final ThreadedBillingProcessor processor;
	private final Payment payment;
	private final Map map;

	ThreadedBillingWorker(ThreadedBillingProcessor processor, Payment payment, Map map) {
		this.processor = processor;
		this.payment = payment;
		this.map = map;
	}

	@Override
	public void run() {
		try {
			// cancelled is checked once per round, so a cancel takes effect only after the current
			// request and sleep.
			while (!processor.cancelled) {
				StatusRequest.requestStatus(processor.context, payment, map);
				if (payment.getStatus() != Payment.NOTCONFIRMED)
					return;
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// One failed request ends the polling, and the status keeps its last value.
			Log.exception(e);
		}
	}
}
