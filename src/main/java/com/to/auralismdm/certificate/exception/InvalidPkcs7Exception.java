/*
 * Checked exception offering the four standard Exception constructors, each handing its message,
 * its cause or both unchanged to the superclass.
 */
package com.to.auralismdm.certificate.exception;

@SuppressWarnings("unused")
public class InvalidPkcs7Exception extends Exception {
    public InvalidPkcs7Exception() {
        super();
    }

    public InvalidPkcs7Exception(String message) {
        super(message);
    }

    public InvalidPkcs7Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPkcs7Exception(Throwable cause) {
        super(cause);
    }
}
