/*
 * Stand-in for the Knox SDK's ExchangeAccountPolicy (Samsung devices only; not served by any
 * registry here). Every call throws SecurityException, as on a device without an active Knox
 * licence.
 */
package com.samsung.android.knox.accounts;

public class ExchangeAccountPolicy {
    public void addNewAccount(ExchangeAccount account) {
        throw noLicense();
    }

    public void deleteAccount(long id) {
        throw noLicense();
    }

    public Account[] getAllEASAccounts() {
        throw noLicense();
    }

    public void sendAccountsChangedBroadcast() {
        throw noLicense();
    }

    private static SecurityException noLicense() {
        return new SecurityException("No active Knox licence");
    }
}
