/*
 * Stand-in for the Knox SDK's ApplicationPolicy (Samsung devices only; not served by any registry
 * here). Every call throws SecurityException, as on a device without an active Knox licence.
 */
package com.samsung.android.knox.application;

import java.util.List;

public class ApplicationPolicy {
    public void addPackagesToForceStopBlackList(List<String> packageNames) {
        throw noLicense();
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        throw noLicense();
    }

    private static SecurityException noLicense() {
        return new SecurityException("No active Knox licence");
    }
}
