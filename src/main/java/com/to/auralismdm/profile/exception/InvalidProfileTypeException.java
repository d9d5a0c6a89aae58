/*
 * Subclass of InvalidProfileException that has only the implicit no-argument constructor.
 */
package com.to.auralismdm.profile.exception;

public class InvalidProfileTypeException extends InvalidProfileException {

}
