/*
 * Applies a passcode payload to the device's PasswordPolicy. install first sets a single password
 * quality, then copies every minimum and limit, and schedules ProfileEnforcer after 1000 ms.
 * remove resets the policy and schedules ProfileEnforcer after 60000 ms instead.
 */
package com.to.auralismdm.profile.install;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.policy.PasswordPolicy;
import com.to.auralismdm.profile.ProfileEnforcer;
import com.to.auralismdm.profile.payload.PasscodePayload;

public class PasscodePayloadInstaller extends AbstractPayloadInstaller<PasscodePayload> {
	private PasswordPolicy passwordPolicy;
	private Context context;

	public PasscodePayloadInstaller(PasswordPolicy passwordPolicy, Context context) {
		this.passwordPolicy = passwordPolicy;
		this.context = context;
	}

	@Override
	public void install(PasscodePayload payload) {
		Log.i(AuralisAgent.TAG, "installing passcode payload");
		setPasswordQuality(payload);
		setPasswordPolicy(payload);
		// The enforcer is scheduled 1 second after install, compared with 60 seconds after remove.
		ProfileEnforcer.schedule(context, 1000L);
	}

	/**
	 * The checks run from weakest to strongest and each later match overwrites the earlier one, so
	 * the strongest requirement wins. For example, minLength 6 with minNumeric 1 gives NUMERIC,
	 * adding minUppercase 1 gives ALPHANUMERIC, and adding minSymbols 1 gives COMPLEX.
	 */
	private void setPasswordQuality(PasscodePayload payload) {
		// Starting from UNSPECIFIED means a quality from an earlier payload does not carry over
		// when every minimum is zero.
		passwordPolicy.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		if (payload.getMinLength() > 0) {
			passwordPolicy.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
		}
		if (payload.getMinNumeric() > 0) {
			passwordPolicy.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
		}
		if (payload.getMinLowercase() > 0 || payload.getMinUppercase() > 0 || payload.getMinLetters() > 0) {
			passwordPolicy.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
		}
		if (payload.getMinSymbols() > 0) {
			passwordPolicy.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
		}
	}

	/**
	 * Copies each count unchanged, then converts the timeout from days to milliseconds. The 24L
	 * makes the product long, so 30 days becomes 30 × 86,400,000 = 2,592,000,000 ms, beyond int
	 * range, without overflow.
	 */
	private void setPasswordPolicy(PasscodePayload payload) {
		passwordPolicy.setPasswordMinimumLength(payload.getMinLength());
		passwordPolicy.setPasswordMinimumLetters(payload.getMinLetters());
		passwordPolicy.setPasswordHistoryLength(payload.getHistory());
		passwordPolicy.setMaximumFailedPasswordsForWipe(payload.getMaxFailedAttempts());
		passwordPolicy.setPasswordMinimumLowerCase(payload.getMinLowercase());
		passwordPolicy.setPasswordMinimumNonLetter(payload.getMinNonLetter());
		passwordPolicy.setPasswordMinimumNumeric(payload.getMinNumeric());
		passwordPolicy.setPasswordMinimumSymbols(payload.getMinSymbols());
		passwordPolicy.setPasswordMinimumUpperCase(payload.getMinUppercase());
		// timeout is given in days
		passwordPolicy.setPasswordTimeout(payload.getTimeout() * 24L * 60 * 60 * 1000);
	}

	@Override
	public void remove(PasscodePayload payload) {
		Log.i(AuralisAgent.TAG, "removing passcode payload");
		// Reset clears the requirements before enforcement runs again.
		passwordPolicy.reset();
		ProfileEnforcer.schedule(context, 60000L);
	}
}
