/*
 * Reads an attribute by name, without a namespace, and converts it; only an absent attribute falls
 * back to the default.
 */
package payment.lib;

import org.xmlpull.v1.XmlPullParser;

/**
 * Typed attribute reads; the default is used only when the attribute is absent.
 */
public class XmlAttributes {
    public static boolean getBoolean(XmlPullParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // parseBoolean gives true only for true in any letter case, so yes or an empty value gives
        // false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static long getLong(XmlPullParser parser, String name, long defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // An empty or non-numeric value throws NumberFormatException.
        return value == null ? defaultValue : Long.parseLong(value);
    }
}
