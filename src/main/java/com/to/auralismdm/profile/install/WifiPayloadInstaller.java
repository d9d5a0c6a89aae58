/*
 * Maps a Wi-Fi payload onto a WifiConfiguration: SSID and keys are quoted, key management follows
 * the encryption type, and a manual proxy becomes a direct HTTP proxy. install looks up a
 * configured network by quoted SSID and updates it, or else adds a new one. It then enables that
 * network without disabling the others. remove deletes the network found by the same lookup.
 */
package com.to.auralismdm.profile.install;

import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.payload.WifiPayload;

/**
 * Adds the payload's network to the configured networks, or updates the one with the same SSID,
 * and removes it again.
 */
public class WifiPayloadInstaller extends AbstractPayloadInstaller<WifiPayload> {
	private WifiManager wifiManager;

	public WifiPayloadInstaller(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	@Override
	public void install(WifiPayload payload) throws PayloadInstallationFailedException {
		Log.i(AuralisAgent.TAG, "installing wifi " + payload.getWifiSSID());
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quote(payload.getWifiSSID());
		config.hiddenSSID = payload.getIsHidden();
		// An encryption type not listed here leaves key management empty.
		switch (payload.getEncryptionType()) {
			case None:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
			case WEP:
				// WEP uses no key management, allows open or shared authentication, and puts the
				// password in key slot 0.
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				// Quoted, so the system reads the password as text rather than as hex digits.
				config.wepKeys[0] = quote(payload.getPassword());
				config.wepTxKeyIndex = 0;
				break;
			case WPA:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.preSharedKey = quote(payload.getPassword());
				break;
		}
		if (payload.getProxyType() == WifiPayload.ProxyType.Manual) {
			config.setHttpProxy(ProxyInfo.buildDirectProxy(payload.getProxyHost(), payload.getProxyPort()));
		}

		WifiConfiguration existing = getConfiguredNetwork(config.SSID);
		int networkId;
		if (existing != null) {
			// Reusing the existing network id makes updateNetwork replace that entry instead of
			// creating a second one with the same SSID.
			config.networkId = existing.networkId;
			networkId = wifiManager.updateNetwork(config);
		} else {
			networkId = wifiManager.addNetwork(config);
		}
		// -1 is the platform's failure value for both add and update; passing false to
		// enableNetwork leaves the other networks enabled.
		if (networkId == -1 || !wifiManager.enableNetwork(networkId, false)) {
			throw new PayloadInstallationFailedException(payload, "wifi " + config.SSID + " was refused");
		}
	}

	@Override
	public void remove(WifiPayload payload) {
		Log.i(AuralisAgent.TAG, "removing wifi " + payload.getWifiSSID());
		// Quoted the same way as in install, so a payload finds the network it added.
		WifiConfiguration existing = getConfiguredNetwork(quote(payload.getWifiSSID()));
		if (existing != null) {
			wifiManager.removeNetwork(existing.networkId);
		}
	}

	/**
	 * Configured networks hold their SSID in double quotes.
	 */
	private static String quote(String value) {
		return "\"" + value + "\"";
	}

	/**
	 * Compares against the stored, quoted SSID and returns the first match, or null when none
	 * matches.
	 */
	private WifiConfiguration getConfiguredNetwork(String quotedSsid) {
		for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
			if (quotedSsid.equals(config.SSID)) {
				return config;
			}
		}
		return null;
	}
}
