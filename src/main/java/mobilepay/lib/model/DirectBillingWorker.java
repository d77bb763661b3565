/*
 * On its own thread, asks a ConnectivityFetcher for the payment's service. As that fetcher's
 * callback, it either passes the result to the processor or fails the payment.
 */
package mobilepay.lib.model;

import java.io.IOException;

import payment.lib.Log;

/**
 * Fetches the payment's service, then starts its SMS billing; a failed fetch fails the payment.
 */
class DirectBillingWorker extends Thread implements FetchCallback {
	private final DirectBillingProcessor processor;
	private final Payment payment;

	DirectBillingWorker(DirectBillingProcessor processor, Payment payment) {
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		new ConnectivityFetcher(processor.context, this)
				.fetch(processor.context, payment.getServiceId(), payment.getCountryCode());
	}

	@Override
	public void onSuccess(ServiceInfo serviceInfo) {
		processor.startInBackground(payment, serviceInfo);
	}

	@Override
	public void onFailure(IOException exception) {
		Log.exception(exception);
		payment.setStatus("BILLFAIL");
		// No billing task starts after a failed fetch, so the receiver registered at dispatch is
		// removed here.
		processor.unregisterReceiver();
	}
}
