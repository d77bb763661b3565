/*
 * Turns the element under the parser's cursor into an Action or a PaymentEvent. An action of type
 * credit_card becomes a CreditCardAction, and only action elements are consumed.
 */
package mobilepay.lib.model;

import android.content.Context;

import lombok.SneakyThrows;
import org.xmlpull.v1.XmlPullParser;

import payment.lib.CreditCardAction;
import payment.lib.PaymentEvent;
import payment.lib.PaymentListParser;

/**
 * Builds actions and events from the elements of a payment action response.
 */
public class ActionFactory {

	/**
	 * Makes the action of the current action element and consumes the element through its end tag.
	 */
	@SneakyThrows
	public static Action createAction(Context context, ServiceInfo service, XmlPullParser parser) {
		// An absent attribute comes back null, and "credit_card".equalsIgnoreCase(null) is false,
		// so an action without a type becomes a plain Action with a null type. A type of
		// CREDIT_CARD still gives a CreditCardAction, whose type is then the lowercase
		// credit_card.
		String name = parser.getAttributeValue(null, "name");
		String type = parser.getAttributeValue(null, "type");
		Action action = "credit_card".equalsIgnoreCase(type)
				? new CreditCardAction(name) : new Action(name, type);
		// Skipping to the end tag leaves the caller's next read at the following element. Checked
		// parser exceptions pass through undeclared because of @SneakyThrows.
		PaymentListParser.skipElement(parser);
		return action;
	}

	/**
	 * Makes the event of the current event element from its start tag only.
	 */
	public static PaymentEvent createEvent(XmlPullParser parser) {
		return new PaymentEvent(parser.getAttributeValue(null, "name"));
	}
}
