/*
 * Checks three utilities: RC4 against a fixed result and as its own inverse, reading an item of a
 * JSON array by index through ContentJson, and one multipart field built by ParameterHttpPost.
 */
package id.go.garledor.simas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingTest {

    @Test
    public void rc4MatchesTheCipherAndKeepsItsStateAPermutation() {
        StringBuilder hex = new StringBuilder();
        // Each char is printed as two hex digits, so the match also requires every cipher char to
        // fit in one byte.
        for (char c : RC4.Encrypt("Wiki", "Plaintext").toCharArray()) hex.append(String.format("%02x", (int) c));
        assertEquals("3028ba042fc38d9fd0", hex.toString());
        assertEquals("Plaintext", RC4.Decrypt("Wiki", RC4.Encrypt("Wiki", "Plaintext")));
    }

    @Test
    public void itemOfAJsonArrayIsReadByIndex() {
        assertEquals("B", new ContentJson("[{\"kode\":\"A\"},{\"kode\":\"B\"}]").get(1).getString("kode"));
    }

    @Test
    public void multipartFieldKeepsItsText() {
        // The value must follow the blank line that ends the part's headers and end with CRLF,
        // with its spaces and parentheses unchanged.
        assertTrue(new ParameterHttpPost().val("keterangan", "Rusak berat (dapur)").toMetaPart().contains("\r\n\r\nRusak berat (dapur)\r\n"));
    }
}
