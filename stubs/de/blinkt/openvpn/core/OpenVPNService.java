// Plain stand-in for OpenVPN for Android's VPN service (de.blinkt.openvpn.core): holds no tunnel.
package de.blinkt.openvpn.core;

import android.net.VpnService;

public class OpenVPNService extends VpnService {
}
