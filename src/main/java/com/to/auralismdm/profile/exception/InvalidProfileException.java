/*
 * Checked exception whose constructors forward an optional message and cause to Exception. It is
 * the parent of InvalidProfileTypeException.
 */
package com.to.auralismdm.profile.exception;

public class InvalidProfileException extends Exception {

	public InvalidProfileException() {
	}

	public InvalidProfileException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidProfileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidProfileException(Throwable throwable) {
		super(throwable);
	}

}
