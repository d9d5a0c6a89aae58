/*
 * Installs a root certificate by parsing the payload's bytes as X.509 and passing it to
 * Device.installCert under the payload's certificate name. The install is skipped when the
 * AndroidCAStore already holds an equal certificate under that name. remove deletes the named
 * certificate from the device. A parse failure becomes PayloadInstallationFailedException carrying
 * the payload.
 */
package com.to.auralismdm.profile.install;

import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.certificate.AndroidCAStore;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.payload.RootCertificatePayload;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class RootCertificatePayloadInstaller extends AbstractPayloadInstaller<RootCertificatePayload> {
	private Device device;
	private AndroidCAStore androidCAStore;

	/**
	 * Package-private, so it is built only from this package, as PayloadInstallerFactory does.
	 */
	RootCertificatePayloadInstaller(Device device, AndroidCAStore androidCAStore) {
		this.device = device;
		this.androidCAStore = androidCAStore;
	}

	@Override
	public void install(RootCertificatePayload payload) throws PayloadInstallationFailedException {
		Log.i(AuralisAgent.TAG, "installing root cert " + payload.getCertificateName());
		try {
			byte[] installedContent = payload.getPayloadContent();
			ByteArrayInputStream payloadContent = new ByteArrayInputStream(installedContent);

			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// generateCertificate reads one certificate from the start of the stream. The cast
			// holds because the factory was requested for the X.509 type.
			X509Certificate installedCertificate = (X509Certificate) certFactory.generateCertificate(payloadContent);
			X509Certificate storedCertificate = (X509Certificate) androidCAStore.getCertificate(payload.getCertificateName());
			// Certificate.equals compares encoded forms, so reinstalling identical bytes is a
			// no-op. If the store returns null for an unknown name, the comparison is false and
			// the install goes ahead.
			if (!installedCertificate.equals(storedCertificate)) {
				device.installCert(payload.getCertificateName(), installedCertificate, true);
			}
		} catch (CertificateException e) {
			e.printStackTrace();
			// The parse error becomes the cause, and the exception's message is taken from it.
			throw new PayloadInstallationFailedException(payload, e);
		}
	}

	@Override
	public void remove(RootCertificatePayload payload) {
		Log.i(AuralisAgent.TAG, "removing root cert " + payload.getCertificateName());
		device.removeCert(payload.getCertificateName());
	}
}
