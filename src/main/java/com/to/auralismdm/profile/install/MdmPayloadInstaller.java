/*
 * On install, stores the server and topic from an MDM payload in the agent's shared preferences.
 * On remove, only starts the agent's asynchronous check-out and leaves the stored values in place.
 */
package com.to.auralismdm.profile.install;

import android.content.SharedPreferences;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.profile.payload.MdmPayload;

public class MdmPayloadInstaller extends AbstractPayloadInstaller<MdmPayload> {

	private AuralisAgent auralisAgent;

	public MdmPayloadInstaller(AuralisAgent auralisAgent) {
		this.auralisAgent = auralisAgent;
	}

	@Override
	public void install(MdmPayload payload) {
		Log.i(AuralisAgent.TAG, "install mdm payload");
		SharedPreferences prefs = auralisAgent.getSharedPreferences();
		// All edits happen under the agent's shared edit lock. commit writes synchronously before
		// the lock is released, so other writers holding the same lock see either all three
		// changes or none.
		synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(AuralisAgent.PREF_MDM_SERVER, payload.getServer());
			// The payload's topic is stored under the sender ID key.
			prefsEditor.putString(AuralisAgent.PREF_FCM_SENDER_ID, payload.getTopic());
			// The stored token is cleared every time the server and sender ID are written.
			prefsEditor.remove(AuralisAgent.PREF_FCM_TOKEN);
			prefsEditor.commit();
		}
	}

	@Override
	public void remove(MdmPayload payload) {
		auralisAgent.checkOutAsync();
	}
}
