/*
 * Reads a payment-result XML response with a pull parser and writes what it finds into the
 * ServiceInfo and Payment given to the constructor, keeping the code, the texts and the credit
 * card action for the getters. parse sets up the parser, parseDocument finds the payment start
 * tag, and parsePayment then reads every later element, routing action, text, error and events
 * elements. parseEvents and parseEvent group actions under event elements. The getters hold values
 * only after parse has run.
 */
package payment.lib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;
import mobilepay.lib.model.Action;
import mobilepay.lib.model.ActionFactory;
import mobilepay.lib.model.Payment;
import mobilepay.lib.model.ServiceInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentActionParser {
    private ServiceInfo service;
    private Payment payment;
    private Context context;
    /**
     * Each of these stays null when the response lacks it, and a later occurrence overwrites an
     * earlier one.
     */
    private String code = null;
    private Action creditCardAction = null;
    private String text = null;
    private String errorText = null;

    public PaymentActionParser(Context context, ServiceInfo service, Payment payment) {
        this.context = context;
        this.service = service;
        this.payment = payment;
    }


    public String getCode() {
        return code;
    }
    public Action getCreditCardAction() {
        return creditCardAction;
    }
    public String getText() {
        return text;
    }
    public String getErrorText() {
        return errorText;
    }

    /**
     * A null encoding lets the parser detect it from the stream. An IOException passes through
     * unchanged, and anything else, such as an XmlPullParserException, is rethrown as
     * ServiceException(false, -5).
     */
    public void parse(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            parseDocument(parser);

        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw new ServiceException(false, -5, "reason: "+e.getMessage());
            }
        }
    }

    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("payment")) {
                parsePayment(parser);
            }
            eventType = parser.next();
        }
    }

    @SneakyThrows
    private void parsePayment(XmlPullParser parser) {
        String statusText = parser.getAttributeValue(null, "status");
        boolean isFinal = XmlAttributes.getBoolean(parser, "final", false);
        code = parser.getAttributeValue(null, "code");
        // The status attribute changes the payment only when final is true.
        if (isFinal) {
            payment.setStatus(toConfirmationStatus(statusText));
        }
        int eventType = parser.getEventType();
        // This loop stops only at END_DOCUMENT, so it matches elements at any depth and consumes
        // the rest of the document.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    Action action = parseAction(parser);
                    if (action != null) {
                        // A CreditCardAction is kept for the getter. An action of type "cancel",
                        // in any case, replaces the service's cancel action, and any other action
                        // is appended to the service.
                        if (action instanceof CreditCardAction) {
                            Log.logger.info("Added credit card action");
                            creditCardAction = action;
                        }
                        else if ("cancel".equalsIgnoreCase(action.getType())) {
                            Log.logger.info("Added cancel action");
                            service.setCancelAction(action);
                        } else {
                            Log.logger.info("Adding to service");
                            service.addAction(action);
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("text")) {
                    text = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("error")) {
                    errorText = parser.getAttributeValue(null, "text");
                } else if (parser.getName().equalsIgnoreCase("events")) {
                    parseEvents(parser);
                }
            }
            eventType = parser.next();
        }
    }

    private Action parseAction(XmlPullParser parser) {
        Action action = ActionFactory.createAction(context, service, parser);
        Log.logger.info("Action: " + action.getType());
        return action;
    }

    private void parseEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        // Ends at the first END_TAG returned by next(). parseEvent returns on an END_TAG, which
        // next() steps past, so this is normally the events end tag.
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                if(parser.getName().equalsIgnoreCase("event")) {
                    parseEvent(parser);
                }
            }
            eventType = parser.next();
        }
    }

    @SneakyThrows
    private void parseEvent(XmlPullParser parser) {
        int eventType = parser.getEventType();
        PaymentEvent event = ActionFactory.createEvent(parser);
        // Ends at the first END_TAG reached, so the event's own end tag ends it only if the
        // factory consumes each action through its end tag. The event is added even if the
        // document ends first.
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                if(parser.getName().equalsIgnoreCase("action")) {
                    Action action = parseAction(parser);
                    if (action != null)
                        event.addAction(action);
                }
            }
            eventType = parser.next();
        }
        service.addEvent(event);
    }

    /**
     * Example: "OK" gives "CONFIRMED", "Failed" gives "BILLFAIL", and null or any other value,
     * e.g. "pending", gives "NOTCONFIRMED".
     */
    public static String toConfirmationStatus(String status) {
        String confirmationStatus;
        if (status == null) {
            confirmationStatus = "NOTCONFIRMED";
        }else if (status.equalsIgnoreCase("ok")) {
            confirmationStatus = "CONFIRMED";
        } else if (status.equalsIgnoreCase("failed")) {
            confirmationStatus = "BILLFAIL";
        } else {
            confirmationStatus = "NOTCONFIRMED";
        }
        return confirmationStatus;
    }
}
