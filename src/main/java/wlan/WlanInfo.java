package wlan;

import logging.Logger;

/**
 * The current Wi-Fi connection as the access-point connector reports it: addresses, network name,
 * frequency and subnet. valid is set once the address lookup succeeded.
 */
public final class WlanInfo {
    public String bssid;
    public String ipAddress;
    public String ssid;
    public int frequency;
    public String subnet;
    public int prefixLength;
    public String macAddress;
    public boolean valid;

    @Override
    public final String toString() {
        return "WlanInfo{bssid=" + Logger.maskMac(bssid) + ", ip=" + Logger.maskIp(ipAddress) + ", ssid=" + Logger.maskName(ssid)
                + ", freq=" + frequency + ", subnet=" + subnet + "/" + prefixLength + ", mac=" + Logger.maskMac(macAddress)
                + ", valid=" + valid + "}";
    }
}
