/*
 * Adds or removes an Exchange account by passing the payload's ExchangeAccount to the Device,
 * after logging the account's email address. The inherited replace calls install with the old
 * payload.
 */
package com.to.auralismdm.profile.install;

import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.profile.payload.ExchangePayload;

public class ExchangePayloadInstaller extends AbstractPayloadInstaller<ExchangePayload> {
	/**
	 * The device is supplied by PayloadInstallerFactory from the agent singleton. All account
	 * changes go through it.
	 */
	private Device device;
	public ExchangePayloadInstaller(Device device) {
		this.device = device;
	}

	@Override
	public void install(ExchangePayload payload) {
		Log.i(AuralisAgent.TAG, "installing exchange profile " + payload.getExchangeAccount().getEmailAddress());
		device.addExchangeAccount(payload.getExchangeAccount());
	}

	@Override
	public void remove(ExchangePayload payload) {
		Log.i(AuralisAgent.TAG, "removing exchange profile " + payload.getExchangeAccount().getEmailAddress());
		device.removeExchangeAccount(payload.getExchangeAccount());
	}
}
