/*
 * Tests PaymentActionParser, which reads a payment status XML into the Payment and ServiceInfo it
 * was built with: final status, code, text, error text, actions, cancel action, credit card action
 * and events. parse() builds a new parser on each call around these fields, and JUnit recreates
 * the fields for every test.
 */
package payment.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mobilepay.lib.model.Action;
import mobilepay.lib.model.Payment;
import mobilepay.lib.model.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentActionParserTest {
    private final ServiceInfo service = new ServiceInfo("svc", null);
    private final Payment payment = new Payment.Builder("svc", "EE", 5).build();

    private PaymentActionParser parse(String xml) throws IOException {
        PaymentActionParser parser = new PaymentActionParser(RuntimeEnvironment.getApplication(), service, payment);
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    @Test
    public void readsTheFinalStatusAndTheActions() throws IOException {
        // Traced through the asserts below: status ok with final true gives CONFIRMED. The link
        // action "retry" becomes the only entry in the service's actions. The cancel-type "stop"
        // becomes the cancel action and is not listed among them. The credit_card "card" is kept
        // by the parser as a CreditCardAction. Event "done" is the one event and holds its two
        // link actions, which are not added to the service's actions.
        PaymentActionParser parser = parse("<payment final=\"true\" status=\"ok\" code=\"42\">"
                + "<text>Thanks</text><error text=\"none\"/>"
                + "<action name=\"retry\" type=\"link\"/><action name=\"stop\" type=\"cancel\"/>"
                + "<action name=\"card\" type=\"credit_card\"><url>x</url></action>"
                + "<events><event name=\"done\"><action name=\"a\" type=\"link\"/><action name=\"b\" type=\"link\"/>"
                + "</event></events></payment>");

        assertEquals(Payment.CONFIRMED, payment.getStatus());
        assertEquals("42", parser.getCode());
        assertEquals("Thanks", parser.getText());
        assertEquals("none", parser.getErrorText());
        assertEquals(1, service.getActions().size());
        assertEquals("retry", ((Action) service.getActions().get(0)).getName());
        assertEquals("stop", service.getCancelAction().getName());
        assertTrue(parser.getCreditCardAction() instanceof CreditCardAction);
        assertEquals("card", parser.getCreditCardAction().getName());
        assertEquals(1, service.getEvents().size());
        PaymentEvent event = (PaymentEvent) service.getEvents().get(0);
        assertEquals("done", event.getName());
        assertEquals(2, event.getActions().size());
    }

    @Test
    public void keepsTheStatusOfANonFinalAnswer() throws IOException {
        // The answer is not final, so its status ok is not applied and the BILLFAIL set here
        // remains.
        payment.setStatus("BILLFAIL");
        parse("<payment final=\"false\" status=\"ok\"/>");

        assertEquals(Payment.BILLFAIL, payment.getStatus());
    }

    @Test
    public void reportsBrokenXmlAsMalformed() throws IOException {
        try {
            // Truncated XML must surface as a ServiceException with code -5 rather than as a plain
            // IOException.
            parse("<payment final=\"true\"><action name=");
            fail("no ServiceException");
        } catch (ServiceException e) {
            assertEquals(-5, e.getCode());
        }
    }
}
