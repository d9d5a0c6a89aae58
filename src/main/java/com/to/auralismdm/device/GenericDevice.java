/*
 * Reports device identifiers, name, OS version and battery level, and keeps a BouncyCastle "BKS"
 * key store in the app-private file "certs" for certificates and private keys. The store is loaded
 * once by getKeyStore and cached, and every write goes back to the file through saveKeyStore under
 * a password derived from ANDROID_ID. After a certificate or key is stored locally, it is handed
 * to InstallCertificateActivity for system installation. Depending on whether the agent is
 * visible, that hand-off opens the activity directly or posts a notification. Aliases in the
 * unremoveable sets are skipped by removeCert and removePrivateKey, and reset clears those sets
 * before wiping the store.
 */
package com.to.auralismdm.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.R;
import com.to.auralismdm.app.App;
import com.to.auralismdm.app.AppManager;
import com.to.auralismdm.certificate.InstallCertificateActivity;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.profile.entity.ExchangeAccount;
import org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.jce.interfaces.PKCS12BagAttributeCarrier;

public class GenericDevice implements Device {

	protected final Context context;
	/**
	 * Cached store, null until the first getKeyStore call; reset sets it back to null so the next
	 * access reloads from the file.
	 */
	private KeyStore keyStore;
	/**
	 * init seeds this with CERT_ALIAS_CA, so the CA certificate survives clearKeyStore unless
	 * reset has emptied the set first.
	 */
	private Set<String> unremoveableCertAliases = new HashSet<String>();
	private Set<String> unremoveableKeyAliases = new HashSet<String>();
	protected DevicePolicy devicePolicy;

	public GenericDevice(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * Called from the constructor and again at the end of reset, which re-protects the CA alias
	 * after reset cleared both sets.
	 */
	public void init() {
		addUnremoveableCertAlias(CERT_ALIAS_CA);
	}
	
	public void addUnremoveableCertAlias(String alias) {
		unremoveableCertAliases.add(alias);
	}

	@Override
	public void addUnremoveableKeyAlias(String alias) {
		unremoveableKeyAliases.add(alias);
	}

	@Override
	public String getModelName() {
		// Only the first character is upper-cased, e.g. manufacturer "samsung" and model "SM-X1"
		// give "Samsung SM-X1".
		return StringUtils.capitalize(Build.MANUFACTURER) + " " + Build.MODEL;
	}

	@SuppressLint("HardwareIds")
	@Override
	public String getImei() {
		// From Android 10 on, this returns null without touching telephony.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return null;
		}

		TelephonyManager telephonyManager = getTelephonyManager();
		// On Android 8 and 9 a missing READ_PHONE_STATE grant throws, while a SecurityException
		// raised by getImei itself yields null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				throw new RuntimeException(String.format("Permission %s missing", Manifest.permission.READ_PHONE_STATE));
			}

			try {
				return telephonyManager.getImei();
			} catch (SecurityException e) {
				// not critical: just return null
				return null;
			}
		} else {
			// Before Android 8, getDeviceId reports the MEID on CDMA phones, so CDMA returns null
			// here and getMeid covers that case.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				return null;
			} else {
				return telephonyManager.getDeviceId();
			}
		}
	}

	@Override
	public String getImeiOrMeid() {
		String imei = getImei();
		// An empty IMEI counts as absent, so the MEID is tried instead.
		if (imei != null && !imei.isEmpty()) {
			return imei;
		}
		return getMeid();
	}

	@SuppressLint("HardwareIds")
	@Override
	public String getMeid() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return null;
		}

		TelephonyManager telephonyManager = getTelephonyManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				throw new RuntimeException(String.format("Permission %s missing", Manifest.permission.READ_PHONE_STATE));
			}

			try {
				return telephonyManager.getMeid();
			} catch (SecurityException e) {
				// not critical: just return null
				return null;
			}
		} else {
			// Mirrors getImei: on GSM phones the device id is the IMEI, so null is returned.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				return null;
			} else {
				return telephonyManager.getDeviceId();
			}
		}
	}

	@Override
	public String getVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getDeviceName() {
		// Falls back to the model name when there is no Bluetooth adapter or its name is null or
		// empty.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return getModelName();
		}

		String name = bluetoothAdapter.getName();
		if (name == null || name.isEmpty()) {
			return getModelName();
		}

		return name;
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	@Override
	public String getSerial() {
		// Unlike getImei and getMeid, Android 10 and later yields an empty string here rather than
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return "";
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				throw new RuntimeException(String.format("Permission %s missing", Manifest.permission.READ_PHONE_STATE));
			}
			return Build.getSerial();
		} else {
			return Build.SERIAL;
		}
	}

	@Override
	public float getBatteryLevel() {
		// Registering a null receiver only returns the current sticky battery intent and
		// subscribes to nothing.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level == -1 || scale == -1) {
			return 50f; // Can't determine battery level; return mock value
		}

		// For example, level 37 and scale 50 give 37 / 50 * 100 = 74.0.
		return (float) level / (float) scale * 100.0F;
	}

	@SuppressLint("HardwareIds")
	@Override
	public String getUDID() {
		// This value also seeds the key store password, so a changed ANDROID_ID makes the "certs"
		// file unreadable with the current password.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public synchronized boolean addCert(String name, X509Certificate cert) {
		KeyStore keyStore;
		try {
			keyStore = getKeyStore();
			keyStore.setCertificateEntry(name, cert);
			saveKeyStore(keyStore);

			return true;
		} catch (KeyStoreException | IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized void installCert(String alias, X509Certificate caCert, boolean force) {
		try {
			// The addCert result is ignored, so the certificate goes into the local store before
			// the system store is checked.
			addCert(alias, caCert);
			// If an equal certificate already exists in the system CA store, success is broadcast
			// at once with no user step; otherwise the install UI flow starts with the DER bytes
			// and no password.
			if (isCertInAndroidCAStore(caCert)) {
                // already in the system CA store: notify caller now
                Intent intent = new Intent(AuralisAgent.ACTION_CERT_INSTALLED);
                intent.putExtra("success", true);
                intent.putExtra("name", alias);
                context.sendBroadcast(intent);
            } else {
                startCertInstallation("CERT", caCert.getEncoded(), alias, null, force);
            }
		} catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void installPrivateKey(String name, PrivateKey pk, char[] kspw, Certificate[] chain) {
		// Outside the try, so a RuntimeException from loading the store propagates unchanged.
		KeyStore keyStore = getKeyStore();
		try {
			// The key is saved locally under kspw, then repackaged as PKCS12 and always sent to
			// installation with force set to true.
			keyStore.setKeyEntry(name, pk, kspw, chain);
			saveKeyStore(keyStore);
		} catch (KeyStoreException | IOException e) {
			throw new RuntimeException(e);
		}

		byte[] pk12 = createPkcs12(name, pk, chain, kspw);
		startCertInstallation("PKCS12", pk12, name, kspw, true);
	}
	
	@Override
	public boolean isRolledOut() {
		// Reads the "rolled_out" flag, which defaults to false when it was never written.
		SharedPreferences sharedPreferences = AuralisAgent.getInstance(context).getSharedPreferences();
		return sharedPreferences.getBoolean("rolled_out", false);
	}

	@Override
	public void removeCert(String alias) {
		// Protected aliases are ignored silently, with no log and no error.
		if (isCertUnremoveable(alias)) {
			return;
		}
		
		removeFromKeyStore(alias);
	}

	@Override
	public void removePrivateKey(String alias) {
		if (isKeyUnremoveable(alias)) {
			return;
		}
		
		removeFromKeyStore(alias);
	}

	@Override
	public PrivateKeyResult getPrivateKey(String name) {
		KeyStore keyStore = getKeyStore();

		try {
			// A missing alias yields null. Each chain element is cast to X509Certificate, and the
			// key is read with the fixed password "secret".
			if (!keyStore.containsAlias(name)) {
				Log.e(AuralisAgent.TAG, "no key with alias " + name + " found");
				return null;
			}
			List<X509Certificate> resultChain = new LinkedList<>();
			for(Certificate currCert : keyStore.getCertificateChain(name)) {
				resultChain.add((X509Certificate)currCert);
			}
			PrivateKey prk = (PrivateKey)keyStore.getKey(name, "secret".toCharArray());
			return new PrivateKeyResult(prk, resultChain.toArray(new X509Certificate[resultChain.size()]));
		} catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized KeyStore getKeyStore() {
		if (keyStore != null) {
			return keyStore;
		}

		KeyStore keyStore;
		try {
			// Uses the "SC" provider; an unknown type or provider ends in the RuntimeException
			// below.
			keyStore = KeyStore.getInstance("BKS", "SC");

			try {
				try (FileInputStream in = context.openFileInput("certs")) {
					// A missing file falls through to an empty store, which gets written to disk
					// only on the first save.
					keyStore.load(in, getKeystorePassword());
				} catch (FileNotFoundException e) {
					// No existing key store => Create new (empty) key store
					keyStore.load(null, null);
				} catch (IOException e) {
					// Can't load key store with current password => migrate from old keystore password
					try (FileInputStream in = context.openFileInput("certs")) {
						// Any IOException from the first load is treated as a wrong password. The
						// retry uses the older password, and the save re-encrypts the file under
						// the current one.
						keyStore.load(in, getPreviousKeystorePassword());
						saveKeyStore(keyStore);
					}
				}
			} catch (EOFException e) {
				// unreadable key store file: drop it and check out
				new File(context.getFilesDir(), "certs").delete();
				AuralisAgent.getInstance(context).checkOutAsync();

				throw new RuntimeException(e);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException | IOException e) {
			// On every failure the field stays null, so the next call tries loading again.
			throw new RuntimeException(e);
		}

		// Cached only after a successful load.
		this.keyStore = keyStore;
		return keyStore;
	}

	@Override
	public synchronized DevicePolicy getDevicePolicy() {
		if (devicePolicy != null) {
			return devicePolicy;
		}
		// Created on first request; synchronized so concurrent callers share one instance.
		devicePolicy = new DevicePolicy(context);
		return devicePolicy;
	}

	@Override
	public Certificate getCaCert() throws KeyStoreException {
		KeyStore ks = getKeyStore();
		// Null when the store has no entry under CERT_ALIAS_CA.
		return ks.getCertificate(CERT_ALIAS_CA);
	}

	@Override
	public void installApplication(App app) {
		AppManager.getInstance(context).install(app);
	}

	@Override
	public void removeApplication(App app) {
		AppManager.getInstance(context).uninstall(app);
	}

	@Override
	public List<App> getManagedApps() {
		return AppManager.getInstance(context).getManagedApps();
	}

	@Override
	public void addExchangeAccount(ExchangeAccount account) {
		// stub
	}

	@Override
	public void removeExchangeAccount(ExchangeAccount account) {
		// stub
	}

	@Override
	public synchronized void reset() {
		// The sets must be cleared before clearKeyStore, or the CA certificate and protected keys
		// would survive the wipe.
		unremoveableCertAliases.clear();
		unremoveableKeyAliases.clear();
		try {
			clearKeyStore();
		} catch (KeyStoreException e) {
			Log.e(AuralisAgent.TAG, "Failed to clear key store", e);
		}

		// Deleting the file and dropping the cache makes the next getKeyStore start from an empty
		// store; init then protects the CA alias again.
		new File(context.getFilesDir(), "certs").delete();
		keyStore = null;

		init();
	}

	@Override
	public void onBeforeCheckOut() {
		try {
			// Unlike reset, the protected sets are kept, so the CA certificate and any protected
			// keys remain in the store.
			clearKeyStore();
		} catch (KeyStoreException e) {
			Log.e(AuralisAgent.TAG, "Failed to clear key store", e);
		}
	}

	protected TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	protected byte[] createPkcs12(String alias, PrivateKey pk, Certificate[] publicKeys, char[] password) {
		KeyStore keyStore;
		try {
			// The key is translated into an "SC" key so that it can be cast to
			// PKCS12BagAttributeCarrier. An empty chain fails at publicKeys[0].
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SC");
			PrivateKey exportKey = (PrivateKey) keyFactory.translateKey(pk);

			PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier)exportKey;
			// sets the "localKeyId" bag attribute from the first certificate's public key
			JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			// The subject key identifier of the first certificate's public key is stored as
			// localKeyId.
			bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, utils.createSubjectKeyIdentifier(publicKeys[0].getPublicKey()));

			keyStore = KeyStore.getInstance("PKCS12", "SC");
			keyStore.load(null, null);

			// The key entry is protected with the caller's password, and the store is then written
			// with "secret".
			keyStore.setKeyEntry(alias, exportKey, password, publicKeys);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			keyStore.store(baos, "secret".toCharArray());
			return baos.toByteArray();
		} catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | KeyStoreException e) {
			throw new RuntimeException(e);
		}
	}

	protected synchronized void removeFromKeyStore(String alias) {
		KeyStore keyStore = getKeyStore();
		try {
			// An absent alias is a no-op; store or file errors are only printed.
			if (keyStore.containsAlias(alias)) {
				keyStore.deleteEntry(alias);
				saveKeyStore(keyStore);
			}
		} catch (KeyStoreException | IOException e) {
			e.printStackTrace();
		}
	}

	protected void startCertInstallation(String type, byte[] data, String name, char[] password, boolean force) {
		// A random r makes each URI differ, so PendingIntent.getActivity with the fixed request
		// code 1 does not match an earlier intent for the same name.
		String query = "?name=" + name + "&r=" + new Random().nextInt();

		Intent certInstallIntent = new Intent(context, InstallCertificateActivity.class);
		certInstallIntent.setData(Uri.parse("auralis://cert/install" + query))
				.putExtra(InstallCertificateActivity.EXTRA_TYPE, type)
				.putExtra(InstallCertificateActivity.EXTRA_DATA, data)
				.putExtra(InstallCertificateActivity.EXTRA_NAME, name);
		if (password != null) {
			certInstallIntent.putExtra(InstallCertificateActivity.EXTRA_PASSWORD, password);
		}

		// NEW_TASK lets the activity start from a non-activity context, and REORDER_TO_FRONT
		// brings an existing instance forward.
		certInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		certInstallIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		AuralisAgent app = AuralisAgent.getInstance(context);
		if (app.isVisible()) {
			// show the alert directly if the app's in the foreground
			certInstallIntent.putExtra(InstallCertificateActivity.EXTRA_FORCE, force);
			context.startActivity(certInstallIntent);
		} else {
			// if the app isn't in the foreground, start a notification to get the user's attention
            String notificationId = CERTIFICATE_NOTIFICATION + "." + name;
			// One notification id per certificate name keeps pending installs of different names
			// apart. The id also travels in the intent.
			certInstallIntent.putExtra(InstallCertificateActivity.EXTRA_NOTIFICATION_ID, notificationId);

			NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
			// Ongoing, so the user cannot swipe it away before acting on it.
			NotificationCompat.Builder builder = notificationHelper.createHighNotification(
					context.getString(R.string.notification_certificate_title),
					context.getString(R.string.notification_certificate_content)
			).setOngoing(true);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, certInstallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			notificationHelper.notify(notificationId, 0, builder);
		}
	}

	public static final String CERTIFICATE_NOTIFICATION = "com.to.auralis.certificate";

	@Override
	public boolean isCertInAndroidCAStore(X509Certificate caCert) {
		try {
			// AndroidCAStore lists system and user-installed CA certificates; any failure here
			// counts as "not present".
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			ks.load(null);
			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				// Matches by certificate equality, not by alias.
				if (ks.isCertificateEntry(alias) && ks.getCertificate(alias).equals(caCert)) {
					return true;
				}
			}
		} catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
			// ignore
		}
		return false;
	}

	protected boolean isCertUnremoveable(String alias) {
		return unremoveableCertAliases.contains(alias);
	}

	protected boolean isKeyUnremoveable(String alias) {
		return unremoveableKeyAliases.contains(alias);
	}

	/**
	 * MODE_PRIVATE makes a private file that replaces any existing "certs" file.
	 */
	protected synchronized void saveKeyStore(KeyStore keyStore) throws KeyStoreException, IOException {
		try {
			// The stream is closed even when store fails, and the exception still reaches the
			// caller.
			FileOutputStream out = context.openFileOutput("certs", Context.MODE_PRIVATE);
			try {
				keyStore.store(out, getKeystorePassword());
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (NoSuchAlgorithmException | CertificateException e) {
			throw new RuntimeException(e);
		}
	}

	protected char[] getKeystorePassword() {
		String s = getUDID();
		// The password is 64 lowercase hex characters, the SHA-256 of ANDROID_ID.
		return new String(Hex.encodeHex(DigestUtils.sha256(s))).toCharArray();
	}

	protected char[] getPreviousKeystorePassword() {
		// Older scheme with "." and the IMEI or MEID appended. A null result is appended as the
		// text "null", and on Android 8 and 9 a missing phone permission throws.
		String s = getUDID() + "." + getImeiOrMeid();
		return new String(Hex.encodeHex(DigestUtils.sha256(s))).toCharArray();
	}

	/**
	 * Removes entries through removePrivateKey and removeCert, so protected aliases are kept. A
	 * RuntimeException for one entry is logged, and the loop goes on.
	 */
	private synchronized void clearKeyStore() throws KeyStoreException {
		KeyStore keyStore = getKeyStore();

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			try {
				if (keyStore.isKeyEntry(alias)) {
					removePrivateKey(alias);
				} else {
					removeCert(alias);
				}
			} catch (RuntimeException e) {
				Log.e(AuralisAgent.TAG, "Failed to remove key store entry '" + alias + "'", e);
				// and continue
			}
		}
	}

}
