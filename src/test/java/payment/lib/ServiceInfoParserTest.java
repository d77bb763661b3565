/*
 * Tests ServiceInfoParser, given service id "svc" and SIM operator 24801. It should keep only the
 * country whose MCC is 248 and, within it, only prices and operators whose MNC matches. The static
 * builders description, country and OPERATOR_PRICE also make the XML served in
 * ConnectivityFetcherTest. error() runs a parse that must throw and returns the ServiceException,
 * so each error case is checked by its code.
 */
package payment.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import mobilepay.lib.model.PriceInfo;
import mobilepay.lib.model.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoParserTest {
    /**
     * One 1.50 EUR price with one operator for MNC 1. Its credits, confirmation text, alt payment
     * method and reverse buttons end up on the PriceInfo and ServiceInfo only when the SIM network
     * is MNC 1.
     */
    public static final String OPERATOR_PRICE = "<price amount=\"1.50\" currency=\"EUR\">"
            + "<message_profile keyword=\"PAY\" shortcode=\"1311\">"
            + "<confirmation_profile confirmation_pattern=\"paid\" failed_pattern=\"refused\"/>"
            + "<opt_in_profile shortcode=\"1312\" keyword=\"YES\"/>"
            + "<operators><operator alt_payment_method=\"web\"><mnc_codes><mnc code=\"1\"/></mnc_codes>"
            + "<credits name=\"gold\" amount=\"10\"/>"
            + "<confirmation_text reverse_buttons=\"true\">Pay?</confirmation_text></operator></operators>"
            + "</message_profile></price>";

    /**
     * A version 8.0 response with status OK for service svc. reportsEachErrorByItsCode shows that
     * another version or service id is rejected.
     */
    public static String description(String countries) {
        return "<services_api_response version=\"8.0\"><status code=\"0\" status=\"OK\"/>"
                + "<service id=\"svc\"><countries>" + countries + "</countries></service></services_api_response>";
    }

    /**
     * attributes is inserted as given, so an empty string yields a country element with no
     * attributes.
     */
    public static String country(String attributes, int mcc, String body) {
        return "<country " + attributes + "><mcc_codes><mcc code=\"" + mcc + "\"/></mcc_codes>" + body + "</country>";
    }

    private static ServiceInfo parse(String xml) {
        return new ServiceInfoParser(RuntimeEnvironment.getApplication(), "svc", null,
                new DeviceUtils.SimInfo("24801"))
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A parse that returns normally fails the test. Any exception other than ServiceException
     * fails with its toString as the message. The return after fail is never reached.
     */
    private static ServiceException error(String xml) {
        try {
            parse(xml);
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof ServiceException);
            return (ServiceException) e;
        }
        fail("no ServiceException");
        return null;
    }

    @Test
    public void parsesOnlyTheCountryAndNetworkOfTheSim() {
        // MCC 244 is not the SIM's country, so all of it is dropped: the SEK price, vat 10,
        // timeout 5 and the support contact. That is why support email and phone are null below.
        String other = country("vat=\"10\" timeout=\"5\"", 244,
                "<prices><price amount=\"9.99\" currency=\"SEK\">"
                + "<message_profile all_operators=\"true\" keyword=\"K\" shortcode=\"9\"/></price></prices>"
                + "<support email=\"a@b\" phone=\"1\"><note/></support>");
        // The country that is kept: vat is returned as the string "20" and timeout as the int 45.
        String ours = country("vat=\"20\" timeout=\"45\"", 248, "<prices>" + OPERATOR_PRICE + "</prices>"
                + "<info_text><local>kohalik</local><english>info</english></info_text>");

        ServiceInfo service = parse(description(other + ours));

        assertEquals(1, service.getPrices().size());
        PriceInfo price = (PriceInfo) service.getPrices().get(0);
        assertEquals(new BigDecimal("1.50"), price.getAmount());
        assertEquals("EUR", price.getCurrency());
        assertEquals("PAY", price.getKeyword());
        assertEquals("1311", price.getShortcode());
        assertEquals("paid", price.getConfirmationPattern());
        assertEquals("refused", price.getFailedPattern());
        assertEquals("gold", price.getCreditName());
        assertEquals("10", price.getCreditAmount());
        assertTrue(price.isMultiplier());
        assertEquals("1312", price.getOptInShortcode());
        assertEquals("YES", price.getOptInKeyword());
        assertEquals("20", service.getVat());
        assertEquals(45, service.getTimeout());
        assertEquals("kohalik", service.getLocalInfoText());
        assertEquals("info", service.getEnglishInfoText());
        assertNull(service.getSupportEmail());
        assertNull(service.getSupportPhone());
        assertEquals("Pay?", service.getConfirmationText());
        assertEquals("web", service.getAltPaymentMethod());
        assertTrue(service.isReverseButtons());
    }

    @Test
    public void keepsOnlyThePriceAndOperatorOfTheSimNetwork() {
        // A second operator on MNC 2 inside the kept price, plus a 3.00 price whose only operator
        // is MNC 2. Both are dropped, leaving one price with the gold credit, "Pay?" and "web"
        // from the MNC 1 operator.
        String otherOperator = "<operator alt_payment_method=\"sms\"><mnc_codes><mnc code=\"2\"/></mnc_codes>"
                + "<credits name=\"silver\" amount=\"5\"/><confirmation_text>Other?</confirmation_text></operator>";
        String otherPrice = OPERATOR_PRICE.replace("1.50", "3.00").replace("mnc code=\"1\"", "mnc code=\"2\"");

        ServiceInfo service = parse(description(country("", 248, "<prices>"
                + OPERATOR_PRICE.replace("</operators>", otherOperator + "</operators>") + otherPrice + "</prices>")));

        assertEquals(1, service.getPrices().size());
        assertEquals("gold", ((PriceInfo) service.getPrices().get(0)).getCreditName());
        assertEquals("Pay?", service.getConfirmationText());
        assertEquals("web", service.getAltPaymentMethod());
    }

    @Test
    public void reportsEachErrorByItsCode() {
        // Each case traced to its code. Version 6.0 gives -6 and another service id gives -3. A
        // status code of 12 is passed through as 12. A disabled country gives -9 with its
        // disabled_reason as the message. Only MCC 244 gives 5 and only MNC 2 gives 7. A price
        // without an amount gives -5, and so does a non-numeric MCC.
        assertEquals(-6, error("<services_api_response version=\"6.0\"/>").getCode());
        assertEquals(-3, error("<services_api_response version=\"8.0\"><service id=\"other\"/>"
                + "</services_api_response>").getCode());
        assertEquals(12, error("<services_api_response version=\"8.0\"><status code=\"12\" status=\"bad\"/>"
                + "</services_api_response>").getCode());
        ServiceException disabled = error(description(country("disabled=\"true\"", 248,
                "<disabled_reason>closed</disabled_reason>")));
        assertEquals(-9, disabled.getCode());
        assertEquals("closed", disabled.getMessage());
        assertEquals(5, error(description(country("", 244, "<prices>" + OPERATOR_PRICE + "</prices>"))).getCode());
        assertEquals(7, error(description(country("", 248,
                "<prices>" + OPERATOR_PRICE.replace("mnc code=\"1\"", "mnc code=\"2\"") + "</prices>"))).getCode());
        assertEquals(-5, error(description(country("", 248,
                "<prices>" + OPERATOR_PRICE.replace("amount=\"1.50\"", "") + "</prices>"))).getCode());
        assertEquals(-5, error(description(country("", 248, "").replace("code=\"248\"", "code=\"x\""))).getCode());
    }
}
