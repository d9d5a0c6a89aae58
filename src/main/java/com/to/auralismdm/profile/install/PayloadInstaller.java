package com.to.auralismdm.profile.install;

import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.payload.Payload;

/**
 * One implementation exists per payload class; remove declares no checked exception, so failures
 * there surface unchecked.
 */
public interface PayloadInstaller<T extends Payload> {
	/**
	 * Installs a payload.
	 *
	 * @param payload the payload
	 */
	void install(T payload) throws PayloadInstallationFailedException;

	/**
	 * Removes a payload.
	 *
	 * @param payload the payload
	 */
	void remove(T payload);

	/**
	 * Replaces one payload with another.
	 *
	 * @param fromPayload The old payload
	 * @param toPayload The new payload
	 */
	void replace(T fromPayload, T toPayload) throws PayloadInstallationFailedException;
}
