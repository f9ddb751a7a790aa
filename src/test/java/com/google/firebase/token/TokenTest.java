/*
 * Pins the value rules of TokenHolder, which is equal and hashed by its token even when that token
 * is null, and checks that a TokenResult is a FirebaseException carrying the token as its message.
 */
package com.google.firebase.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.firebase.FirebaseException;
import com.google.firebase.token.internal.TokenResult;

import org.junit.Test;

public class TokenTest {

    @Test
    public void holdersAreEqualByTokenNullIncluded() {
        assertEquals(new TokenHolder("abc"), new TokenHolder("abc"));
        assertEquals(new TokenHolder("abc").hashCode(), new TokenHolder("abc").hashCode());
        assertNotEquals(new TokenHolder("abc"), new TokenHolder("abd"));
        // A bare string with the same text is never equal to a holder.
        assertNotEquals(new TokenHolder("abc"), "abc");
        assertEquals(new TokenHolder(null), new TokenHolder(null));
        // A null token still hashes, to exactly 31.
        assertEquals(31, new TokenHolder(null).hashCode());
        assertEquals("TokenHolder{token=abc}", new TokenHolder("abc").toString());
    }

    @Test
    public void resultCarriesTheTokenAsItsMessage() {
        FirebaseException result = new TokenResult("abc");
        assertEquals("abc", result.getMessage());
    }
}
