package com.to.auralismdm.device;

import android.annotation.SuppressLint;

import com.to.auralismdm.app.App;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.profile.entity.ExchangeAccount;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Operations the agent runs on a managed device: apps, certificates, private keys, Exchange
 * accounts and policy. Certificate and key methods report failure by throwing RuntimeException,
 * not by a checked exception.
 */
public interface Device {
    /**
     * Fixed alias for the CA certificate. Entries already stored under it are only found again
     * while this value stays the same.
     */
    String CERT_ALIAS_CA = "auralis CA";
    /**
     * <p>Installs the given app</p>
     *
     * @param app the application to install
     */
    void installApplication(App app);

    /**
     * <p>Removes the given app</p>
     *
     * @param app The app to be uninstalled
     */
    void removeApplication(App app);

    DevicePolicy getDevicePolicy();

    /**
     * <p>Should check which apps are managed by auralis ({@link com.to.auralismdm.app.AppManager})
     * and return a list of them</p>
     *
     * @return list of all apps managed by auralis
     */
    List<App> getManagedApps();

    float getBatteryLevel();

    boolean isRolledOut();

    /**
     * <p>Checks whether a CA certificate is in the Android CA store</p>
     *
     * @param certificate certificate to check for existence in Certificate store
     * @return if the certificate is in the Android CA store
     */
    boolean isCertInAndroidCAStore(X509Certificate certificate);

    String getModelName();

    String getDeviceName();

    /**
     * Return the official Android Version
     * Example: "6.0"
     *
     * @return official Android version description
     */
    String getVersion();

    /**
     * Reading hardware identifiers needs a runtime permission. The lint suppressions only silence
     * warnings, so implementations still have to cope with the permission being absent.
     */
    @SuppressWarnings("unused")
    @SuppressLint({"HardwareIds", "MissingPermission"})
    String getMeid();

    @SuppressLint({"HardwareIds", "MissingPermission"})
    String getImei();

    @SuppressWarnings("unused")
    String getImeiOrMeid();

    /**
     * @return serial number of device
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    String getSerial();

    /**
     * <p>Method for obtaining a privatekey</p>
     *
     * @param alias alias of the privatekey/certificate
     * @return the private key and all certificates in the chain if found, null if not found
     */
    PrivateKeyResult getPrivateKey(String alias);

    /**
     * <p>Triggers import of certificate</p>
     * <p>throw a {@link RuntimeException} if there's an error</p>
     *
     * @param alias       alias of certificate
     * @param certificate certificate itself
     * @param credential  if certificate should be a credential
     */
    void installCert(String alias, X509Certificate certificate, boolean credential);

    /**
     * <p>Add certificate to java keystore</p>
     *
     * @param alias       certificate alias
     * @param certificate certificate itself
     * @return if successful
     */
    boolean addCert(String alias, X509Certificate certificate);

    /**
     * <p>Removes a certificate from java keystore</p>
     *
     * @param alias alias of certificate
     */
    void removeCert(String alias);

    /**
     * <p>Triggers import of privatekey</p>
     * <p>Throws a {@link RuntimeException} if the import was unsuccessful</p>
     *
     * @param alias    alias of the private key
     * @param key      private key itself
     * @param password private key password
     * @param chain    certificate chain of private key, first element should be the main cert
     */
    void installPrivateKey(String alias, PrivateKey key, char[] password, Certificate[] chain);

    /**
     * <p>Triggers removal of private key</p>
     *
     * @param alias alias of certificate
     */
    void removePrivateKey(String alias);

    /**
     * An implementation may defer the account until the matching private key exists, as
     * SamsungDevice does.
     */
    void addExchangeAccount(ExchangeAccount account);

    void removeExchangeAccount(ExchangeAccount account);

    String getUDID();

    KeyStore getKeyStore();

    /**
     * Throws KeyStoreException when the keystore cannot be read.
     */
    Certificate getCaCert() throws KeyStoreException;

    /**
     * <p>Removes the installed apps and certificates and resets restrictions.</p>
     */
    void reset();

    /**
     * <p>Cleans up certificates and apps before the device is checked out</p>
     */
    void onBeforeCheckOut();

    /**
     * Add an alias to the unremoveable key aliases.
     */
    @SuppressWarnings("UnusedDeclaration")
    void addUnremoveableKeyAlias(String alias);
}
