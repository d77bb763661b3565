/*
 * One price of a service, set field by field through setters. DirectBillingTask bills with its
 * shortcode and keyword and reads the reply with the two patterns.
 */
package mobilepay.lib.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * One price of a service, with the SMS that pays it and the patterns of the operator's reply.
 */
@Getter
@Setter
public class PriceInfo {
	private BigDecimal amount;
	private String currency;
	private String code;
	private String display;
	private String sku;
	private boolean vatIncluded;
	private String keyword;
	private String shortcode;
	/**
	 * A regular expression searched for in each reply body; if it is null, no reply confirms.
	 */
	private String confirmationPattern;
	private String failedPattern;
	private String optInShortcode;
	private String optInKeyword;
	private String mtPattern;
	private String moPattern;
	private boolean optional;
	private String creditName;
	private String creditAmount;
	private String creditDisplay;
	private String creditDescription;
	private boolean multiplier;

	/**
	 * @throws NumberFormatException or NullPointerException when the amount is malformed or missing
	 */
	public void setAmount(String amount) {
		// Lombok generates no setter when a method of the same name and parameter count exists, so
		// the amount can only be set from text. "0.99" keeps scale 2 and prints as 0.99, and "1e2"
		// is read as 100.
		this.amount = new BigDecimal(amount);
	}
}
