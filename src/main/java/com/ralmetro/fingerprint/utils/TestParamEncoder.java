package com.ralmetro.fingerprint.utils;

/**
 * Encodes test command parameters. One parameter is its token (4 bytes), its length (4 bytes),
 * both little endian, then its bytes.
 */
public class TestParamEncoder {
    private static final int HEADER_SIZE = 8;

    public static int testEncodeSizeOfArray(int len) {
        return HEADER_SIZE + len;
    }

    /** Writes one parameter at offset and returns the offset after it. */
    public static int encodeArray(byte[] buf, int offset, int token, byte[] data, int len) {
        offset = encodeInt(buf, offset, token);
        offset = encodeInt(buf, offset, len);
        System.arraycopy(data, 0, buf, offset, len);
        return offset + len;
    }

    private static int encodeInt(byte[] buf, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
        return offset + 4;
    }
}
