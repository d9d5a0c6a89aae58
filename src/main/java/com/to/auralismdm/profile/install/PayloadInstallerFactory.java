/*
 * Maps a payload's exact runtime class to a newly built installer for that type. The collaborators
 * each installer needs are fetched at call time from the AuralisAgent singleton or from the
 * Context. isSupported answers from a separate fixed set of the same nine classes, so both lists
 * need updating together when a payload type is added. Because matching uses Class.equals rather
 * than instanceof, a subclass of a listed payload is neither supported nor dispatched.
 */
package com.to.auralismdm.profile.install;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.certificate.AndroidCAStore;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.device.policy.PasswordPolicy;
import com.to.auralismdm.jscep.transport.UrlConnectionTransportFactory;
import com.to.auralismdm.profile.exception.UnsupportedPayloadException;
import com.to.auralismdm.profile.payload.DummyPayload;
import com.to.auralismdm.profile.payload.ExchangePayload;
import com.to.auralismdm.profile.payload.MdmPayload;
import com.to.auralismdm.profile.payload.PasscodePayload;
import com.to.auralismdm.profile.payload.Payload;
import com.to.auralismdm.profile.payload.RestrictionsPayload;
import com.to.auralismdm.profile.payload.RootCertificatePayload;
import com.to.auralismdm.profile.payload.ScepPayload;
import com.to.auralismdm.profile.payload.WebClipPayload;
import com.to.auralismdm.profile.payload.WifiPayload;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PayloadInstallerFactory {
	/**
	 * The unchecked warning comes from Arrays.asList creating a generic array of Class objects.
	 */
	@SuppressWarnings("unchecked")
	private final Set<Class<? extends Payload>> supportedClasses = new HashSet<>(Arrays.asList(
			DummyPayload.class, ExchangePayload.class, MdmPayload.class, PasscodePayload.class,
			RestrictionsPayload.class, RootCertificatePayload.class, ScepPayload.class,
			WebClipPayload.class, WifiPayload.class));

	/**
	 * The return type is the raw PayloadInstaller, so a caller can pass a plain Payload to install
	 * without a cast. Each call builds a new installer and keeps no cache.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Payload> PayloadInstaller getPayloadInstaller(T payload, Context context)
			throws UnsupportedPayloadException {
		Class<? extends Payload> cls = payload.getClass();

		if (cls.equals(DummyPayload.class)) {
			return new DummyPayloadInstaller();
		} else if (cls.equals(ExchangePayload.class)) {
			Device device = AuralisAgent.getInstance(context).getDevice();
			return new ExchangePayloadInstaller(device);
		} else if (cls.equals(MdmPayload.class)) {
			AuralisAgent auralisAgent = AuralisAgent.getInstance(context);
			return new MdmPayloadInstaller(auralisAgent);
		} else if (cls.equals(PasscodePayload.class)) {
			// This branch looks up the agent with the application context, while the other
			// branches pass the given context. The installer itself still receives the original
			// context for scheduling.
			PasswordPolicy passwordPolicy = AuralisAgent.getInstance(context.getApplicationContext()).getDevice().getDevicePolicy().getPasswordPolicy();
			return new PasscodePayloadInstaller(passwordPolicy, context);
		} else if (cls.equals(RestrictionsPayload.class)) {
			DevicePolicy devicePolicy = AuralisAgent.getInstance(context).getDevice().getDevicePolicy();
			return new RestrictionsPayloadInstaller(devicePolicy, context);
		} else if (cls.equals(RootCertificatePayload.class)) {
			Device device = AuralisAgent.getInstance(context).getDevice();
			// A fresh CA store is created per call and used only to compare with an already stored
			// certificate.
			AndroidCAStore caStore = new AndroidCAStore();
			return new RootCertificatePayloadInstaller(device, caStore);
		} else if (cls.equals(ScepPayload.class)) {
			Device device = AuralisAgent.getInstance(context).getDevice();
			return new ScepPayloadInstaller(device, new UrlConnectionTransportFactory(context));
		} else if (cls.equals(WebClipPayload.class)) {
			return new WebClipPayloadInstaller(context);
		} else if (cls.equals(WifiPayload.class)) {
			// The Wi-Fi service is obtained from the application context rather than from the
			// given context.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return new WifiPayloadInstaller(wm);
		} else {
			// The message includes Class.toString, for example "unknown type class
			// com.example.Foo".
			throw new UnsupportedPayloadException("unknown type " + cls.toString());
		}
	}

	public boolean isSupported(Payload payload) {
		return supportedClasses.contains(payload.getClass());
	}
}
