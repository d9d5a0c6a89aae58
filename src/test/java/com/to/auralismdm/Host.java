/*
 * Puts a Robolectric test application into the state of a configured phone, then plays the
 * system's side while the app runs. The constructor clears static singletons, registers the
 * security providers, installs packages, grants permissions, activates the admin and binds
 * RolloutService. After that, settle moves everything on: it idles the main looper, turns recorded
 * activity starts into launched activities or canned system answers, fires due alarms and runs
 * started services. It then tears down finished components and hands results back to recorded
 * callers. start, runUntil and find are built on settle and on the launched list, which settle
 * keeps in launch order.
 */
package com.to.auralismdm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.security.KeyChain;

import com.to.auralismdm.rollout.RolloutService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone that Robolectric does not play, shared by the tests and the launch
 * example: the platform's "BC" provider and "AndroidCAStore" key store, Play Services, granted
 * permissions, an active device admin with a sufficient password, and the system server's work of
 * starting the activities and services that the app asks for, answering the system installers and
 * handing results back to the caller.
 */
public class Host {
    /** The phone's CA store: user-installed CAs by alias. */
    public static final Map<String, Certificate> caStore = new ConcurrentHashMap<>();

    /**
     * The application Robolectric made for the current test; every shadow used below is taken from
     * it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities launched through this host, in launch order; settle removes each one once it is
     * finishing, so between settles this list can still hold ones that just finished.
     */
    public final List<Activity> activities = new ArrayList<>();
    /** What the system installers were asked to install, in order. */
    public final List<Intent> installerRequests = new ArrayList<>();
    /** Answer of the system installers and of the device admin screen. */
    public int installerResult = Activity.RESULT_OK;
    /** The phone's Downloads collection. */
    public final Downloads downloads;
    /**
     * Each launched activity with its caller and start intent, kept in launch order so scans from
     * the end find the newest first.
     */
    private final List<Launched> launched = new ArrayList<>();
    /**
     * The single RolloutService instance that both bindService and startService reach; settle
     * replaces it with a freshly bound one whenever the service is stopped.
     */
    private ServiceController<RolloutService> rolloutService;
    /** The live IntentServices, each with the id of its latest start. */
    private final Map<Class<?>, ServiceController<? extends Service>> intentServices = new HashMap<>();
    /**
     * Start id most recently handed to each IntentService type; a service is torn down only when
     * it stops itself with this id.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all IntentService types, so ids grow across types: starts of A, B, A
     * get ids 1, 2 and 3.
     */
    private int startId;
    /**
     * Installer session ids already answered; Set.add returns false for a repeat, so a session's
     * package is installed and its status set only the first time its intent is seen.
     */
    private final Set<Integer> answeredSessions = new HashSet<>();

    /**
     * One launched activity: its controller, the caller that started it for a result (null for a
     * plain start) and its intent, which goes back to the caller with the result.
     */
    private static final class Launched {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
    }

    public Host() {
        // The app's singletons outlive a test's application; a phone starts each process afresh.
        forget(AuralisAgent.class, "instance");
        forget(com.to.auralismdm.app.AppManager.class, "INSTANCE");
        forget(NotificationHelper.class, "instance");
        forget(com.to.auralismdm.profile.ProfileEnforcer.class, "scheduledIntent");
        forget(com.to.auralismdm.mdm.MdmService.class, "scheduledIntent");
        com.to.auralismdm.mdm.MdmService.reset();
        // A fixed ANDROID_ID keeps whatever the app derives from it the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0d3c9b7f4e21");
        // Security.addProvider skips a provider whose name is already registered, so when several
        // tests share a JVM the instances registered first stay in place; both go to the end of
        // the provider list.
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Security.addProvider(new CaStoreProvider());
        // caStore is static and outlives each Host; clearing it here starts every test with no
        // user CAs.
        caStore.clear();

        // A bare PackageInfo under the Play Services package name makes the package manager report
        // that package as installed; MainActivityTest deletes it again to see the app leave.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app's AdminReceiver becomes the active admin with a sufficient password, so
        // DevicePolicyManager checks see an enrolled device.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadowOf(dpm).setActivePasswordSufficient(true);
        // Registers RolloutService's binder before any activity can bind to it.
        bindableRolloutService();
        // A phone runs onStartCommand for startService alone; Robolectric records each bind as a start too.
        ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        // Robolectric keeps started services in a private list; the copy keeps the entries
        // recorded so far, and the subclass drops any add made while a bindService frame is on the
        // stack, so runStartedServices never runs onStartCommand for a mere bind.
        List<Intent.FilterComparison> started = ReflectionHelpers.getField(instrumentation, "startedServices");
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>(started) {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                return StackWalker.getInstance().walk(frames -> frames.noneMatch(
                        frame -> frame.getMethodName().equals("bindService"))) && super.add(intent);
            }
        });
        // A phone always holds the last battery broadcast: 45 of 50.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        downloads = Robolectric.setupContentProvider(Downloads.class, "media");
    }

    /**
     * Nulls a static field through reflection; a missing field or a non-static one makes the Host
     * constructor fail with a RuntimeException.
     */
    private static void forget(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates RolloutService without starting it and registers the binder its onBind returns, so
     * every bindService to that component connects to this instance; settle calls this again after
     * a stop so the next bind reaches a new one.
     */
    private void bindableRolloutService() {
        rolloutService = Robolectric.buildService(RolloutService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RolloutService.class), rolloutService.get().onBind(null));
    }

    /** Starts an activity as the launcher or the system would, and settles. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = launch(type, intent, null);
        // Settling runs the starts, services and results that the new activity's lifecycle set
        // off.
        settle();
        return activity;
    }

    /**
     * Drives the activity from create to visible; a non-null caller is recorded so that settle can
     * hand it this activity's result when it finishes.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T launch(Class<T> type, Intent intent, Activity caller) {
        Launched entry = new Launched();
        entry.controller = Robolectric.buildActivity(type, intent).create();
        // As on a phone, the services that onCreate started run before their connections arrive.
        runStartedServices();
        entry.controller.start().postCreate(null).resume().visible();
        entry.caller = caller;
        entry.intent = intent;
        launched.add(entry);
        activities.add(entry.controller.get());
        return (T) entry.controller.get();
    }

    /** The newest live activity of that type, or null. */
    public <T extends Activity> T find(Class<T> type) {
        // Scans newest to oldest and skips finishing activities, so after two launches of one
        // class the later live one is returned.
        for (int i = launched.size() - 1; i >= 0; i--) {
            Activity activity = launched.get(i).controller.get();
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /** Does the system's work until the condition holds; fails after the timeout. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // Uses a wall-clock deadline; each round settles, checks, then sleeps 20 ms so work on
        // other threads can progress. The condition is checked after each settle and before the
        // deadline test, so a result reached in the last round still counts. With 120000 ms that
        // is at most about 6000 rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("host: condition not reached in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** One round of the system's work: the main looper, started components, finished ones. */
    public void settle() {
        // Runs everything already posted to the main thread first, so the activity starts it
        // records are seen below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains every recorded activity start, including those made by activities launched within
        // this same loop.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // The for-result record taken alongside the plain start; its request code decides
            // whether the caller gets a result later.
            ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
            // The intent carries no sender, so the newest live activity is taken as the caller.
            Activity caller = top();
            ComponentName component = intent.getComponent();
            // Own-package intents become real activities; any other, such as settings or installer
            // screens, is answered by answerSystem and nothing is launched.
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                // Runs for every own-package intent but only changes one that is a committed
                // session's status intent.
                answerInstaller(intent);
                if (caller != null && caller.getComponentName().equals(component) && singleTop(component)) {
                    // A singleTop activity on top takes the intent in onNewIntent.
                    for (Launched entry : launched) {
                        if (entry.controller.get() == caller) {
                            entry.controller.newIntent(intent);
                        }
                    }
                } else {
                    // The caller is recorded only for a request code of 0 or more, as
                    // startActivityForResult gives, so a plain start never delivers a result.
                    launch(activityClass(component), intent, forResult != null && forResult.requestCode >= 0 ? caller : null);
                }
            } else {
                answerSystem(intent, caller);
            }
        }
        // Fires each alarm whose trigger time has passed by the wall clock; later ones wait for a
        // later round.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.triggerAtTime <= Calendar.getInstance().getTimeInMillis()) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // The launches, alarms and looper work above may have started services.
        runStartedServices();
        // Iterates over a copy because removal changes the map; an IntentService is destroyed only
        // if it stopped itself with its latest start id.
        for (Class<?> type : new ArrayList<>(intentServices.keySet())) {
            if (stopped(type)) {
                intentServices.remove(type).destroy();
            }
        }
        // A stop of RolloutService destroys the instance and binds a new one, so the next start or
        // bind sees a newly created service; stops of other services are only drained.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (RolloutService.class.getName().equals(intent.getComponent().getClassName())) {
                rolloutService.destroy();
                bindableRolloutService();
            }
        }
        // Finishing activities are torn down after the services have run; a caller that is still
        // live receives the finisher's result code and data together with the original intent.
        for (Launched entry : new ArrayList<>(launched)) {
            Activity activity = entry.controller.get();
            if (activity.isFinishing()) {
                launched.remove(entry);
                activities.remove(activity);
                entry.controller.pause().stop().destroy();
                if (entry.caller != null && !entry.caller.isFinishing()) {
                    shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
            }
        }
        // Idles again so the work posted by teardowns and results also runs within this round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs queued started services in order, including ones started while earlier ones ran, until
     * the queue is empty.
     */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /**
     * True only for a live IntentService that called stopSelf with its latest start id; after
     * starts 3 and 4, stopSelf(3) keeps it alive.
     */
    private boolean stopped(Class<?> type) {
        ServiceController<? extends Service> service = intentServices.get(type);
        return service != null && shadowOf(service.get()).isStoppedBySelf()
                && shadowOf(service.get()).getStopSelfId() == lastStartIds.get(type);
    }

    /** No service runs and no alarm is due within a minute. */
    public boolean quiet() {
        // An alarm due now or within the next 60000 ms counts as activity, as do a live
        // IntentService and a start not yet run.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.triggerAtTime <= Calendar.getInstance().getTimeInMillis() + 60_000) {
                return false;
            }
        }
        return intentServices.isEmpty() && shadowOf(app).peekNextStartedService() == null;
    }

    /**
     * Reads the launch mode from the manifest; a component the package manager does not know fails
     * with a RuntimeException.
     */
    private boolean singleTop(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A committed installer session's status intent: the system installs the session's package and
     * reports success.
     */
    private void answerInstaller(Intent intent) {
        // The shadow installer's session map and each session's status receiver are private, so
        // they are read by reflection; a session matches when the saved intent of its status
        // PendingIntent filter-equals the one being started.
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(
                shadowOf(app.getPackageManager().getPackageInstaller()), "sessions");
        for (Map.Entry<Integer, PackageInstaller.Session> session : sessions.entrySet()) {
            IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(session.getValue()), "statusReceiver");
            if (receiver != null && intent.filterEquals(shadowOf((PendingIntent) ReflectionHelpers.getField(
                    receiver, "pendingIntent")).getSavedIntent()) && answeredSessions.add(session.getKey())) {
                // The session's package becomes installed and the intent carries STATUS_SUCCESS
                // before the receiving activity is launched with it.
                PackageInfo info = new PackageInfo();
                info.packageName = app.getPackageManager().getPackageInstaller().getSessionInfo(session.getKey()).getAppPackageName();
                shadowOf(app.getPackageManager()).installPackage(info);
                intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                // Stops at the first match, so each intent answers at most one session.
                return;
            }
        }
    }

    /**
     * Newest live activity from this host's launch list, or null; activities built outside the
     * host are not seen.
     */
    private Activity top() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            Activity activity = launched.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Loads the class named in the component; the unchecked cast takes it to be an Activity, as
     * launch needs.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The system screens: the certificate installer, device admin and the rest answer at once. */
    private void answerSystem(Intent intent, Activity caller) {
        // Every outside intent is recorded, whatever it asks for, so tests can read the last
        // request's action.
        installerRequests.add(intent);
        byte[] cert = intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
        // The certificate lands in caStore only when the answer will be RESULT_OK, keyed by the
        // name extra; a canceled install leaves the store as it was.
        if (cert != null && installerResult == Activity.RESULT_OK) {
            try {
                caStore.put(intent.getStringExtra(KeyChain.EXTRA_NAME), CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(cert)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Intent answer = null;
        // Permission requests are recognised by the platform's extra that holds the names being
        // requested.
        String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (permissions != null) {
            // The permission screen answers with what the user has granted.
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // checkSelfPermission gives PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) per
                // name, so a test that denies READ_PHONE_STATE gets -1 in that slot.
                results[i] = app.checkSelfPermission(permissions[i]);
            }
            answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        }
        if (caller != null) {
            // Permission requests always answer RESULT_OK with per-name results; every other
            // screen answers installerResult with no data, and nothing is delivered when no
            // activity is live.
            shadowOf(caller).receiveResult(intent, permissions != null ? Activity.RESULT_OK : installerResult, answer);
        }
    }

    /**
     * Starts one service intent as the system would, taking the class from the component or, for
     * an implicit intent, from the package manager's resolution.
     */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            // RolloutService is started on the bound instance, so a start and the existing
            // connections share one service; its start id is always 1.
            if (type == RolloutService.class) {
                rolloutService.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // As on a phone, one instance takes all starts and handles them in turn on its own
                // worker thread, until it stops itself after the latest.
                if (stopped(type)) {
                    intentServices.remove(type).destroy();
                }
                // The id is recorded before the start so stopped() compares against this newest
                // start.
                lastStartIds.put(type, ++startId);
                intentServices.computeIfAbsent(type, t -> Robolectric.buildService(type, intent).create())
                        .withIntent(intent).startCommand(0, startId);
            } else {
                // Any other service lives for a single start: created, started with id 1 and
                // destroyed at once.
                Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The phone's MediaStore Downloads collection: a file per insert, with its _data path. */
    public static class Downloads extends ContentProvider {
        /**
         * Inserted files in order; a row's id is its index here, so the first insert gets id 0 and
         * the third id 2.
         */
        public final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Files go to the cache dir under Download, named by _display_name; a repeated name
            // gives a new row over the same file.
            File dir = new File(getContext().getCacheDir(), "Download");
            dir.mkdirs();
            File file = new File(dir, values.getAsString("_display_name"));
            files.add(file);
            Uri item = ContentUris.withAppendedId(uri, files.size() - 1);
            // Lets ContentResolver.openOutputStream on the new row's URI write straight to the
            // file; each stream supplied is a new FileOutputStream, which truncates the file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers one row holding only the _data path of the row named by the URI's id,
            // ignoring projection and selection; an id never inserted throws
            // IndexOutOfBoundsException.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri)).getPath()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** The phone's "AndroidCAStore" key store over {@link #caStore}. */
    private static final class CaStoreProvider extends Provider {
        /**
         * Registering KeyStore.AndroidCAStore lets KeyStore.getInstance("AndroidCAStore") find
         * CaStoreSpi through the JCA.
         */
        CaStoreProvider() {
            super("HostCAStore", "1.0", "the phone's CA store");
            put("KeyStore.AndroidCAStore", CaStoreSpi.class.getName());
        }
    }

    /**
     * Holds certificate entries only, all of them in caStore: key calls return null or throw, and
     * load and store keep nothing, so reads show whatever caStore holds at that moment.
     */
    public static final class CaStoreSpi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return caStore.get(alias); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { caStore.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) { caStore.remove(alias); }
        /**
         * Enumerates a copy of the aliases, so later changes to caStore leave an enumeration in
         * progress unchanged.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(caStore.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return caStore.containsKey(alias); }
        @Override public int engineSize() { return caStore.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return caStore.containsKey(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
