package com.to.auralismdm.device.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

/**
 * Wrapper over DevicePolicyManager password rules for one admin. From Android 10 on, every setter
 * silently does nothing and isPasswordSufficient returns true, so callers get no error there.
 */
@SuppressWarnings("unused")
public class PasswordPolicy {
    private final DevicePolicyManager dpm;
    private final ComponentName deviceAdmin;

    public PasswordPolicy(ComponentName deviceAdmin, DevicePolicyManager dpm) {
        this.deviceAdmin = deviceAdmin;
        this.dpm = dpm;
    }

    /**
     * Always true on Android 10 and later, so it cannot gate anything on password strength there.
     */
    public boolean isPasswordSufficient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isActivePasswordSufficient is deprecated and not allowed to call in Android 10
            return true;
        } else {
            return dpm.isActivePasswordSufficient();
        }
    }

    public void setPasswordQuality(int quality) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordQuality(deviceAdmin, quality);
        }
    }

    public void setPasswordMinimumLength(int length) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumLength(deviceAdmin, length);
        }
    }

    public void setPasswordMinimumLetters(int letters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumLetters(deviceAdmin, letters);
        }

    }

    public void setPasswordHistoryLength(int len) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordHistoryLength(deviceAdmin, len);
        }

    }

    /**
     * A value of 0 means the device is never wiped after failed attempts.
     */
    public void setMaximumFailedPasswordsForWipe(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setMaximumFailedPasswordsForWipe(deviceAdmin, num);
        }

    }

    public void setPasswordMinimumLowerCase(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumLowerCase(deviceAdmin, num);
        }

    }

    public void setPasswordMinimumNonLetter(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumNonLetter(deviceAdmin, num);
        }

    }

    public void setPasswordMinimumNumeric(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumNumeric(deviceAdmin, num);
        }

    }

    public void setPasswordMinimumSymbols(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumSymbols(deviceAdmin, num);
        }

    }

    public void setPasswordMinimumUpperCase(int num) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordMinimumUpperCase(deviceAdmin, num);
        }

    }

    /**
     * The expiration timeout is in milliseconds, and 0 means the password never expires.
     */
    public void setPasswordTimeout(long timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // password restrictions are deprecated and not allowed to call in Android 10
            return;
        } else {
            dpm.setPasswordExpirationTimeout(deviceAdmin, timeout);
        }

    }

    @SuppressWarnings("deprecation")
    public boolean resetPassword(String password) {
        return dpm.resetPassword(password, 0);
    }

    /**
     * Resets each limit to UNSPECIFIED or 0, which means no requirement. The expiration timeout is
     * left as it is. On Android 10 and later every call here does nothing.
     */
    public void reset() {
        setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        setMaximumFailedPasswordsForWipe(0);
        setPasswordHistoryLength(0);
        setPasswordMinimumLength(0);
        setPasswordMinimumLetters(0);
        setPasswordMinimumLowerCase(0);
        setPasswordMinimumNonLetter(0);
        setPasswordMinimumNumeric(0);
        setPasswordMinimumSymbols(0);
        setPasswordMinimumUpperCase(0);
    }
}
