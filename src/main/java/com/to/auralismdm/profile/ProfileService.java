/*
 * Installs one profile per incoming intent on the IntentService worker thread. The profile arrives
 * either as plist text or as a parcelled Profile. The outcome is reported by broadcasting
 * ACTION_PROFILE_INSTALL_FINISHED with SUCCESS, the profile IDENTIFIER and any EXTRA passed
 * through.
 */
package com.to.auralismdm.profile;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;

public class ProfileService extends IntentService {

	public static final String TAG = "com.to.auralis.profile";

	public static final String PROFILE = "profile";
	public static final String PROFILE_STRING = "profile_string";
	public static final String SUCCESS = "success";
	public static final String IDENTIFIER = "identifier";
	public static final String EXTRA = "extra";

	public ProfileService() {
		super("ProfileService");
	}

	@Override
	protected void onHandleIntent(Intent msg) {
		Intent intent = new Intent(AuralisAgent.ACTION_PROFILE_INSTALL_FINISHED);
		Profile profile = null;
		try {
			Log.i(TAG, "installing profile");
			// An intent carrying neither extra returns here, and no broadcast is sent at all.
			if (!(msg.hasExtra(PROFILE) || msg.hasExtra(PROFILE_STRING)))
				return;

			// When both extras are present, the text form wins.
			if (msg.hasExtra(PROFILE_STRING)) {
				profile = ProfileFactory.createProfile(msg.getStringExtra(PROFILE_STRING));
			} else {
				profile = msg.getParcelableExtra(PROFILE);
			}

			if (null == profile) {
				Log.e(TAG, "invalid profile");
				// Thrown so that the failure is broadcast like any other.
				throw new IllegalArgumentException("invalid profile");
			}

			if (msg.hasExtra(EXTRA))
				intent.putExtra(EXTRA, msg.getStringExtra(EXTRA));

			// Set only once a profile exists, so a failed parse is broadcast without an
			// identifier.
			intent.putExtra(IDENTIFIER, profile.identifier);

			Log.i(TAG, "installing profile " + profile);
			profile.install(getBaseContext());
			intent.putExtra(SUCCESS, true);
		} catch (Exception ex) {
			Log.e(TAG, "Installation of profile " + profile + " failed", ex);
			intent.putExtra(SUCCESS, false);
		}
		sendBroadcast(intent);
	}
}
