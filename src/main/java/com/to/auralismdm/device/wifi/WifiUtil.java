package com.to.auralismdm.device.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Reads the addresses of the device's Wi-Fi interface for DeviceInformation.
 */
public class WifiUtil {

    private static final String WIFI_INTERFACE = "wlan0";

    /**
     * Returns the Wi-Fi hardware address as "aa:bb:cc:dd:ee:ff", falling back to WifiInfo's MAC
     * when the interface or its address cannot be read.
     */
    public static String getWifiMacAddress(Context context) {
        try {
            NetworkInterface wifiInterface = NetworkInterface.getByName(WIFI_INTERFACE);
            byte[] mac = wifiInterface == null ? null : wifiInterface.getHardwareAddress();
            if (mac != null) {
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    if (address.length() > 0)
                        address.append(':');
                    address.append(String.format("%02x", b));
                }
                return address.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * Returns the addresses of the Wi-Fi interface, or an empty enumeration when there is none.
     */
    public static Enumeration<InetAddress> getWifiInetAddresses() {
        try {
            NetworkInterface wifiInterface = NetworkInterface.getByName(WIFI_INTERFACE);
            if (wifiInterface != null)
                return wifiInterface.getInetAddresses();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return Collections.emptyEnumeration();
    }
}
