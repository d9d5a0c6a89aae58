/*
 * PayloadException subtype that RootCertificatePayloadInstaller throws for a failed install. Each
 * constructor forwards to the matching PayloadException constructor, so message format and the
 * kept payload come from there.
 */
package com.to.auralismdm.profile.exception;

import com.to.auralismdm.profile.payload.Payload;

public class PayloadInstallationFailedException extends PayloadException {
	public PayloadInstallationFailedException(Payload payload) {
		super(payload);
	}

	public PayloadInstallationFailedException(Payload payload, String detailMessage) {
		super(payload, detailMessage);
	}

	public PayloadInstallationFailedException(Payload payload, String detailMessage,
			Throwable throwable) {
		super(payload, detailMessage, throwable);
	}

	public PayloadInstallationFailedException(Payload payload, Throwable throwable) {
		super(payload, throwable);
	}
}
