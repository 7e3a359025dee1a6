package sheff.rjd.utils;

/**
 * Stand-in for the maker's Base64Codec, which no registry serves: decodes base64 bytes (line
 * breaks allowed) with java.util.Base64.
 */
public class Base64Codec {

    public static byte[] base64Decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).trim());
    }
}
