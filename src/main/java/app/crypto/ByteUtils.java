package app.crypto;

import java.nio.charset.Charset;
import java.util.Arrays;

final class ByteUtils {
    private ByteUtils() {
    }

    static byte[] copyOf(byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }

    static byte[] encodeUtf8(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    static byte[] truncate(byte[] bytes, int length) {
        return Arrays.copyOf(bytes, length);
    }
}
