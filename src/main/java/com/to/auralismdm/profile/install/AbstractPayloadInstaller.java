/*
 * Base class for the typed installers. Its default replace calls install with the first payload
 * and never reads the second, so subclasses supply only install and remove.
 */
package com.to.auralismdm.profile.install;

import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.payload.Payload;

public abstract class AbstractPayloadInstaller<T extends Payload> implements PayloadInstaller<T> {

	@Override
	public void replace(T from, T to)
			throws PayloadInstallationFailedException {
		install(from);
	}

}
