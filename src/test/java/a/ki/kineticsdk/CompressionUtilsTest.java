/*
 * Checks that CompressionUtils output starts with the zlib header and decompresses back to text
 * with multi-byte characters and a newline.
 */
package a.ki.kineticsdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CompressionUtilsTest {

    @Test
    public void roundTripsNonAsciiText() throws Exception {
        String text = "Größe, 速度 ✓\nline two";
        byte[] compressed = CompressionUtils.compress(text);

        assertEquals(0x78, compressed[0] & 0xff); // zlib header
        assertEquals(text, CompressionUtils.decompress(compressed));
    }
}
