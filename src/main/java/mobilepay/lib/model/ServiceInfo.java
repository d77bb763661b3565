/*
 * Collects one service's description as it is parsed: identity fixed at construction, country and
 * operator values, prices, actions and events. finishCountry wipes the country part so the next
 * country starts clean, and validate checks the fields that billing needs.
 */
package mobilepay.lib.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import payment.lib.PaymentEvent;
import payment.lib.ServiceException;

/**
 * A service description: the prices of one country and network, with its texts, support and
 * operator values.
 */
@Getter
@Setter
public class ServiceInfo {
	/**
	 * Final, so Lombok generates no setter for it.
	 */
	private final String serviceId;
	private final String serviceName;
	private String billingCountry;
	private boolean pendingTextEnabled;

	// Country related
	private boolean virtualCreditSales;
	private String vat;
	/**
	 * In seconds; DirectBillingTask multiplies it by 1000 to set its deadline.
	 */
	private long timeout;
	private String footerText;
	private String supportEmail;
	private String supportPhone;
	private String supportWebsite;
	private String localInfoText;
	private String englishInfoText;
	private String localLegalText;
	private String englishLegalText;
	private String localPendingText;
	private String englishPendingText;

	// Operator related
	private String confirmationText;
	private String confirmationHtml;
	private int operatorCode;
	private String altPaymentMethod;
	private boolean reverseButtons;

	/**
	 * Raw lists of PriceInfo, Action and PaymentEvent. The getters return these same lists, so
	 * callers see, and can change, the live contents.
	 */
	private final List prices = new ArrayList();
	private final List actions = new ArrayList();
	private final List events = new ArrayList();
	private Action cancelAction;

	public ServiceInfo(String serviceId, String serviceName) {
		this.serviceId = serviceId;
		this.serviceName = serviceName;
	}

	public void addPrice(PriceInfo price) {
		prices.add(price);
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public void addEvent(PaymentEvent event) {
		events.add(event);
	}

	/**
	 * Drops what a country that did not match left behind: its prices, and its country and
	 * operator values.
	 */
	public void finishCountry() {
		// Kept are the id, name, billing country, pending flag, actions, events and cancel action;
		// only the prices and the country and operator values go.
		prices.clear();
		virtualCreditSales = false;
		vat = null;
		timeout = 0;
		footerText = null;
		supportEmail = null;
		supportPhone = null;
		supportWebsite = null;
		localInfoText = null;
		englishInfoText = null;
		localLegalText = null;
		englishLegalText = null;
		localPendingText = null;
		englishPendingText = null;
		confirmationText = null;
		confirmationHtml = null;
		operatorCode = 0;
		altPaymentMethod = null;
		reverseButtons = false;
	}

	/**
	 * @throws ServiceException -5 when a price lacks its shortcode or keyword
	 */
	public void validate() throws ServiceException {
		// Stops at the first bad price, and an empty list passes. A price with shortcode 1311 but
		// no keyword throws code -5 with its amount in the message, or null if no amount was set.
		for (Object o : prices) {
			PriceInfo price = (PriceInfo) o;
			if (price.getShortcode() == null || price.getKeyword() == null) {
				throw new ServiceException(true, -5, "Price " + price.getAmount() + " lacks its shortcode or keyword");
			}
		}
	}
}
