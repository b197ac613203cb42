/*
 * Checks registration by comparing the MD5 hash of COMPANY_NAME with the license setting from
 * db.properties; Bar.createMenu calls this before writing the menu.
 */
package com.ijipin.tool;

import com.ijipin.database.DataConn;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The product's name and its registration.
 */
public class Message {

    public static final String COMPANY_NAME = "Bar Administration";

    // Whether this copy is registered: the setting "license" must be the hex MD5 of COMPANY_NAME
    public static boolean isTrue() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(COMPANY_NAME.getBytes(StandardCharsets.UTF_8));
            // %032x pads the hash to 32 hex digits so leading zero bytes are kept; case is
            // ignored, and a missing license compares against "".
            return String.format("%032x", new BigInteger(1, digest))
                    .equalsIgnoreCase(DataConn.getSettings().getProperty("license", ""));
        } catch (Exception e) {
            // Any failure, such as a missing settings file, counts as unregistered.
            System.out.println("Message: " + e);
            return false;
        }
    }
}
