/*
 * Base of the billing methods: dispatch only registers the receiver, so the work itself is left to
 * subclasses. Its fields are package-private so that same-package workers can read them.
 */
package mobilepay.lib.model;

import android.content.Context;

import java.util.Map;

import payment.lib.PaymentHandler;

/**
 * Runs a payment in a worker thread; subclasses register what the billing method listens to.
 */
public abstract class BillingProcessor implements PaymentHandler {
	/**
	 * The workers read this for their fetches and status requests, so it is set before dispatch.
	 */
	Context context;
	/**
	 * The tests join this thread to see a cancelled run end.
	 */
	Thread worker;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void dispatch(Payment payment, Map map) {
		registerReceiver();
	}

	protected abstract void registerReceiver();

	protected abstract void unregisterReceiver();
}
