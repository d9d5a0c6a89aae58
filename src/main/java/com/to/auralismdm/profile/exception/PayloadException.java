/*
 * Checked exception that keeps the Payload whose handling failed, available through getPayload.
 * The message depends on the constructor: a default text built from the payload's string form, the
 * payload type in brackets before the given detail, or only the cause's message.
 */
package com.to.auralismdm.profile.exception;

import com.to.auralismdm.profile.payload.Payload;

public class PayloadException extends Exception {
	private final Payload payload;

	public PayloadException(Payload payload) {
		// A null payload is concatenated as the text "null" here. The bracketed constructors below
		// instead call getType and throw NullPointerException on null.
		super("installation of payload '" + payload + "' failed");
		this.payload = payload;
	}

	public PayloadException(Payload payload, String detailMessage) {
		// A payload of type T with detail "bad" gives the message "[T] bad".
		super("[" + payload.getType() + "] " + detailMessage);
		this.payload = payload;
	}

	public PayloadException(Payload payload, String detailMessage, Throwable throwable) {
		super("[" + payload.getType() + "] " + detailMessage, throwable);
		this.payload = payload;
	}

	public PayloadException(Payload payload, Throwable throwable) {
		super(throwable);
		this.payload = payload;
	}

	public Payload getPayload() {
		return payload;
	}
}
