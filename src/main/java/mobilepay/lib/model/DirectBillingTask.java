/*
 * Runs on a worker thread and sends one SMS. It then sleeps on the processor's lock, draining the
 * bodies that SmsReceivedHandler queues under the same lock. This goes on until a pattern decides
 * the status, the processor is cancelled or the deadline passes, and the receiver is unregistered
 * on every way out.
 */
package mobilepay.lib.model;

import android.telephony.SmsManager;

import java.util.regex.Pattern;

import payment.lib.Log;

/**
 * Sends the SMS of the service's first price, then waits for the operator's reply, a cancel or
 * the service's timeout.
 */
class DirectBillingTask implements Runnable {
	private final DirectBillingProcessor processor;
	private final ServiceInfo serviceInfo;
	private final Payment payment;

	DirectBillingTask(DirectBillingProcessor processor, ServiceInfo serviceInfo, Payment payment) {
		this.processor = processor;
		this.serviceInfo = serviceInfo;
		this.payment = payment;
	}

	@Override
	public void run() {
		try {
			// A description with no prices, such as one emptied by finishCountry, fails the
			// payment at once; the finally block still unregisters.
			if (serviceInfo.getPrices().isEmpty()) {
				Log.warn("No price to bill");
				payment.setStatus("BILLFAIL");
				return;
			}
			// Only the first price is billed, and the raw list needs the cast.
			PriceInfo price = (PriceInfo) serviceInfo.getPrices().get(0);
			SmsManager.getDefault().sendTextMessage(price.getShortcode(), null, price.getKeyword(), null, null);
			// The timeout is in seconds: 120 puts the deadline 120000 ms ahead, and a timeout of 0
			// ends the wait right after the first drain.
			long end = System.currentTimeMillis() + serviceInfo.getTimeout() * 1000;
			synchronized (processor.lock) {
				// Both wait and the queue need this lock; SmsReceivedHandler adds under it and
				// notifies.
				while (!processor.cancelled && payment.getStatus() == Payment.NOTCONFIRMED) {
					// Every queued body is tried, the confirmation pattern first, so a body that
					// matches both confirms. A later body can overwrite an earlier result, so the
					// last match in the queue wins; a body matching neither is dropped.
					while (!processor.messages.isEmpty()) {
						String body = (String) processor.messages.remove(0);
						if (matches(price.getConfirmationPattern(), body)) {
							payment.setStatus("CONFIRMED");
						} else if (matches(price.getFailedPattern(), body)) {
							payment.setStatus("BILLFAIL");
						}
					}
					// The remaining time caps the wait below: with 1200 ms left it waits 500, and
					// with 300 ms left it waits 300, so the deadline is never overslept.
					long left = end - System.currentTimeMillis();
					if (payment.getStatus() != Payment.NOTCONFIRMED || left <= 0)
						break;
					// cancel() does not notify, so the flag is looked at twice a second.
					processor.lock.wait(Math.min(left, 500));
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait and leaves the status as it was.
			Log.exception(e);
		} finally {
			processor.unregisterReceiver();
		}
	}

	private static boolean matches(String pattern, String body) {
		// find searches anywhere in the body, so the pattern paid matches "Your payment is paid".
		// A null pattern never matches, and the pattern is compiled anew on each call.
		return pattern != null && Pattern.compile(pattern).matcher(body).find();
	}
}
