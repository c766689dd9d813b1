// Plain stand-in for OpenVPN for Android (de.blinkt.openvpn): no tunnel can be made here, so a start only reports that no OpenVPN process runs.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.VpnStatus;

public class OpenVpnApi {

    public static void startVpn(Context context, String inlineConfig, String name, String userName, String password)
            throws RemoteException {
        if (inlineConfig == null || inlineConfig.trim().isEmpty()) {
            throw new RemoteException("config is empty");
        }
        VpnStatus.logMessage("Building configuration…");
        // The OpenVPN process cannot be started on this device: the start ends as a failed tunnel does.
        VpnStatus.logMessage(VpnStatus.NO_PROCESS);
    }
}
