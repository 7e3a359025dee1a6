package sheff.rjd.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the maker's Base64 library, which no registry serves: only the members that the
 * applet calls, handing the work to java.util.Base64 and the JDK's GZIP streams. Decoding
 * accepts line breaks; text whose bytes start with the GZIP magic number is unzipped, except by
 * the byte-array form, whose callers unzip it themselves.
 */
public class Base64 {

    public static final int NO_OPTIONS = 0;
    public static final int GZIP = 2;

    public static String encodeBytes(byte[] source, int options) {
        if ((options & GZIP) == 0) {
            return java.util.Base64.getEncoder().encodeToString(source);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(source);
            gzip.close();
            return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] decode(String s) {
        return decode(s, NO_OPTIONS);
    }

    public static byte[] decode(String s, int options) {
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(s.trim());
        if (bytes.length < 2 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) {
            return bytes;
        }
        try {
            return new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] decode(byte[] source, int off, int len, int options) {
        byte[] part = new byte[len];
        System.arraycopy(source, off, part, 0, len);
        return Base64Codec.base64Decode(part);
    }
}
