/*
 * Unit-checks DataService's tag extraction and MD5 formatting, and MacAddressValidator's format
 * rules, without Robolectric.
 */
package com.valdavo.jiofidashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    @Test
    public void extractTagValueNeedsATagAfterIndexZeroAndItsClosingTag() {
        assertEquals("12", DataService.extractTagValue("<a><rand>12</rand></a>", "rand"));
        // A tag at index 0, an unclosed tag or an absent tag each give the four-letter string
        // "null", not a null reference.
        assertEquals("null", DataService.extractTagValue("<rand>12</rand>", "rand"));
        assertEquals("null", DataService.extractTagValue("<a><rand>12</a>", "rand"));
        assertEquals("null", DataService.extractTagValue("<a><batt_st>1</batt_st></a>", "batt_per"));
    }

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DataService.md5("abc"));
        // This digest begins with 0, so a formatter that dropped leading zeros would return 31
        // characters.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", DataService.md5("a"));
    }

    @Test
    public void macAddressValidatorTakesSixColonSeparatedHexPairs() {
        assertTrue(MacAddressValidator.isValid("0a:1B:2c:3D:4e:5F"));
        assertFalse(MacAddressValidator.isValid("0a-1B-2c-3D-4e-5F"));
        assertFalse(MacAddressValidator.isValid("0a:1B:2c:3D:4e:5G"));
        assertFalse(MacAddressValidator.isValid("0a:1B:2c:3D:4e:5F:00"));
        // A single-digit first pair fails, since every pair needs two digits.
        assertFalse(MacAddressValidator.isValid("a:1B:2c:3D:4e:5F"));
    }
}
