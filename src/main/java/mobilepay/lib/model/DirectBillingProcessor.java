/*
 * Runs a payment on a DirectBillingWorker thread started by dispatch and listens for incoming SMS
 * through a receiver registered on the application context. Fields shared with background threads
 * are a synchronized parameter map, a Vector of messages, and a volatile cancel flag. A second
 * registerReceiver call is ignored with a warning until unregisterReceiver clears the receiver.
 */
package mobilepay.lib.model;

import android.content.IntentFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import payment.lib.Log;

public class DirectBillingProcessor extends BillingProcessor {
	final Object lock = new Object();
	/**
	 * Made once; each new SmsReceiver wraps this same listener.
	 */
	private SmsReceiver.Listener smsListener = new SmsReceivedHandler(this);

	private SmsReceiver smsReceiver = null;

	/**
	 * Synchronized collections so callers and background threads can add entries concurrently.
	 */
	private Map parameters = Collections.synchronizedMap(new HashMap());
	List messages = new Vector();

	@Override
	public void dispatch(Payment payment, Map map) {
		super.dispatch(payment, map);
		// super.dispatch runs first; each dispatch replaces the worker with a new one.
		worker = new DirectBillingWorker(this, payment);
		worker.start();
	}

	public void unregisterReceiver() {
		Log.logger.debug("DirectBillingProcessor unRegisterReceiver");
		if (smsReceiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			} catch (IllegalArgumentException e) {
				Log.logger.warn("Unexpected exception occurs.", e);
			}
			// Cleared even after a failed unregister, so a later registerReceiver can register
			// anew.
			smsReceiver = null;
		}
	}

	public void registerReceiver() {
		Log.logger.debug("DirectBillingProcessor RegisterReceiver");
		if (smsReceiver != null) {
			Log.logger.warn("Receiver is already registered.");
			return;
		}

		smsReceiver = new SmsReceiver(smsListener);
		IntentFilter smsFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		context.getApplicationContext().
				registerReceiver(smsReceiver, smsFilter);
	}

	public void putParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * Volatile so worker threads see a cancel made on another thread.
	 */
	volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	void startInBackground(Payment payment, ServiceInfo serviceInfo) {
		new Thread(new DirectBillingTask(this, serviceInfo,
				payment)).start();
	}

	/**
	 * Logs the action's name and class name as one analytics event.
	 */
	private void logAction(Action action) {
		Map map = new HashMap();
		map.put("name",action.getName());
		map.put("type", action.getClass().getName());
		mp.Analytics.logEvent("DCB action",map);
	}

}
