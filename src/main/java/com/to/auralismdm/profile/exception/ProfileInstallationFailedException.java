/*
 * Checked exception whose four constructors pass an optional message and cause to Exception. It
 * carries no payload, unlike the PayloadException family.
 */
package com.to.auralismdm.profile.exception;

public class ProfileInstallationFailedException extends Exception {
	public ProfileInstallationFailedException() {
	}

	public ProfileInstallationFailedException(String detailMessage) {
		super(detailMessage);
	}

	public ProfileInstallationFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ProfileInstallationFailedException(Throwable throwable) {
		super(throwable);
	}
}
