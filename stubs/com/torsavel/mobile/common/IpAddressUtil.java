// Stand-in for the torsavel cast SDK (a vendor SDK, not served): tells a dotted IPv4 address from a
// pincode.
package com.torsavel.mobile.common;

public class IpAddressUtil {
    public static boolean isIpAddress(String text) {
        return text != null && text.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }
}
