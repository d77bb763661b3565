/*
 * Starts an asynchronous status request for a payment. The result goes to a ServerPurchaseListener
 * built on this session, which can reach the tracker through it.
 */
package mobilepay.lib.model;

import android.content.Context;

import payment.lib.StatusRequest;

/**
 * Checks a purchase's status with the billing server for its tracker.
 */
public class PurchaseSession {
	private final Context context;
	final PurchaseTracker tracker;

	public PurchaseSession(Context context, PurchaseTracker tracker) {
		this.context = context;
		this.tracker = tracker;
	}

	public void checkStatus(Payment payment) {
		// AsyncTask.execute must be called on the main thread, and a failed request never reaches
		// the listener.
		new StatusRequest(context, new ServerPurchaseListener(this)).execute(payment);
	}
}
