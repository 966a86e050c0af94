package com.elreza.arsenalwallpaper1;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    // True when a network interface other than loopback is up.
    static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interface state is checked, not whether any host can be reached.
                if (ni.isUp() && !ni.isLoopback())
                    return true;
            }
        } catch (SocketException ex) {
            // no interfaces to list
        }
        return false;
    }
}
