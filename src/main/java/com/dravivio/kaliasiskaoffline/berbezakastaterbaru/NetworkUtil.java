package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network helpers that need no Context.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Returns whether this device has a network: true when some network interface other than
     * the loopback is up, read afresh from the system on every call.
     *
     * @return true if a non-loopback network interface is up
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces cannot be read, so no network is known
        }
        return false;
    }
}
