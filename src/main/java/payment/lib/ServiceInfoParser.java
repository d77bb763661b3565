/*
 * Builds a ServiceInfo from a service-configuration XML document, keeping the country whose mcc
 * code and the network whose mnc code match the SIM described by simInfo. parse drives a descent
 * of pull-parser loops: document, response, service, countries, country, then the price, message
 * profile, operator and mnc levels. All of these share the parser field and the match flags
 * countryFound, networkFound and allOperators. Once an mcc match sets countryFound, every
 * enclosing loop breaks and reading stops. parse then turns a disabled country, a missing country
 * or a missing network into a ServiceException, and otherwise validates and returns the service.
 */
package payment.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import lombok.SneakyThrows;
import payment.lib.DeviceUtils.SimInfo;
import mobilepay.lib.model.PriceInfo;
import mobilepay.lib.model.ServiceInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceInfoParser {
    /**
     * Compared case-insensitively with the version attribute of services_api_response. Any other
     * value, or none, stops parsing with code -6.
     */
    private static final String[] supportedVersions = {"7.0", "8.0"};

    /**
     * Set by parse and read by every method of the descent, each of which expects it positioned on
     * its element's start tag.
     */
    private XmlPullParser parser;

    private Context context;

    // Country related
    private boolean disabled;
    /**
     * Describe the country being read. parseCountries clears them after each country that did not
     * match, so only the matched country's values reach the check in parse.
     */
    private String disabledReason;
    /**
     * Set by an mcc match in parseMccCodes. Once it is true, parseCountries, parseService,
     * parseServiceResponse and parseDocument all stop reading.
     */
    private boolean countryFound = false;

    // Network related
    private boolean networkFound = false;
    /**
     * Taken from the all_operators attribute of the current message profile, and used by
     * parseOperator as the starting match value for each operator.
     */
    private boolean allOperators = false;
    /**
     * Supplies the mcc and mnc values that countries and operators are matched against, and the
     * texts used in the not-found errors.
     */
    private SimInfo simInfo;

    private ServiceInfo service;
    public ServiceInfoParser(Context context, String serviceId, String serviceName, SimInfo simInfo) {
        service = new ServiceInfo(serviceId, serviceName);
        this.context = context;
        this.simInfo = simInfo;
    }
    @SneakyThrows
    public ServiceInfo parse(InputStream inputStream) {
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);

            parseDocument();

            // Checked first, so a disabled matched country is reported with -9 and its
            // disabled_reason text before the country and network checks.
            if (disabled) {
                throw new ServiceException(true, -9, disabledReason, false);
            }
            if (!countryFound) {
                throw new ServiceException(true, 5, "No country with mcc="+simInfo.getMccText()+" found");
            }
            if (!networkFound) {
                throw new ServiceException(true, 7, "No network with mnc="+simInfo.getMncText()+" found");
            }

            service.validate();
            return service;

        } catch (IOException e) {
            if (!disabled) {
                Log.logger.error("Offline XML getServiceInfoFromBigXml fail", e);
            }
            throw e;
        } catch (XmlPullParserException e) {
            Log.logger.error("Offline XML getServiceInfoFromBigXml fail", e);
            throw new ServiceException(true, -5, "xppe: "+e.getMessage());
        } catch (Exception e) {
            Log.exception(e);
        }
        return null;
    }

    private void parseDocument()
            throws IOException, XmlPullParserException {

        disabled = false;
        disabledReason = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("services_api_response")) {
                    parseServiceResponse();
                    // Once the country has been found, parsing can end
                    if (countryFound) {
                        break;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    private void parseServiceResponse()
            throws IOException, XmlPullParserException {
        // A missing version gives null, which matches no supported entry.
        String version = parser.getAttributeValue(null, "version");
        boolean supportedVersion = false;
        for (String supported : supportedVersions) {
            if (supported.equalsIgnoreCase(version)) {
                supportedVersion = true;
                break;
            }
        }
        if (!supportedVersion) {
            throw new ServiceException(true, -6, "big XML has version=" + version + ", supported="+ Arrays.toString(supportedVersions));
        }
        // The loop begins on the response start tag itself, whose name matches neither branch, and
        // ends at the first END_TAG returned by next().
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    parseStatus();
                } else if (parser.getName().equalsIgnoreCase("service")) {
                    parseService();
                    if (countryFound) {
                        break;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    private void parseStatus() throws IOException, XmlPullParserException {
        // A missing or non-numeric code gives ServiceException -5. A non-zero code is thrown as
        // the exception's code with the status attribute as its message, e.g. code="4" stops
        // parsing with code 4.
        String status = parser.getAttributeValue(null, "status");
        String code = parser.getAttributeValue(null, "code");
        int codeNum;
        try {
            codeNum = Integer.parseInt(code);
        } catch (Exception e) {
            throw new ServiceException(true, -5, "couldn't getServiceInfoFromBigXml XML");
        }
        if (codeNum != 0) {
            throw new ServiceException(true, codeNum, status);
        }

        // Advances to the next END_TAG, which for a status element without children is its own end
        // tag.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parseService() {
        String serviceId = parser.getAttributeValue(null, "id");

        // Set before the id check. A missing attribute leaves pending text enabled.
        service.setPendingTextEnabled(!XmlAttributes.getBoolean(parser, "pending_text_disabled", false));

        // A missing id attribute gives null, which fails the equals check and throws -3.
        if (!service.getServiceId().equals(serviceId)){
            throw new ServiceException(true, -3, "Service ID does not match the one received from server. discarding.");
        }

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("countries")) {
                    parseCountries();
                    if (countryFound)
                        break;
                }
            }

            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parseCountries() {
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("country")) {
                    parseCountry();
                    if (countryFound)
                        return;

                    // Settings and matching prices of a country go into service while it is read,
                    // because its mcc match is only known once mcc_codes is reached. finishCountry
                    // is called after each country that did not match, before the next one is
                    // read.
                    service.finishCountry();
                    disabled = false;
                    disabledReason = null;
                }
            }

            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parseCountry() {
        int eventType;
        // parseBoolean yields true only for "true" in any case, so a missing attribute means
        // false. disabled, by contrast, needs exactly "true" in lower case.
        service.setVirtualCreditSales(Boolean.parseBoolean(parser
                .getAttributeValue(null, "virtual_credit_sales")));
        service.setVat(parser.getAttributeValue(null, "vat"));
        // timeout defaults to 60 when the attribute is absent.
        service.setTimeout(XmlAttributes.getLong(parser, "timeout", 60L));
        disabled = TextUtils.equals(parser.getAttributeValue(null, "disabled"), "true");
        // networkFound and the footer text are reset for each country, so a previous country's
        // values do not carry into this one.
        networkFound = false;
        eventType = parser.getEventType();
        service.setFooterText(null);
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("prices")) {
                    parsePrices();
                } else if (parser.getName().equalsIgnoreCase("mcc_codes")) {
                    parseMccCodes();
                } else if (parser.getName().equalsIgnoreCase("info_text")) {
                    parseInfoText();
                } else if (parser.getName().equalsIgnoreCase("legal_text")) {
                    parseLegalText();
                } else if (parser.getName().equalsIgnoreCase("pending_text")) {
                    parsePendingText();
                } else if (parser.getName().equalsIgnoreCase("footer_text")) {
                    // nextText leaves the parser on the footer_text end tag, which the following
                    // next() steps past, so that tag does not end this loop.
                    service.setFooterText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("support")) {
                    service.setSupportEmail(parser.getAttributeValue(null, "email"));

                    service.setSupportPhone(parser.getAttributeValue(null, "phone"));

                    service.setSupportWebsite(parser.getAttributeValue(null, "website"));

                    // support carries only attributes. Skipping it keeps its end tag from being
                    // returned by next() and ending the country loop.
                    skipElement();
                } else if (parser.getName().equalsIgnoreCase("disabled_reason")) {
                    disabledReason = parser.nextText();
                }
            }

            eventType = parser.next();
        }
    }
    private void parseMccCodes() throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mcc")) {
                    // Several mcc entries may be listed, and any single match sets countryFound. A
                    // missing or non-numeric code throws inside the try and is reported as
                    // ServiceException -5.
                    int mcc = 0;
                    try {
                        mcc = Integer
                                .valueOf(parser.getAttributeValue(null, "code"));
                        if (mcc == simInfo.getMcc()) {
                            countryFound = true;
                        }
                    } catch (Exception e) {
                        throw new ServiceException(true, -5, "malformed mcc code");
                    }
                    skipElement();
                }
            }

            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parseInfoText() {
        // Starts with next() to step off the info_text start tag. The local and english texts are
        // read with nextText, so the first END_TAG returned by next() is the one of info_text
        // itself.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalInfoText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishInfoText(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parseLegalText() {
        // Follows the same pattern as parseInfoText, for the legal texts.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalLegalText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishLegalText(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parsePendingText() {
        // Follows the same pattern as parseInfoText, for the pending texts.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalPendingText(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishPendingText(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }
    private void parsePrices() throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("price")) {
                    parsePrice();
                }
            }

            eventType = parser.next();
        }
    }
    @SneakyThrows
    private void parsePrice() {
        PriceInfo priceInfo = new PriceInfo();
        try {
            // Any exception from reading or setting these attributes becomes ServiceException -5.
            priceInfo.setAmount(parser.getAttributeValue(null, "amount"));
            priceInfo.setCurrency(parser.getAttributeValue(null, "currency"));
            priceInfo.setCode(parser.getAttributeValue(null, "code"));
            priceInfo.setDisplay(parser.getAttributeValue(null, "display"));
            priceInfo.setSku(parser.getAttributeValue(null, "sku"));
            priceInfo.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));

        } catch (Exception e) {
            throw new ServiceException(true, -5, "Malformed price tag in XML");
        }

        // Example: if the first price matched and the second does not, the second starts at false
        // and is not added, and the OR at the end restores true for the country.
        boolean earlierPriceFound = networkFound;
        networkFound = false;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("message_profile")) {
                    parseMessageProfile(priceInfo);
                }
            }

            eventType = parser.next();
        }

        // Only a price whose own message profiles match is added; networkFound then tells the
        // country whether any of its prices matched.
        if (networkFound) {
            service.addPrice(priceInfo);
        }
        networkFound |= earlierPriceFound;
    }

    /* Payment Profile parsing starts */
    @SneakyThrows
    private void parseMessageProfile(PriceInfo priceInfo) {
        try {
            // Reassigned for each profile, so a missing attribute means false. When it is true,
            // every operator in this profile starts out as matching.
            allOperators = Boolean.parseBoolean(parser
                    .getAttributeValue(null, "all_operators"));
            if (allOperators) {
                networkFound = true;
            }
        } catch (Exception e) {
        }
        String keyword = parser.getAttributeValue(null, "keyword");
        String shortcode = parser.getAttributeValue(null, "shortcode");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("operators")) {
                    parseOperators(priceInfo);
                } else if (parser.getName().equalsIgnoreCase(
                        "confirmation_profile")) {
                    // Written to priceInfo whether or not the network matched.
                    priceInfo.setFailedPattern(parser.getAttributeValue(null, "failed_pattern"));
                    priceInfo.setConfirmationPattern(parser.getAttributeValue(null, "confirmation_pattern"));
                    skipElement();
                } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    parseOptInProfile(priceInfo);
                }
            }
            eventType = parser.next();
        }
        // keyword and shortcode are kept only when this price has matched by the end of the
        // profile.
        if (networkFound) {
            priceInfo.setKeyword(keyword);
            priceInfo.setShortcode(shortcode);
        }
    }
    private void parseOperators(PriceInfo priceInfo) throws IOException,
            XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("operator")) {
                    parseOperator(priceInfo);
                }
            }
            eventType = parser.next();
        }
    }
    /**
     * Values are collected while reading and written out only if this operator's mnc codes match
     * or its message profile has all_operators, in which case the last operator wins. multiplier
     * defaults to true.
     */
    @SneakyThrows
    private void parseOperator(PriceInfo priceInfo) {
        String confirmationText = null;
        boolean reverseButtons = false;
        String confirmationHtml = null;
        String creditName = null;
        String creditAmount = null;
        String creditDisplay = null;
        boolean multiplier = true;
        String creditDescription = null;
        String paymentMethod = parser.getAttributeValue(null, "alt_payment_method");
        // The previous result is saved so that a later operator that does not match cannot clear
        // an earlier match, through the OR at the end.
        boolean earlierOperatorFound = networkFound;
        networkFound = allOperators;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mnc_codes")) {
                    parseMncCodes();
                } else if (parser.getName().equalsIgnoreCase("credits")) {
                    creditName = parser.getAttributeValue(null, "name");
                    creditAmount = parser.getAttributeValue(null, "amount");
                    creditDisplay = parser.getAttributeValue(null, "display");
                    creditDescription = parser.getAttributeValue(null, "description");
                    // multiplier keeps its default of true when the attribute is missing.
                    multiplier = XmlAttributes.getBoolean(parser, "multiplier", true);
                    skipElement();
                } else if (parser.getName().equalsIgnoreCase(
                        "confirmation_text")) {
                    // reverse_buttons comes from whichever of confirmation_text or
                    // confirmation_html appears last.
                    reverseButtons = XmlAttributes.getBoolean(parser, "reverse_buttons", false);
                    confirmationText = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase(
                        "confirmation_html")) {
                    reverseButtons = XmlAttributes.getBoolean(parser, "reverse_buttons", false);
                    confirmationHtml = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    // Unlike the values collected in locals, opt-in settings go straight to
                    // priceInfo whether or not this operator matches.
                    parseOptInProfile(priceInfo);
                }
            }
            eventType = parser.next();
        }
        if (networkFound) {
            service.setConfirmationText(confirmationText);
            service.setConfirmationHtml(confirmationHtml);
            // The operator code is always set to 0 here.
            service.setOperatorCode(0);
            service.setAltPaymentMethod(paymentMethod);
            priceInfo.setCreditName(creditName);
            priceInfo.setCreditAmount(creditAmount);
            priceInfo.setCreditDisplay(creditDisplay);
            priceInfo.setMultiplier(multiplier);
            priceInfo.setCreditDescription(creditDescription);
            service.setReverseButtons(reverseButtons);
        }
        networkFound |= earlierOperatorFound;
    }
    private void parseMncCodes() throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mnc")) {
                    // A match sets networkFound for the enclosing operator. A missing or
                    // non-numeric code throws ServiceException -5.
                    int mnc = 0;
                    try {
                        mnc = Integer
                                .valueOf(parser.getAttributeValue(null, "code"));
                        if (mnc == simInfo.getMnc()) {
                            networkFound = true;
                        }
                    } catch (Exception e) {
                        throw new ServiceException(true, -5, "malformed mnc code");
                    }
                    skipElement();
                }
            }

            eventType = parser.next();
        }
    }

    @SneakyThrows
    private void skipElement() {
        PaymentListParser.skipElement(parser);
    }

    private void parseOptInProfile(PriceInfo priceInfo) {
        // Nothing here depends on networkFound, so the last opt_in_profile read within a price
        // overwrites earlier ones. optional is false unless the attribute is "true" in any case.
        priceInfo.setOptInShortcode(parser.getAttributeValue(null, "shortcode"));
        priceInfo.setOptInKeyword(parser.getAttributeValue(null, "keyword"));
        priceInfo.setMtPattern(parser.getAttributeValue(null, "mt_pattern"));
        priceInfo.setOptional(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
        priceInfo.setMoPattern(parser.getAttributeValue(null, "mo_pattern"));
        skipElement();
    }
}
