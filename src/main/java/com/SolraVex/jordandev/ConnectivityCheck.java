/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback, false otherwise.
 */
package com.SolraVex.jordandev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: a network interface other than loopback is up.
 */
public class ConnectivityCheck {

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no network; an interface being up says nothing about
            // whether a server can be reached.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // no interface can be read: treated as no network
        }
        return false;
    }
}
