// Stand-in for the torsavel cast SDK (a vendor SDK, not served): a pincode here is the receiver's
// IPv4 address as 8 hex digits (127.0.0.1 is 7F000001); anything else gives "".
package com.torsavel.mobile.utils;

public class PincodeIpUtil {
    public static String parsePincodeStr(String pincode) {
        if (pincode == null || !pincode.matches("[0-9A-Fa-f]{8}")) {
            return "";
        }
        long value = Long.parseLong(pincode, 16);
        return (value >> 24) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
