// Stand-in for the host platform: encodes values; decodes only what it encoded itself.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Encrypters {

    private static final String PREFIX = "stubenc:";

    public static String encode(String text) {
        return text == null ? null : PREFIX + Hex.encodeHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Text without this stand-in's own prefix is returned unchanged: nothing else is decoded. */
    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        try {
            return new String(Hex.decodeHex(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Not an encoding of this stand-in", e);
        }
    }
}
