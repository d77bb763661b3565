/*
 * Feeds DirectBillingTask by adding each body to the processor's queue and waking the waiting
 * task.
 */
package mobilepay.lib.model;

/**
 * Queues an incoming SMS body for the processor's billing task and wakes it.
 */
class SmsReceivedHandler implements SmsReceiver.Listener {
	private final DirectBillingProcessor processor;

	SmsReceivedHandler(DirectBillingProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void onSmsReceived(String body) {
		// notifyAll needs the lock held, and adding under the lock keeps the task from draining
		// the queue mid-add.
		synchronized (processor.lock) {
			processor.messages.add(body);
			processor.lock.notifyAll();
		}
	}
}
