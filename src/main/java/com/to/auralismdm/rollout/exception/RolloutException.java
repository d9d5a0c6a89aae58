/*
 * Checked exception for rollout errors; its four constructors pass the message and cause straight
 * on to Exception.
 */
package com.to.auralismdm.rollout.exception;

public class RolloutException extends Exception {

    public RolloutException() {
        super();
    }

    public RolloutException(String message) {
        super(message);
    }

    public RolloutException(String message, Throwable cause) {
        super(message, cause);
    }

    public RolloutException(Throwable cause) {
        super(cause);
    }
}
