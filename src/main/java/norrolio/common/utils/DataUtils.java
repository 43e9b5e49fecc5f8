package norrolio.common.utils;

import com.dalrodex.utils.AndroidUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Scanner;

/**
 * Used to hold general data usage implementations like hex encoding, hex decoding, etc...
 */
public class DataUtils {

    /**
     * Converts the byte data to a space-separated Hex string, each byte shifted by 128.
     */
    public static String hexEncode(byte[] data) {
        StringBuilder encoded = new StringBuilder();
        int value;
        for (int i = 0; i < data.length; i++) {
            // Subtracting MIN_VALUE adds 128, mapping -128..127 onto 0..255, so 0 encodes as "80"
            // and -128 as "00".
            value = data[i] - Byte.MIN_VALUE;
            encoded.append(AndroidUtils.usFormat("%02x", value & 0xFF));
            // Separator only between bytes, so empty input yields an empty string.
            if (i < data.length - 1) encoded.append(" ");
        }
        return encoded.toString();
    }

    /**
     * Converts a Hex string as byte data, reversing the shift applied by hexEncode.
     */
    public static byte[] hexDecode(String encoded) {
        Scanner scanner = new Scanner(encoded);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buffer = new byte[1];
        while (scanner.hasNext()) {
            // Parses each token as hex and subtracts 128, so "80" decodes to 0; a non-hex token
            // throws.
            buffer[0] = (byte) ((scanner.nextInt(16) & 0xff) + Byte.MIN_VALUE);
            try {
                // The IOException is only declared by OutputStream.
                res.write(buffer);
            } catch (IOException ignored) {
            }
        }
        return res.toByteArray();
    }

    /**
     * Used to convert byte data to RC4 encrypted data.
     */
    public static class RC4 {
        /**
         * Shorts hold the 0..255 permutation without sign handling.
         */
        private final short[] _state = new short[256];
        private int _i = 0;
        private int _j = 0;

        /**
         * Schedules the current RC4 engine with a given byte key.
         *
         * @param key                 The key to use to encrypt the data.
         * @param discardFirstKeyBytes True if you want to discard the first 16 keystream bytes.
         */
        public void schedule(byte[] key, boolean discardFirstKeyBytes) {
            for (short i = 0; i < 256; i++) _state[i] = i;//initialization of the state vector
            //shuffle the state vector using the key
            int j = 0;
            short keyByte;
            short temp;
            for (int i = 0; i < 256; i++) {
                // Key bytes wrap cyclically; an empty key throws ArithmeticException.
                keyByte = (short) (key[i % key.length] & 0xff);
                j = (j + _state[i] + keyByte) % 256;
                temp = _state[j];
                _state[j] = _state[i];
                _state[i] = temp;
            }
            // Counters restart so the keystream, including any discarded bytes, begins from the
            // fresh state.
            _i = 0;
            _j = 0;
            if (discardFirstKeyBytes) {
                for (int i = 0; i < 0x10; i++) next(); //discards the first 16 key bytes
            }
        }

        /**
         * Returns the next keystream byte.
         */
        public int next() {
            _i = (_i + 1) % 256;
            _j = (_j + _state[_i]) % 256;
            short temp = _state[_j];
            _state[_j] = _state[_i];
            _state[_i] = temp;
            return _state[(_state[_i] + _state[_j]) % 256];
        }
    }
}
