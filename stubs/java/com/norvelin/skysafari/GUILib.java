package com.norvelin.skysafari;

import java.net.InetAddress;

/**
 * Stand-in for the native sky engine's host-name helper, used when the telescope link is set up.
 */
public class GUILib {

    /**
     * Returns the IPv4 address of a host name or dotted address as a number, first byte highest
     * (1.2.3.4 gives 0x01020304), or 0 when there is none or it cannot be resolved.
     */
    public static long GHostNameToIPAddress(String host) {
        // InetAddress would take an empty name for this machine.
        if (host == null || host.length() == 0)
            return 0;
        try {
            byte[] bytes = InetAddress.getByName(host).getAddress();
            long address = 0;
            if (bytes.length == 4)
                for (byte b : bytes)
                    address = (address << 8) | (b & 0xff);
            return address;
        } catch (Exception e) {
            return 0;
        }
    }
}
