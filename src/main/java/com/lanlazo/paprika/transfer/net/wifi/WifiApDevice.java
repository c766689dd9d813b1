/*
 * One row of the hotspot's peer list (/proc/net/arp): IP address, MAC address, interface and
 * whether it answered a reachability probe.
 */
package com.lanlazo.paprika.transfer.net.wifi;

public class WifiApDevice {
    public final String ip;
    public final String mac;
    public final String device;
    public final boolean alive;

    public WifiApDevice(String ip, String mac, String device, boolean alive) {
        this.ip = ip;
        this.mac = mac;
        this.device = device;
        this.alive = alive;
    }
}
