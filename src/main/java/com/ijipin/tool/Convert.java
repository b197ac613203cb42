/*
 * Static helpers for request parameter strings.
 */
package com.ijipin.tool;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conversions of request parameters.
 */
public class Convert {

    // null or "" gives "0"
    public static String toZeroStr(String value) {
        return value == null || value.length() == 0 ? "0" : value;
    }

    // The container reads parameters as ISO-8859-1; the pages send GBK
    public static String toGBK(String value) {
        // Turns the ISO-8859-1 characters back into their original bytes, then decodes those as
        // GBK; null gives "", unlike the "0" from toZeroStr.
        return value == null ? "" : new String(value.getBytes(StandardCharsets.ISO_8859_1), Charset.forName("GBK"));
    }
}
