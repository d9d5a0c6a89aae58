/*
 * On install, passes a restrictions payload to DevicePolicy.handleRestrictions. On remove, it
 * passes a payload built from an empty dictionary instead. Both paths then schedule
 * ProfileEnforcer after 60000 ms.
 */
package com.to.auralismdm.profile.install;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.profile.ProfileEnforcer;
import com.to.auralismdm.profile.payload.RestrictionsPayload;

public class RestrictionsPayloadInstaller extends AbstractPayloadInstaller<RestrictionsPayload> {
	private DevicePolicy devicePolicy;
	private Context context;

	public RestrictionsPayloadInstaller(DevicePolicy devicePolicy, Context context) {
		this.devicePolicy = devicePolicy;
		this.context = context;
	}

	@Override
	public void install(RestrictionsPayload payload) {
		Log.i(AuralisAgent.TAG, "installing device restrictions");
		devicePolicy.handleRestrictions(payload);
		// Enforcement is scheduled one minute after the policy change.
		ProfileEnforcer.schedule(context, 60000L);
	}

	@Override
	public void remove(RestrictionsPayload payload) {
		Log.i(AuralisAgent.TAG, "removing device restrictions");
		// empty dict should set restrictions to false
		RestrictionsPayload emptyRestrictionsPayload = new RestrictionsPayload(new NSDictionary());
		devicePolicy.handleRestrictions(emptyRestrictionsPayload);
		// Removal uses the same one-minute delay as install.
		ProfileEnforcer.schedule(context, 60000L);
	}

}
