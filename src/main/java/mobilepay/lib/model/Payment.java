/*
 * A payment whose identity is fixed by its Builder, plus a status that billing threads change. The
 * status starts at NOTCONFIRMED and moves only through setStatus.
 */
package mobilepay.lib.model;

import lombok.Getter;

/**
 * A payment of a product, and its status.
 */
@Getter
public class Payment {
	/**
	 * The int codes that getStatus returns and that the billing loops compare against.
	 */
	public static final int NOTCONFIRMED = 1;
	public static final int CONFIRMED = 2;
	public static final int BILLFAIL = 3;

	private final String serviceId;
	private final String countryCode;
	/**
	 * Goes into the status path: a payment code of 5 asks for status/5.
	 */
	private final long paymentCode;
	private String productName;
	private int quantity;
	private String reference;
	/**
	 * Volatile because one billing thread writes it while other threads poll it, as the test's
	 * wait for CONFIRMED does.
	 */
	private volatile int status = NOTCONFIRMED;

	private Payment(Builder builder) {
		serviceId = builder.serviceId;
		countryCode = builder.countryCode;
		paymentCode = builder.paymentCode;
		productName = builder.productName;
		quantity = builder.quantity;
		reference = builder.reference;
	}

	/**
	 * Sets the status from its text: CONFIRMED, BILLFAIL, else NOTCONFIRMED.
	 */
	public void setStatus(String statusText) {
		if ("CONFIRMED".equals(statusText)) {
			status = CONFIRMED;
		} else if ("BILLFAIL".equals(statusText)) {
			status = BILLFAIL;
		} else {
			// Any other text, null included, resets the status, even from CONFIRMED.
			status = NOTCONFIRMED;
		}
	}

	/**
	 * Only the three identity values are required; the product name and reference stay null and
	 * the quantity 0 unless set.
	 */
	public static class Builder {
		private final String serviceId;
		private final String countryCode;
		private final long paymentCode;
		private String productName;
		private int quantity;
		private String reference;

		public Builder(String serviceId, String countryCode, long paymentCode) {
			this.serviceId = serviceId;
			this.countryCode = countryCode;
			this.paymentCode = paymentCode;
		}

		public Builder setProductName(String productName, int quantity) {
			this.productName = productName;
			this.quantity = quantity;
			return this;
		}

		public Builder setReference(String reference) {
			this.reference = reference;
			return this;
		}

		public Payment build() {
			return new Payment(this);
		}
	}
}
