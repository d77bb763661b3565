package mobilepay.lib.model;

import payment.lib.StatusRequest;

class ServerPurchaseListener implements StatusRequest.Listener {
	final PurchaseSession session;

	ServerPurchaseListener(PurchaseSession session) {
		this.session = session;
	}

	@Override
	public void onResult(Payment p) {
		synchronized (p) {
			// A NOTCONFIRMED status is ignored; any other status notifies the tracker's update listener.
			if (p.getStatus() != Payment.NOTCONFIRMED) {
				// Logged only when the tracker reports the info was not held locally.
				if (!PurchaseTracker.isInfoLocal(session.tracker))
					mp.Analytics.logEvent("purchase info from server");
				session.tracker.updateListener.onUpdate();
			}
		}
	}
}
