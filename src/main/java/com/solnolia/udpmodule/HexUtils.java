package com.solnolia.udpmodule;

/**
 * 十六进制与字节互转
 */
public class HexUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Hex text, either case, two digits a byte, to bytes.
     */
    public static byte[] Str2Hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits a byte, the form Str2Hex reads.
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * A new array holding first, then second.
     */
    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
