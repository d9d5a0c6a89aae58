/*
 * Checked exception with four constructors that pass an optional message and cause straight to
 * Exception. It adds no state of its own.
 */
package com.to.auralismdm.profile.exception;

public class InvalidPayloadException extends Exception {

    public InvalidPayloadException() {
    }

    public InvalidPayloadException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidPayloadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidPayloadException(Throwable throwable) {
        super(throwable);
    }

}
