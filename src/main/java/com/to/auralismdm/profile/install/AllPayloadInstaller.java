/*
 * Routes each payload to the type-specific installer built by PayloadInstallerFactory, then
 * reports the outcome as an Android broadcast. Each of install, remove and replace asks the
 * factory for a new installer on every call, runs it, and sends an intent carrying the payload's
 * identifiers, type, UUID and a success flag. An unsupported payload surfaces as an unchecked
 * RuntimeException with no broadcast. An installation failure is broadcast with success false and
 * then rethrown.
 */
package com.to.auralismdm.profile.install;

import android.content.Context;
import android.content.Intent;

import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.exception.UnsupportedPayloadException;
import com.to.auralismdm.profile.payload.Payload;

public class AllPayloadInstaller implements PayloadInstaller<Payload> {
	private static volatile AllPayloadInstaller instance;

	private Context context;
	private PayloadInstallerFactory payloadInstallerFactory;
	/**
	 * These action and extra names are the intent action and the extra keys that sendBroadcast
	 * puts on every intent. Receivers have to use the same strings.
	 */
	String ACTION_PAYLOAD_INSTALLED = "com.to.auralisagent.action.PAYLOAD_INSTALLED";
	String ACTION_PAYLOAD_REMOVED = "com.to.auralisagent.action.PAYLOAD_REMOVED";
	String EXTRA_IDENTIFIER = "identifier";
	String EXTRA_MAPPED_IDENTIFIER = "mapped_identifier";
	String EXTRA_SUCCESS = "success";
	String EXTRA_TYPE = "type";
	String EXTRA_UUID = "uuid";

	public AllPayloadInstaller(Context context, PayloadInstallerFactory payloadInstallerFactory) {
		this.context = context;
		this.payloadInstallerFactory = payloadInstallerFactory;
	}

	public static AllPayloadInstaller create(Context context) {
		return new AllPayloadInstaller(context);
	}


	/**
	 * This convenience form creates its own PayloadInstallerFactory. The two-argument constructor
	 * lets a caller supply one instead.
	 */
	public AllPayloadInstaller(Context context) {
		this(context, new PayloadInstallerFactory());
	}


	@Override
	public void install(Payload payload) throws PayloadInstallationFailedException {
		try {
			payloadInstallerFactory.getPayloadInstaller(payload, context).install(payload);
			sendBroadcast(ACTION_PAYLOAD_INSTALLED, payload, true);
		} catch (UnsupportedPayloadException e) {
			// UnsupportedPayloadException is checked and absent from the throws clause, so it is
			// wrapped unchecked.
			throw new RuntimeException(e);
		} catch (PayloadInstallationFailedException e) {
			// The failure is announced before the rethrow, so listeners hear the outcome whether
			// the install succeeds or fails.
			sendBroadcast(ACTION_PAYLOAD_INSTALLED, payload, false);
			throw e;
		}
	}

	@Override
	public void remove(Payload payload) {
		try {
			payloadInstallerFactory.getPayloadInstaller(payload, context).remove(payload);
			// Only a success broadcast exists for removal. A runtime exception from the installer
			// propagates with no broadcast at all.
			sendBroadcast(ACTION_PAYLOAD_REMOVED, payload, true);
		} catch (UnsupportedPayloadException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void replace(Payload fromPayload, Payload toPayload)
			throws PayloadInstallationFailedException {
		try {
			payloadInstallerFactory.getPayloadInstaller(fromPayload, context)
					.replace(fromPayload, toPayload);
			// Replacement is reported under the install action, using the old payload's
			// identifiers rather than the new one's.
			sendBroadcast(ACTION_PAYLOAD_INSTALLED, fromPayload, true);
		} catch (UnsupportedPayloadException e) {
			throw new RuntimeException(e);
		} catch (PayloadInstallationFailedException e) {
			sendBroadcast(ACTION_PAYLOAD_INSTALLED, fromPayload, false);
			throw e;
		}
	}

	public boolean isSupported(Payload payload) {
		// Delegates to the factory's fixed class set, which matches on the exact class only.
		return payloadInstallerFactory.isSupported(payload);
	}

	/**
	 * Protected so a subclass can change or suppress the broadcast. Each call sends exactly one
	 * intent through the stored context.
	 */
	protected void sendBroadcast(String action, Payload payload, boolean success) {
		Intent i = new Intent(action);
		i.putExtra(EXTRA_IDENTIFIER, payload.getIdentifier());
		i.putExtra(EXTRA_MAPPED_IDENTIFIER, payload.getMappedIdentifier());
		i.putExtra(EXTRA_TYPE, payload.getType());
		i.putExtra(EXTRA_UUID, payload.getUUID());
		i.putExtra(EXTRA_SUCCESS, success);
		context.sendBroadcast(i);
	}
}
