/*
 * Checks that AES.encrypt and AES.decrypt round-trip a string and a UTF-8 byte array with the same
 * password, that the ciphertext differs from the plain text, and that an empty password yields
 * null.
 */
package aes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AESTest {
    /**
     * Fails if the round trips take longer than 10 seconds.
     */
    @Test(timeout = 10000)
    public void encryptsAndDecryptsStringsAndBytes() {
        String encrypted = AES.encrypt("Hello event", "secret");
        assertNotEquals("Hello event", encrypted);
        assertEquals("Hello event", AES.decrypt(encrypted, "secret"));

        byte[] data = "bytes \u00e4".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, AES.decrypt(AES.encrypt(data, "secret"), "secret"));
        assertNull(AES.encrypt("Hello event", ""));
    }
}
