package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;

/**
 * Wi-Fi network payload that reads the SSID, hidden flag, password and proxy settings, turning the
 * encryption and proxy strings into enum constants.
 */
public class WifiPayload extends AbstractPayload {

    public static final String TAG = "com.to.auralisprofile";

    public static final String TYPE = "de.auralis.android.wifi";

    public WifiPayload(NSDictionary config) {
        super(config);
    }

    public enum EncryptionType {None, WEP, WPA}

    public enum ProxyType {None, Manual}

    @Override
    public String getMappedIdentifier() {
        // Keyed by SSID, so a payload for the network "Office" maps to
        // "de.auralis.android.wifi.Office".
        return TYPE + "." + getWifiSSID();
    }

    public String getWifiSSID() {
        return parser.getString("SSID");
    }

    public boolean getIsHidden() {
        return parser.getBoolean("IsHidden", false);
    }

    public EncryptionType getEncryptionType() {
        // Falls back to "None" when the key is absent; valueOf is case-sensitive and throws
        // IllegalArgumentException for any string other than None, WEP or WPA.
        return EncryptionType.valueOf(parser.getString("EncryptionType", "None"));
    }

    public String getPassword() {
        return parser.getString("Password");
    }

    public ProxyType getProxyType() {
        // Same handling as the encryption type: a missing key gives None, and any value other than
        // None or Manual throws IllegalArgumentException.
        return ProxyType.valueOf(parser.getString("ProxyType", "None"));
    }

    public String getProxyHost() {
        return parser.getString("ProxyHost");
    }

    public int getProxyPort() {
        // Defaults to 80 when the dictionary gives no ProxyPort.
        return parser.getInt("ProxyPort", 80);
    }

}
