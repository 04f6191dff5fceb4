/*
 * Encrypts text with DesCipher's shared key, checks that the ciphertext differs from the input,
 * and checks that decrypting it with the same key gives back every byte.
 */
package com.fendedex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DesCipherTest {
    @Test
    public void roundTripGivesTheInputBack() throws Exception {
        byte[] clear = "score=1200;level=7".getBytes(StandardCharsets.UTF_8);

        byte[] encrypted = DesCipher.encrypt(clear, DesCipher.desKey);

        assertFalse(Arrays.equals(clear, encrypted));
        assertArrayEquals(clear, DesCipher.decrypt(encrypted, DesCipher.desKey));
    }
}
