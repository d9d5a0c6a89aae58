/*
 * Checked exception that PayloadInstallerFactory.getPayloadInstaller throws for an unmatched
 * payload class. It has no no-argument constructor.
 */
package com.to.auralismdm.profile.exception;

public class UnsupportedPayloadException extends Exception {
	public UnsupportedPayloadException(String msg) {
		super(msg);
	}

	public UnsupportedPayloadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnsupportedPayloadException(Throwable throwable) {
		super(throwable);
	}
}
