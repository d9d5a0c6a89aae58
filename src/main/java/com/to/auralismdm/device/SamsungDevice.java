/*
 * Specializes the generic device for Samsung Knox: certificates, private keys, app removal and
 * Exchange accounts go through the EnterpriseDeviceManager obtained at construction, and device
 * policy becomes a lazily created SamsungDevicePolicy sharing that manager. Certificate and key
 * installs write to the Knox keystore first, then to the app's own store, and announce success
 * with an ACTION_CERT_INSTALLED broadcast. An Exchange account needs the private key stored under
 * "auralis " plus its email; if that key is absent, the account waits in pendingAccounts until
 * installPrivateKey receives that alias. Removals touch the Knox keystore only while the device
 * admin is active, and pendingAccounts and the cached policy are only touched inside synchronized
 * methods.
 */
package com.to.auralismdm.device;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.app.App;
import com.to.auralismdm.app.AppManager;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.device.policy.SamsungDevicePolicy;
import com.to.auralismdm.profile.entity.ExchangeAccount;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SamsungDevice extends GenericDevice {
    /**
     * Set once in the constructor and handed to the SamsungDevicePolicy built in getDevicePolicy,
     * so both use the same manager.
     */
    private EnterpriseDeviceManager edm;

    public SamsungDevice(Context context) {
        super(context);
        edm = getEdm(context);
    }

    public static EnterpriseDeviceManager getEdm(Context context) {
        return EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Requires an activated license; the two-argument form with false checks only that the Knox
     * API is present.
     */
    public static boolean isAvailable(Context context) {
        return isAvailable(context, true);
    }

    /**
     * Returns false when getAPILevel reports -1 or throws a RuntimeException; otherwise the
     * license is checked only if needsLicense is true, so (context, false) returns true on an
     * unlicensed device that has a Knox API level.
     */
    public static boolean isAvailable(Context context, boolean needsLicense) {
        try {
            int level = EnterpriseDeviceManager.getAPILevel();

            if (level == -1) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }

        return !needsLicense || isLicenseActivated(context);
    }

    /**
     * Probes the license with a device security query: a normal return counts as activated and any
     * RuntimeException counts as not; the query's own result is ignored.
     */
    public static boolean isLicenseActivated(Context context) {
        EnterpriseDeviceManager edm = getEdm(context);

        try {
            edm.getDeviceSecurityPolicy().isExternalStorageEncrypted();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public synchronized void disableForcedAppStop() {
        try {
            edm.getApplicationPolicy().addPackagesToForceStopBlackList(Arrays.asList("com.to.auralismdm"));
        } catch (RuntimeException e) {
            // Security failures, direct or as the cause, are only logged here; every
            // RuntimeException is still rethrown to the caller.
            if (e instanceof SecurityException || e.getCause() instanceof SecurityException) {
                Log.e(AuralisAgent.TAG, "Could not add auralis to force stop blacklist", e);
            }
            throw e;
        }
    }

    /**
     * The addCert call and the broadcast happen only after the Knox install call returns; an
     * encoding failure is wrapped in RuntimeException, as the Device contract requires.
     */
    @Override
    public synchronized void installCert(final String alias, final X509Certificate certificate, boolean credential) {
        try {
            edm.getCertificateProvisioning().installCertificateToKeystore("CERT", certificate.getEncoded(), alias, null, 0x1);
            addCert(alias, certificate);

            // Receivers get success=true and the alias as name; this is sent after addCert
            // returns, whatever its boolean result.
            Intent intent = new Intent(AuralisAgent.ACTION_CERT_INSTALLED);
            intent.putExtra("success", true);
            intent.putExtra("name", alias);
            context.sendBroadcast(intent);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The PKCS#12 built from key and chain is installed into Knox with the caller's password,
     * reused for any waiting Exchange account, and the key is then also saved in the app keystore.
     */
    @Override
    public synchronized void installPrivateKey(String alias, PrivateKey key, char[] password, Certificate[] chain) {
        byte[] encoded = createPkcs12(alias, key, chain, password);

        edm.getCertificateProvisioning().installCertificateToKeystore("PKCS12", encoded, alias, new String(password), 0x4);

        // An Exchange account registered before its key arrived is completed here, once, with the
        // same PKCS#12 bytes and password.
        if (pendingAccounts.containsKey(alias)) {
            ExchangeAccount account = pendingAccounts.remove(alias);
            doAddExchangeAccount(account, encoded, password);
        }

        // This runs after the Knox install and any pending account, so a KeyStoreException or
        // IOException surfaces as RuntimeException with those steps already done and no broadcast
        // sent.
        try {
            KeyStore keyStore = getKeyStore();
            keyStore.setKeyEntry(alias, key, password, chain);
            saveKeyStore(keyStore);
        } catch (KeyStoreException | IOException e) {
            throw new RuntimeException(e);
        }

        Intent intent = new Intent(AuralisAgent.ACTION_CERT_INSTALLED);
        intent.putExtra("success", true);
        intent.putExtra("name", alias);
        context.sendBroadcast(intent);
    }

    /**
     * Always removes from the superclass store first; Knox is touched only while the admin is
     * active and an entry with exactly this alias exists.
     */
    @Override
    public synchronized void removeCert(String alias) {
        super.removeCert(alias);

        if (!getDevicePolicy().isAdminActive()) {
            // Remove certificate only when it is under auralis control
            return;
        }

        CertificateInfo info = getCertificateInfo(alias);

        if (info == null) {
            return;
        }

        edm.getCertificateProvisioning().deleteCertificateFromKeystore(info, 0x7);
    }

    /**
     * Same sequence as removeCert, but the Knox delete uses a different keystore selector.
     */
    @Override
    public synchronized void removePrivateKey(String alias) {
        super.removePrivateKey(alias);

        if (!getDevicePolicy().isAdminActive()) {
            // Remove certificate only when it is under auralis control
            return;
        }

        CertificateInfo info = getCertificateInfo(alias);

        if (info == null) {
            return;
        }
        edm.getCertificateProvisioning().deleteCertificateFromKeystore(info, 0x6);
    }

    /**
     * Knox private keys whose alias starts with auralis are removed first; a RuntimeException
     * there is only logged so that super.reset still runs.
     */
    @Override
    public void reset() {
        try {
            removePrivateKeys("auralis");

        } catch (RuntimeException e) {
            Log.e(AuralisAgent.TAG, "Failed to remove private keys", e);
        }

        super.reset();
    }

    /**
     * Same guarded private-key cleanup as reset, so a Knox failure never blocks the superclass
     * checkout cleanup.
     */
    @Override
    public void onBeforeCheckOut() {
        try {
            removePrivateKeys("auralis");

        } catch (RuntimeException e) {
            Log.e(AuralisAgent.TAG, "Failed to remove private keys", e);
        }

        super.onBeforeCheckOut();
    }

    /**
     * Created on first call and cached in the inherited field; synchronized so that concurrent
     * callers share one instance.
     */
    @Override
    public synchronized DevicePolicy getDevicePolicy() {
        if (devicePolicy != null) {
            return devicePolicy;
        } else {
            devicePolicy = new SamsungDevicePolicy(context, edm);
            return devicePolicy;
        }
    }

    /**
     * Exchange accounts waiting for their private key, keyed by the alias addExchangeAccount
     * computes; a second account for the same alias replaces the first.
     */
    private HashMap<String, ExchangeAccount> pendingAccounts = new HashMap<String, ExchangeAccount>();

    @Override
    public synchronized void addExchangeAccount(ExchangeAccount account) {
        final String alias = "auralis " + account.getEmailAddress();
        PrivateKeyResult result = getPrivateKey(alias);

        // No key yet: the account is parked and installPrivateKey for that alias completes it, so
        // nothing is added to Knox now.
        if (result == null) {
            pendingAccounts.put(alias, account);
            return;
        }

        // The stored key is re-exported as PKCS#12 under a fixed PIN, which doAddExchangeAccount
        // passes on as the certificate password.
        char[] pin = "secret".toCharArray();
        byte[] encoded = createPkcs12(alias, result.getKey(), result.getChain(), pin);

        doAddExchangeAccount(account, encoded, pin);
    }

    @Override
    public synchronized void removeApplication(App app) {
        boolean uninstalled = false;

        // Apps that are not installed or not managed skip the Knox uninstall and go straight to
        // the superclass removal below.
        if (!app.isInstalled(context) || !AppManager.getInstance(context).isAppManaged(app)) {
            // We don't remove manually installed application
        } else {
            try {
                ApplicationPolicy appPolicy= edm.getApplicationPolicy();

                // Only a SecurityException, direct or as the cause, is tolerated, and it leaves
                // uninstalled false; any other RuntimeException propagates.
                uninstalled = appPolicy.uninstallApplication(app.identifier, false);
            } catch (RuntimeException e) {
                if (!(e instanceof SecurityException || e.getCause() instanceof SecurityException)) {
                    throw e;
                }
                Log.w(AuralisAgent.TAG, "Uninstallation of application '" + app.identifier + "' failed: " +
                        "SecurityException", e);
            }
        }

        // A successful Knox uninstall only drops the app from AppManager; every other case,
        // including a false return or a tolerated failure, falls back to the superclass removal.
        if (uninstalled) {
            AppManager.getInstance(context).remove(app);
        } else {
            super.removeApplication(app);
        }
    }

    /**
     * Deletes every Knox EAS account whose email equals the given one; with no accounts configured
     * it returns before the broadcast, otherwise the broadcast is sent even if nothing matched.
     */
    @Override
    public synchronized void removeExchangeAccount(ExchangeAccount account) {
        ExchangeAccountPolicy ep = edm.getExchangeAccountPolicy();
        Account[] eas = ep.getAllEASAccounts();

        if(eas== null) {
            Log.i(AuralisAgent.TAG, "no Exchange Account configured");
            return;
        }
        for(Account ac: eas){
            if (ac.emailAddress.equals(account.getEmailAddress())) {
                ep.deleteAccount(ac.id);
            }
        }
        ep.sendAccountsChangedBroadcast();
    }

    /**
     * Maps the profile account onto a Knox ExchangeAccount, attaches the PKCS#12 bytes and their
     * password, then adds it and sends an accounts-changed broadcast.
     */
    private void doAddExchangeAccount(ExchangeAccount a, byte[] certificateData, char[] password) {
        ExchangeAccountPolicy ep = edm.getExchangeAccountPolicy();
        com.samsung.android.knox.accounts.ExchangeAccount ac =
                new com.samsung.android.knox.accounts.ExchangeAccount(
                        a.getEmailAddress(),
                        a.getUsername(),
                        a.getDomain(),
                        a.getServer(), null);
        ac.displayName = a.getDisplayName();
        // These sync, protocol and calendar values are the same for every account; only identity,
        // display name and the SSL flag come from the profile.
        ac.syncLookback = 5;
        ac.syncInterval = -2;
        ac.protocolVersion = "12.0";
        ac.useSSL = a.isUseSSL();
        ac.acceptAllCertificates = false;
        ac.periodCalendar = 7;
        ac.certificateData = certificateData;
        ac.certificatePassword = new String(password);
        ep.addNewAccount(ac);
        ep.sendAccountsChangedBroadcast();
    }

    /**
     * Linear scan of the Knox keystore that returns the first entry whose alias matches exactly,
     * or null when none does.
     */
    private CertificateInfo getCertificateInfo(String alias) {
        CertificateProvisioning cert = edm.getCertificateProvisioning();

        List<CertificateInfo> infos = cert.getCertificatesFromKeystore(0x7);
        for (CertificateInfo ci : infos.toArray(new CertificateInfo[0])) {
            if (ci.getAlias().equals(alias)) {
                return ci;
            }
        }
        return null;
    }
    /**
     * Treats alias as a prefix, so any entry whose name begins with it qualifies, but only entries
     * that report a private key are removed.
     */
    private synchronized void removePrivateKeys(String alias) {
        if (!getDevicePolicy().isAdminActive()) {
            // Remove certificate only when it is under auralis control
            return;
        }
        List<CertificateInfo> certificateInfos = edm.getCertificateProvisioning().getCertificatesFromKeystore(0x7);
        // The loop walks a fresh array copied before any deletion; each removal goes through
        // removePrivateKey, which also clears the superclass store.
        for (CertificateInfo info : certificateInfos.toArray(new CertificateInfo[0])) {
            String a = info.getAlias();
            if (a.startsWith(alias) && info.getHasPrivateKey()) {
                removePrivateKey(a);
            }
        }
    }
}
