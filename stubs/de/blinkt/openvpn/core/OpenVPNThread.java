// Plain stand-in for OpenVPN for Android's process thread (de.blinkt.openvpn.core): no OpenVPN process ever runs here.
package de.blinkt.openvpn.core;

public class OpenVPNThread {

    /** Stops the OpenVPN process: there is none, so only the status says so. */
    public static void stop() {
        VpnStatus.logMessage(VpnStatus.NO_PROCESS);
    }
}
