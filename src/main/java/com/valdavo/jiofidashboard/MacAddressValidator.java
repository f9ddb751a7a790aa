/*
 * Validates MAC strings as six colon-joined two-digit hex pairs, in either letter case.
 */
package com.valdavo.jiofidashboard;

import java.util.regex.Pattern;

/**
 * Checks a MAC address in the form the device picker and the filter rows show: six hex pairs
 * joined by colons, for example "AA:BB:CC:DD:EE:FF".
 */
public class MacAddressValidator {

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    public static boolean isValid(String mac) {
        // Null fails before matching, and matches() requires the whole string to fit.
        return mac != null && MAC.matcher(mac).matches();
    }
}
