/*
 * PayloadException subtype for a failed removal. Each of its four constructors forwards unchanged
 * to the matching parent constructor, which builds the message and keeps the payload.
 */
package com.to.auralismdm.profile.exception;

import com.to.auralismdm.profile.payload.Payload;

public class PayloadRemovalFailedException extends PayloadException {
	public PayloadRemovalFailedException(Payload payload) {
		super(payload);
	}

	public PayloadRemovalFailedException(Payload payload, String detailMessage) {
		super(payload, detailMessage);
	}

	public PayloadRemovalFailedException(Payload payload, String detailMessage,
			Throwable throwable) {
		super(payload, detailMessage, throwable);
	}

	public PayloadRemovalFailedException(Payload payload, Throwable throwable) {
		super(payload, throwable);
	}
}
