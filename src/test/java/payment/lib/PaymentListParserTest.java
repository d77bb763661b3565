/*
 * Tests PaymentListParser.parsePaymentList, which is built with service id, country, product name
 * "gold" and reference "ref". It picks from a payments list response the confirmed payment for
 * that product.
 */
package payment.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import mobilepay.lib.model.Payment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentListParserTest {

    private static Payment parse(String payments) {
        // Wraps the given payment elements in a response with status OK.
        String xml = "<payments_list_response><status>OK</status><payments>" + payments
                + "</payments></payments_list_response>";
        return new PaymentListParser("svc", "EE", "gold", "ref")
                .parsePaymentList(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void findsTheConfirmedPaymentOfTheProduct() {
        // Silver is confirmed but is another product, so it is skipped. Gold's payment_code
        // "123a9" reads as 123, its leading digits. The reference is not in the XML and comes from
        // the constructor.
        Payment payment = parse("<payment product_name=\"silver\" status=\"CONFIRMED\" payment_code=\"7\"><note/></payment>"
                + "<payment product_name=\"gold\" status=\"CONFIRMED\" payment_code=\"123a9\"/>");

        assertEquals(123, payment.getPaymentCode());
        assertEquals(Payment.CONFIRMED, payment.getStatus());
        assertEquals("gold", payment.getProductName());
        assertEquals("ref", payment.getReference());
    }

    @Test
    public void givesNullWithoutAMatchAndFailsWithoutPaymentCode() {
        // A matching product that is only BILLFAIL gives null. A confirmed match with no
        // payment_code must throw a ServiceException with code -5. Any other exception fails the
        // test on the cast.
        assertNull(parse("<payment product_name=\"gold\" status=\"BILLFAIL\" payment_code=\"1\"/>"));
        try {
            parse("<payment product_name=\"gold\" status=\"CONFIRMED\"/>");
            fail("no ServiceException");
        } catch (Exception e) {
            assertEquals(-5, ((ServiceException) e).getCode());
        }
    }
}
