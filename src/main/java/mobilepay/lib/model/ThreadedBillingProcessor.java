/*
 * Runs a payment on a ThreadedBillingWorker that also receives the dispatch map; receiver
 * registration hooks do nothing, and cancellation sets a volatile flag for the worker thread.
 */
package mobilepay.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ThreadedBillingProcessor extends BillingProcessor {

	LinkedList listeners = new LinkedList();

	public void putParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * Synchronized map so parameters can be put from any thread.
	 */
	private Map parameters = Collections.synchronizedMap(new HashMap());
	public void addListener(Action action) {
		listeners.add(action);
	}

	@Override
	public void dispatch(Payment payment, Map map) {
		super.dispatch(payment,map);
		worker = new ThreadedBillingWorker(this, payment, map);
		worker.start();
	}

	public void cancel() {
		this.cancelled = true;
	}

	volatile boolean cancelled = false;

	protected void registerReceiver() {
	}

	protected void unregisterReceiver() {
	}

	private void dispatch(Payment payment, ServiceInfo serviceInfo) {
	}
}
