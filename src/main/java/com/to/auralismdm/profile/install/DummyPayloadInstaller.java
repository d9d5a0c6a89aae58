/*
 * Installer whose install and remove do nothing, and whose inherited replace therefore does
 * nothing either.
 */
package com.to.auralismdm.profile.install;

import com.to.auralismdm.profile.payload.DummyPayload;

public class DummyPayloadInstaller extends AbstractPayloadInstaller<DummyPayload> {
	@Override
	public void install(DummyPayload payload) {
	}

	@Override
	public void remove(DummyPayload payload) {
	}
}
