/*
 * Holds the listener to call on updates and whether the purchase info is local; both are fixed at
 * construction.
 */
package mobilepay.lib.model;

/**
 * Tells its update listener when a purchase's status changes.
 */
public class PurchaseTracker {

	public interface UpdateListener {
		void onUpdate();
	}

	/**
	 * Package-private so that same-package code can call it directly.
	 */
	final UpdateListener updateListener;
	private final boolean infoLocal;

	public PurchaseTracker(UpdateListener updateListener, boolean infoLocal) {
		this.updateListener = updateListener;
		this.infoLocal = infoLocal;
	}

	/**
	 * @return whether the tracker's purchase info is held locally
	 */
	static boolean isInfoLocal(PurchaseTracker tracker) {
		return tracker.infoLocal;
	}
}
