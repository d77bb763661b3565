/*
 * Scans a payment-list XML response for a confirmed payment of one product and builds a Payment
 * for it from the service id, country code, product name and reference given to the constructor.
 * parsePaymentList drives parseDocument, which expects a payments_list_response root element.
 * parseStatus and parsePayment then handle its status and payments children, and any other element
 * is logged and skipped with skipElement, which ServiceInfoParser also uses. The match is kept in
 * result, so the last matching payment wins and null is returned when none matches.
 */
package payment.lib;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;
import mobilepay.lib.model.Payment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentListParser {
    private String serviceId;
    private String countryCode;
    private String productName;
    private String reference;
    private Payment result;

    public PaymentListParser(String serviceId, String countryCode, String productName, String reference) {
        this.serviceId = serviceId;
        this.countryCode = countryCode;
        this.productName = productName;
        this.reference = reference;
    }
    /**
     * A ServiceException passes through unchanged. An IOException is logged and rethrown, which
     * SneakyThrows allows without a throws clause. Anything else, such as a payment_code that is
     * not a number, becomes ServiceException(false, -5).
     */
    @SneakyThrows
    public Payment parsePaymentList(InputStream inputStream) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            parseDocument(parser);
            return result;

        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            Log.logger.error("Exception while parsing PaymentListResponseXML", e);
            if (e instanceof IOException) {
                Log.logger.error("IO exception:", e);
                throw (IOException)e;
            } else {
                throw new ServiceException(false, -5, "reason: "+e.getMessage());
            }
        }
    }

    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                // Any other top-level element is logged and skipped whole rather than failing the
                // parse.
                if(parser.getName().equalsIgnoreCase("payments_list_response")) {
                    parsePaymentListResponse(parser);
                } else {
                    reportUnexpectedTag(parser, "readDocument");
                }
            }
            eventType = parser.next();
        }
    }

    private void parsePaymentListResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts with next() to step off the root start tag. Each handler leaves the parser on its
        // child's end tag, so the loop's END_TAG test only fires at the root's own end.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                if(parser.getName().equalsIgnoreCase("status")) {
                    parseStatus(parser);
                } else if(parser.getName().equalsIgnoreCase("payments")) {
                    parsePayments(parser);
                } else {
                    reportUnexpectedTag(parser, "readPaymentListResponse");
                }
            }
            eventType = parser.next();
        }
    }

    private void parseStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        String statusText = parser.nextText();
        // The comparison is case-sensitive, and a status other than OK is only logged, not treated
        // as an error.
        if (!statusText.equals("OK")) {
            Log.logger.info("Unexpected payment list response status: "+statusText);
        }
    }

    private void parsePayments(XmlPullParser parser) {
        parsePayment(parser);
    }

    @SneakyThrows
    private void parsePayment(XmlPullParser parser) {
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                if(parser.getName().equalsIgnoreCase("payment")) {
                    String candidateProductName = parser.getAttributeValue(null, "product_name");
                    String statusText = parser.getAttributeValue(null, "status");
                    // productName must be non-null. Both checks are case-sensitive, so status
                    // "confirmed" in lower case does not match.
                    if (productName.equals(candidateProductName) && "CONFIRMED".equals(statusText)) {
                        // Keeps only the text before the first "a": "12345a7" gives 12345, and a
                        // code without "a" is parsed whole.
                        long paymentCode = Long.valueOf(parser.getAttributeValue(null, "payment_code").split("a")[0]);
                        Payment.Builder builder = new Payment.Builder(serviceId, countryCode, paymentCode);
                        builder.setProductName(productName, 1);
                        builder.setReference(reference);
                        result = builder.build();
                        result.setStatus(statusText);
                    }
                    // Consumes the payment element through its end tag, so that end tag is not
                    // returned by next() and does not stop this loop.
                    skipElement(parser);
                } else {
                    reportUnexpectedTag(parser, "readPayment");
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Consumes the current element, with any child elements, through its own end tag.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A start tag and its matching end tag report the same depth. From a start tag at depth 3,
        // a child's end tag at depth 4 is passed over and the loop stops on the end tag at depth
        // 3.
        int depth = parser.getDepth();
        int eventType = parser.next();
        while(!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) && eventType != XmlPullParser.END_DOCUMENT) {
            // skipping unknown tags
            eventType = parser.next();
        }
    }

    /**
     * Logs the tag name and its position, then skips the whole element so parsing carries on with
     * its next sibling.
     */
    private static void reportUnexpectedTag(XmlPullParser parser, String location) throws IOException, XmlPullParserException {
        Log.warn("Unexpected tag " + parser.getName() + " at " + location);
        Log.warn(parser.getPositionDescription());
        skipElement(parser);
    }
}
