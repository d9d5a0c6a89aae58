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
		Log.i("com.to.auralis", "install mdm payload");
		SharedPreferences prefs = auralisAgent.getSharedPreferences();
		// Holding the shared edit lock keeps other editors of these preferences from interleaving;
		// commit writes synchronously.
		synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("mdm_server", payload.getServer());
			prefsEditor.putString("registration_project", payload.getTopic());
			// Clears the token stored alongside the previous server and topic.
			prefsEditor.remove("fcm_token");
			prefsEditor.commit();
		}
	}

	@Override
	public void remove(MdmPayload payload) {
		// Removal only starts an asynchronous check-out; the stored server and topic remain.
		auralisAgent.checkOutAsync();
	}
}
