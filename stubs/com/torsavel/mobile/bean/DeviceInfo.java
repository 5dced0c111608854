// Stand-in for the torsavel cast SDK (a vendor SDK, not served): a receiver found by a scan.
package com.torsavel.mobile.bean;

public class DeviceInfo {
    public String ip;
    public String devname;
    public byte compatibleId;
    /** 1 when the receiver asks for a pincode. */
    public int isUsePinCode;
    public byte[] pincodeBytes = new byte[8];
}
