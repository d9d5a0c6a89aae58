/*
 * Process-wide singleton holding the agent's shared state: the lazily chosen Device
 * implementation, a download manager, a visibility flag and accessors over one private preferences
 * file. getInstance binds it to the application context so it can outlive any activity. checkOut
 * performs an enterprise wipe by stopping the MDM service, removing profiles and managed apps,
 * re-running profile enforcement and notifying the server, and then, even if those steps threw,
 * tries to drop device admin and clears the rolled-out flag. Preference writes are serialized on
 * SHARED_PREFS_EDIT_LOCK, and cloud messaging setup is guarded by CLOUD_MESSAGING_LOCK so only one
 * registration attempt runs at a time.
 */
package com.to.auralismdm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.Logger;
import com.to.auralismdm.app.AppManager;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.device.GenericDevice;
import com.to.auralismdm.device.SamsungDevice;
import com.to.auralismdm.download.URLDownloader;
import com.to.auralismdm.firebase.RegisterTask;
import com.to.auralismdm.mdm.MdmService;
import com.to.auralismdm.profile.ProfileEnforcer;
import com.to.auralismdm.profile.ProfileFactory;
import com.to.auralismdm.util.CroutonUtil;

import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Main agent object.
 */
public class AuralisAgent {
    public static final String TAG = "com.to.auralis";

    /**
     * Broadcast action names for enrollment and check-out stages; within this class only
     * MDM_CHECK_OUT and MDM_DISABLED are sent, while the others are shared names for other senders
     * and receivers.
     */
    public static final String ACTION_MDM_STARTED =
        "com.to.auralisagent.action.MDM_STARTED";
    public static final String ACTION_LOGIN_SUCCESS =
        "com.to.auralisagent.action.LOGIN_SUCCESS";
    public static final String ACTION_INITIAL_CONFIGURATION_SUCCESS =
        "com.to.auralisagent.action.INITIAL_CONFIGURATION_SUCCESS";
    public static final String ACTION_CA_INSTALLED =
        "com.to.auralisagent.action.CA_INSTALLED";
    public static final String ACTION_CA_ACCEPTED =
        "com.to.auralisagent.action.ACTION_CA_ACCEPTED";
    public static final String ACTION_CERT_INSTALLED =
        "com.to.auralisagent.action.CERT_INSTALLED";
    public static final String ACTION_PROFILE_INSTALL_FINISHED =
        "com.to.auralisagent.action.PROFILE_INSTALL_FINISHED";
    public static final String ACTION_MDM_FINISHED =
        "com.to.auralisagent.action.MDM_FINISHED";
    public static final String ACTION_MDM_DISABLED =
        "com.to.auralisagent.action.MDM_DISABLED";
    public static final String ACTION_MDM_CHECK_OUT =
        "com.to.auralisagent.action.MDM_CHECK_OUT";
    public static final String ACTION_PASSWORD_CHANGED =
        "com.to.auralisagent.action.PASSWORD_CHANGED";
    public static final String ACTION_ENCRYPT_SAMSUNG_DEVICE =
        "com.to.auralisagent.action.ENCRYPT_SAMSUNG_DEVICE";
    public static final String ACTION_GET_PRIVATE_KEY_ALIAS =
        "com.to.auralisagent.action.GET_PRIVATE_KEY_ALIAS";
    public static final String ACTION_ROLLOUT_SUCCESS =
        "com.to.auralisagent.action.ROLLOUT_SUCCESS";
    public static final String ACTION_ROLLOUT_FAILED =
        "com.to.auralisagent.action.ROLLOUT_FAILED";
    public static final String ACTION_ROLLOUT_EXTRA_MESSAGE =
        "message";
    public static final String ACTION_ROLLOUT_EXTRA_MORE =
        "more";

    /**
     * Taken with tryLock in initCloudMessaging, so a second caller returns at once instead of
     * waiting or starting a duplicate registration.
     */
    public static final ReentrantLock CLOUD_MESSAGING_LOCK = new ReentrantLock();

    public static final String PREFS_NAME = "com.to.auralis";
    public static final String PREF_VERSION = "version";
    /**
     * Older key for the messaging token; getFCMToken moves any value found here to PREF_FCM_TOKEN
     * and deletes this key.
     */
    private static final String PREF_REG_ID = "registration_id";
    public static final String PREF_LAST_SYNCED = "last_synced";
    public static final String PREF_MDM_SERVER = "mdm_server";
    public static final String PREF_FCM_SENDER_ID = "registration_project";
    public static final String PREF_FCM_TOKEN = "fcm_token";

    /**
     * Held around each edit-and-commit on the preferences file in this class, so concurrent
     * writers do not interleave their edits.
     */
    public static final Object SHARED_PREFS_EDIT_LOCK = new Object();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AuralisAgent instance;

    static {
        // Register BouncyCastle security provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    private Device device;
    private boolean visible;

    /**
     * True while a check-out is running; checkOut's getAndSet lets only one caller proceed at a
     * time.
     */
    private AtomicBoolean checkingOut = new AtomicBoolean();
    private final Context context;
    /**
     * Volatile for the same double-checked creation pattern as instance, here locked on this
     * agent.
     */
    private volatile DownloadManager downloadManager;

    private AuralisAgent(final Context context) {
        this.context = context;

        // Register BouncyCastle security provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static AuralisAgent getInstance(final Context context) {
        if (instance == null) {
            synchronized (AuralisAgent.class) {
                if (instance == null) {
                    // Stores the application context rather than the caller's, so the static
                    // instance does not keep an activity alive.
                    instance = new AuralisAgent(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public static void showError(final Activity activity, final String message) {
        CroutonUtil.makeError(activity, message);
    }

    /**
     * Runs checkOut on an AsyncTask background thread and returns immediately; the caller receives
     * no result or completion signal.
     */
    public void checkOutAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                checkOut();
                return null;
            }
        }.execute();
    }

    public void checkOut() {
        // A device that is not rolled out has nothing to undo, so no broadcast is sent and the
        // checking-out flag is left untouched.
        if (!getDevice().isRolledOut()) {
            return;
        }

        // getAndSet returns the previous value: true means another check-out is already running,
        // so this call leaves without touching the flag; false claims it for this call.
        if (checkingOut.getAndSet(true)) {
            return;
        }

        Log.i(TAG, "performing enterprise wipe");
        // Sent before any removal starts, so listeners learn of the wipe even if a later step
        // throws.
        context.sendBroadcast(new Intent(ACTION_MDM_CHECK_OUT));

        try {
            // A failure to stop the service is logged and swallowed so the remaining cleanup still
            // runs.
            try {
                // Stop MDM service if it's running.
                MdmService.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Stopping MdmService failed", e);
            }

            // Remove configuration profiles.
            ProfileFactory.removeAllProfiles(context);

            // Remove managed applications.
            AppManager.getInstance(context).clear();

            // Runs after profiles and managed apps are removed, so enforcement sees the state
            // those removals left behind.
            ProfileEnforcer.run(context, true);

            // Let the device clean up before checking out.
            getDevice().onBeforeCheckOut();

            // Notify the MDM server of the check-out.
            MdmService.sendCheckOutMessage(context);
        } finally {
            // Remove the device administrator.
            try {
                // Any runtime failure here is swallowed so the flag reset and the broadcast below
                // still happen.
                device.getDevicePolicy().removeAdmin();
            } catch (RuntimeException e) {
            }

            synchronized (SHARED_PREFS_EDIT_LOCK) {
                SharedPreferences sharedPrefs = getSharedPreferences();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Because this runs in finally, the device is marked not rolled out even when
                // earlier steps threw; commit writes synchronously, so the value is stored before
                // MDM_DISABLED goes out.
                editor.putBoolean("rolled_out", false);
                editor.commit();
            }

            // Released only after the preference is written, so a new check-out cannot start while
            // this one is still finishing.
            checkingOut.set(false);

            context.sendBroadcast(new Intent(ACTION_MDM_DISABLED));
        }
    }

    public boolean isCheckingOut() {
        return checkingOut.get();
    }

    /**
     * Returns the cached device or picks one: SamsungDevice when available, otherwise
     * GenericDevice. resetDevice clears the cache so the next call chooses again, as
     * AdminReceiver.onEnabled relies on.
     */
    public Device getDevice() {
        if (device != null) {
            return device;
        }

        if (SamsungDevice.isAvailable(context)) {
            device = new SamsungDevice(context);
        } else {
            device = new GenericDevice(context);
        }

        // If already enrolled, prevent removal of key material used for
        // enrollment and communication with MDM server.
        String enrollPrivateKeyAlias = getEnrollPrivateKeyAlias();
        // A null alias means that key was never stored, so there is nothing to protect; both
        // aliases are applied to every newly created device.
        if (enrollPrivateKeyAlias != null) {
            device.addUnremoveableKeyAlias(enrollPrivateKeyAlias);
        }

        String mdmPrivateKeyAlias = getMdmPrivateKeyAlias();
        if (mdmPrivateKeyAlias != null) {
            device.addUnremoveableKeyAlias(mdmPrivateKeyAlias);
        }

        return device;
    }

    public DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            synchronized (this) {
                if (downloadManager == null) {
                    // Built on first use with the app's URL downloader and a logger that forwards
                    // library messages to logcat under TAG.
                    downloadManager = new DownloadManager.Builder()
                    .context(context)
                    .downloader(URLDownloader.create(context))
                    .logger(new Logger() {
						@Override
						public void log(String message) {
							Log.i(TAG, message);
						}
                    })
                    .build();
                }
            }
        }

        return downloadManager;
    }

    public void resetDevice() {
        device = null;
    }

    public PrivateKeyResult getPrivateKey(final String keyChainAlias) {
        Device device = getDevice();
        return device.getPrivateKey(keyChainAlias);
    }

    /**
     * Looks up the stored enrollment alias and returns null when none has been recorded; otherwise
     * delegates to the current device's lookup.
     */
    public PrivateKeyResult getPrivateKey() {
        SharedPreferences prefs = getSharedPreferences();
        String keyChainAlias = prefs.getString("enroll_key_alias", null);
        if (keyChainAlias != null) {
            return getPrivateKey(keyChainAlias);
        }

        return null;
    }

    public String getEnrollPrivateKeyAlias() {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPrefs.getString("enroll_key_alias", null);
    }

    /**
     * Persists the alias, then marks it unremoveable on the cached device if one exists; when no
     * device is cached yet, getDevice applies the stored alias once it creates one.
     */
    public void setEnrollPrivateKeyAlias(final String keyAlias) {
        synchronized (SHARED_PREFS_EDIT_LOCK) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            editor.putString("enroll_key_alias", keyAlias);
            editor.commit();
        }

        // Copies the field into a local once, so the null check and the call act on the same
        // object even if resetDevice runs in between.
        Device device = this.device;
        if (device != null) {
            device.addUnremoveableKeyAlias(keyAlias);
        }
    }

    public String getMdmPrivateKeyAlias() {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPrefs.getString("mdm_key_alias", null);
    }

    /**
     * Same persist-then-protect order as setEnrollPrivateKeyAlias, under the mdm_key_alias key.
     */
    public void setMdmPrivateKeyAlias(final String alias) {
        synchronized (SHARED_PREFS_EDIT_LOCK) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            editor.putString("mdm_key_alias", alias);
            editor.commit();
        }

        Device device = this.device;
        if (device != null) {
            device.addUnremoveableKeyAlias(alias);
        }
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void resumed() {
        visible = true;
    }

    public void paused() {
        visible = false;
    }

    /**
     * Reports whichever of resumed or paused was called last; false if neither has been called.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns the stored token, or an empty string when there is none. Example: an empty fcm_token
     * with registration_id holding T returns T and rewrites the file so fcm_token holds T and
     * registration_id is gone.
     */
    private String getFCMToken() {
        SharedPreferences sharedPrefs = getSharedPreferences();
        String fcmToken = sharedPrefs.getString(PREF_FCM_TOKEN, "");

        if (fcmToken.isEmpty()) {
            // Migrate a token stored under the old registration id key.
            fcmToken = sharedPrefs.getString(PREF_REG_ID, "");

            if (!fcmToken.isEmpty()) {
                synchronized (SHARED_PREFS_EDIT_LOCK) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(PREF_FCM_TOKEN, fcmToken);
                    editor.remove(PREF_REG_ID);
                    editor.commit();
                }
            } else {
                Log.i(TAG, "FCM token not found.");
            }
        }

        return fcmToken;
    }

    public void initCloudMessaging() {
        // Check and register for cloud messaging.
        if (!CLOUD_MESSAGING_LOCK.tryLock()) {
            // under way
            return;
        }

        try {
            SharedPreferences sharedPrefs = getSharedPreferences();
            String senderId = sharedPrefs.getString(PREF_FCM_SENDER_ID, "");

            // Without a sender id no registration can be started, so the method returns after
            // logging.
            if (senderId.isEmpty()) {
                Log.i(TAG, "no sender id");
                return;
            }

            String fcmToken = getFCMToken();

            // Registration starts only when no token is stored; RegisterTask runs asynchronously,
            // so the lock is released before registration finishes.
            if (fcmToken.isEmpty()) {
                new RegisterTask(context, senderId).execute();
            }
        } finally {
            CLOUD_MESSAGING_LOCK.unlock();
        }
    }

    /**
     * Gets the current application version.
     */
    public int getAppVersion() {
        try {
            // Returns this package's numeric versionCode; a lookup failure becomes an unchecked
            // exception instead of a checked one.
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
