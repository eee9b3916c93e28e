/*
 * Dispatches on kind to one of four actions over args. Kind 0 forwards two integers to
 * CasterManager.setAccessPermission. Kind 1 resets a device's RSSI, notifies clients and stops an
 * exchange handler. Kind 2 handles hotspot intent actions for an AwareConnector. Any other kind
 * handles access-point intents by assembling a WlanInfo from the current Wi-Fi connection. In kind
 * 2 and the default branch, actions other than 0x34 and 0x35 do nothing.
 */
package app.ble;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.ble.gatt.ClientManager;
import app.ble.handshake.ExchangeHandler;
import app.util.ContextUtil;
import app.util.IntentUtil;
import app.mcf.util.McfHelper;
import ble.device.BleDeviceState;
import logging.Logger;
import messages.LogMessage;
import nearby.AwareConnector;
import wlan.WlanInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BiConsumer;

public final class ConnectorIntentHandler implements BiConsumer {
    public final int kind;
    public final Object args;


    public ConnectorIntentHandler(int kind, Object args) {
        this.kind = kind;
        this.args = args;
    }


    @Override
    public final void accept(Object first,
                             Object second) {
        switch (this.kind) {
            case 0: {
                // Both arguments must be Integers: another type throws ClassCastException, and
                // null fails on unboxing.
                int option = (Integer) first;
                int value = (Integer) second;
                ((CasterManager) this.args).setAccessPermission(option, value);
                return;
            }
            case 1: {
                BleDeviceState device = (BleDeviceState) first;
                ExchangeHandler handler = (ExchangeHandler) second;
                ClientManager manager = (ClientManager) this.args;
                // The RSSI is zeroed before clients are notified with code -5, so they observe the
                // reset value. The handler is stopped last.
                device.setRssi(0);
                manager.notifyClients(device, -5);
                handler.onStop();
                return;
            }
            case 2: {
                int action = (Integer) first;
                AwareConnector param = (AwareConnector) this.args;

                // 0x34: disconnected, 0x35: connected
                if (action != 0x34) {
                    if (action == 0x35) {

                        // A CONNECTED action only writes these two log lines and changes no
                        // connector state.
                        Logger.debug("HotspotConnector",
                        "handleIntent", "CONNECTED");
                        Logger.warn("HotspotConnector",
                            "handleIntent", "null target device");
                    }
                } else {
                    BleHelpers.logAppend(new StringBuilder("DISCONNECTED : "), param.state,
                        "HotspotConnector", "handleIntent");
                    // Teardown happens only when the connector is in state 4. Sessions are cleared
                    // first; then the state is read again, and if it is 3 or 4 the timeout
                    // consumer is removed and the state is reset to 0.
                    int state = param.state;
                    if (state == 4) {
                        Logger.debug("HotspotConnector", "terminateConnector", String.valueOf(state));
                        param.sessions.clear();
                        int current = param.state;
                        if (current == 3 || current == 4) {
                            IntentUtil.removeWifiStateConsumer(param.timeoutTask);
                            if (param.state != 0) {
                                Logger.debug("HotspotConnector", "updateState", param.state + " -> 0");
                                param.state = 0;
                            }
                        }
                    }
                }
            }
            // Case 2 ends here, so it never falls into the default branch.
            return;
            default: {
                int action = (Integer) first;
                if (action != 0x34) {
                    if (action == 0x35) {
                        // getSystemService("wifi") is expected to return a WifiManager; its
                        // connection info may be null, which yields a null WlanInfo.
                        WifiInfo connectionInfo = ((WifiManager) ContextUtil.context.getSystemService("wifi"))
                                .getConnectionInfo();
                        WlanInfo wlanInfo;
                        if (connectionInfo == null) {
                            Logger.debug("TcpInfo", "getWlanInfo", "wifiInfo is null");
                            wlanInfo = null;
                        } else {
                            String bssid = connectionInfo.getBSSID();
                            if (bssid == null) {
                                Logger.warn("TcpInfo", "getWlanInfo", "bssid is null");
                                wlanInfo = null;
                            } else {
                                int ipAddress = connectionInfo.getIpAddress();
                                String ip;
                                if (ipAddress != 0) {
                                    ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
                                            + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
                                } else {
                                    // no IPv4 address: use the IPv6 address of the interface with this MAC
                                    String[] parts = connectionInfo.getMacAddress().split(":");
                                    // Each colon-separated MAC part is parsed as hex into one
                                    // byte. A part that is not hex throws NumberFormatException,
                                    // which nothing here catches.
                                    byte[] mac = new byte[parts.length];
                                    for (int i = 0; i < parts.length; i++) {
                                        mac[i] = (byte) Integer.parseInt(parts[i], 16);
                                    }
                                    // Inside this labelled block, finding an IPv6 address exits
                                    // via break search and skips the ip = null assignment.
                                    // Exhausting the interfaces or catching SocketException falls
                                    // through to ip = null.
                                    search: {
                                        try {
                                            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                                            nextInterface: while (networkInterfaces.hasMoreElements()) {
                                                NetworkInterface networkInterface = networkInterfaces.nextElement();
                                                // Arrays.equals returns false when
                                                // getHardwareAddress returns null, so such
                                                // interfaces are skipped.
                                                if (Arrays.equals(networkInterface.getHardwareAddress(), mac)) {
                                                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                                                    InetAddress address;
                                                    // Addresses are read until one whose class is
                                                    // exactly Inet6Address. An interface without one
                                                    // moves the search to the next interface.
                                                    do {
                                                        if (!inetAddresses.hasMoreElements()) {
                                                            continue nextInterface;
                                                        }
                                                        address = inetAddresses.nextElement();
                                                    } while (address.getClass() != Inet6Address.class);
                                                    ip = address.getHostAddress();
                                                    break search;
                                                }
                                            }
                                        } catch (SocketException e) {
                                            Logger.warn("NetworkUtil", "getIpV6Address : ", e.getMessage());
                                        }
                                        ip = null;
                                    }
                                    if (ip != null) {
                                        // Any scope suffix is dropped, e.g. "fe80::1%wlan0"
                                        // becomes "fe80::1".
                                        ip = ip.split("%")[0];
                                    }
                                }
                                if (ip != null) {
                                    WlanInfo info = new WlanInfo();
                                    wlanInfo = info;
                                    info.bssid = bssid;
                                    info.ipAddress = ip;
                                    info.ssid = connectionInfo.getSSID();
                                    info.frequency = connectionInfo.getFrequency();
                                    try {
                                        // The prefix length is stored first and then passed to
                                        // getSubnet. If either call throws
                                        // IllegalArgumentException, the error is logged and the
                                        // fields not yet assigned are left unset by this code.
                                        info.subnet = McfHelper.getSubnet(
                                                info.prefixLength = McfHelper.getNetworkPrefixLength(ip), ip);
                                    } catch (IllegalArgumentException e) {
                                        Logger.warn("TcpInfo", "getWlanInfo",
                                                "exception while get subnet: " + e.getMessage());
                                    }
                                    info.macAddress = connectionInfo.getMacAddress();
                                    // valid is set true even when the subnet lookup failed; only a
                                    // missing IP address produces a null WlanInfo.
                                    info.valid = true;
                                } else {
                                    Logger.warn("TcpInfo", "getWlanInfo", "ip is null");
                                    wlanInfo = null;
                                }
                            }
                        }
                        // wlanInfo may be null here, in which case the log line reads "CONNECTED
                        // Info : null".
                        Logger.debug("ApConnector", "handleIntent", "CONNECTED Info : " + wlanInfo);
                        new ArrayList<>().add(null);
                        Logger.warn("ApConnector", "handleIntent", "Null TcpConnectionVerifiable");
                    }
                } else {
                    // The DISCONNECTED action only writes a verbose log built by LogMessage kind
                    // 6.
                    Logger.verbose("ApConnector", "handleIntent", new LogMessage(6));
                }
                return;
            }
        }
    }
}
