package com.to.auralismdm.profile.exception;

/**
 * Checked exception for a profile identifier that has no stored profile.
 */
public class ProfileNotFoundException extends Exception {

	public ProfileNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
