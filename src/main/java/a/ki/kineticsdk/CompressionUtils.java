/*
 * Converts between strings and zlib-wrapped deflate bytes, entirely in memory and always through
 * UTF-8. compress pushes the string's bytes through a DeflaterOutputStream into a byte array.
 * decompress pulls from an InflaterInputStream in 32-byte chunks until the end of the stream, then
 * decodes the gathered bytes.
 */
package a.ki.kineticsdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class CompressionUtils {

    /**
     * Produces zlib-wrapped deflate data from the string's UTF-8 bytes.
     */
    public static byte[] compress(String stringToCompress) throws IOException {
        //inflate encoding
        final ByteArrayOutputStream outputStream =
                new ByteArrayOutputStream(stringToCompress.length());
        final DeflaterOutputStream deflaterOutputStream =
                new DeflaterOutputStream(outputStream);

        deflaterOutputStream.write(stringToCompress.getBytes("UTF-8"));
        // finish writes the remaining compressed data and the zlib trailer, so the array read
        // below holds a complete stream.
        deflaterOutputStream.finish();
        deflaterOutputStream.close();

        return outputStream.toByteArray();
    }

    public static String decompress(byte[] bytesToDecompress) throws IOException {
        //inflate encoding

        final ByteArrayInputStream byteArrayInputStream =
                new ByteArrayInputStream(bytesToDecompress);

        // An inflater passed in from outside stays this method's job to release, so the finally
        // block below ends it.
        Inflater inflater = new Inflater();

        // Create the zlib input stream
        final int BUFFER_SIZE = 32;

        final InflaterInputStream inflaterInputStream =
                new InflaterInputStream(byteArrayInputStream, inflater, BUFFER_SIZE);

        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        int next = 0;
        byte[] data = new byte[BUFFER_SIZE];
        try {
            // Each read yields at most 32 bytes, and only the returned count is copied, so a short
            // last chunk adds no padding.
            while ((next = inflaterInputStream.read(data)) != -1) {
                output.write(data, 0, next);
            }
        } finally {
            inflaterInputStream.close();
            // the stream leaves a supplied inflater open
            inflater.end();
        }

        // Decoding only after every chunk is gathered keeps intact any multi-byte UTF-8 character
        // that is split across two 32-byte reads.
        return output.toString("UTF-8");
    }
}
