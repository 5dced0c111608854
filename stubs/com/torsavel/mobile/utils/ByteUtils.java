// Stand-in for the torsavel cast SDK (a vendor SDK, not served): byte helpers of the touch packet.
package com.torsavel.mobile.utils;

import java.util.Arrays;

public class ByteUtils {
    /** Little-endian, as the packet's coordinates. */
    public static byte[] int2Bytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static boolean isTheSame(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
