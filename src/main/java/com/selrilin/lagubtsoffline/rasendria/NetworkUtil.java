/*
 * Reports whether the device has a network interface that is up and is not the loopback, by
 * walking every interface the JVM lists.
 */
package com.selrilin.lagubtsoffline.rasendria;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {

    /**
     * True when a network interface other than the loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and then reported as no network.
            e.printStackTrace();
        }
        return false;
    }
}
