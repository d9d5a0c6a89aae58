/*
 * Drives managed-app installs end to end against a local HTTP server that serves an APK in two
 * halves. Commands go through CommandFactory as the MDM service would run them. Firing the
 * enforcer's alarm posts one notification per app, tagged with the install or uninstall prefix
 * plus the app identifier. Tapping or dismissing that notification through its PendingIntents
 * starts a download, opens the store, uninstalls, or rejects the app. The latch `rest` holds back
 * the second half of the APK until the test has seen a progress value below 100, so the
 * partial-progress state can be observed deterministically.
 */
package com.to.auralismdm.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpServer;
import com.to.auralismdm.Host;
import com.to.auralismdm.R;
import com.to.auralismdm.mdm.message.CommandFactory;
import com.to.auralismdm.profile.ProfileEnforcer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagedAppTest
{
    /**
     * Install notification tags are this prefix plus the identifier; a failed download posts a
     * second tag with ".download_failed" appended.
     */
    private static final String INSTALL = ProfileEnforcer.NOTIFICATION_APP_INSTALL + ".";

    private Host host;
    private HttpServer server;
    /**
     * Counted down once the partial progress has been checked, and again in tearDown. That way the
     * handler thread never sits out its 20-second wait when a test ends early or never reaches the
     * check.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Marker bytes at both ends make a truncated or shifted copy fail the final array comparison.
     */
    private final byte[] apk = new byte[200000];

    @Before
    public void setUp() throws Exception
    {
        host = new Host();

        // The APK's server sends half the file, then the rest once the test has seen the progress.
        apk[0] = 'P';
        apk[apk.length - 1] = 'K';
        // Port 0 lets the system choose a free port; the tests read it back from
        // getAddress().getPort() to build the ManifestURL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tool.apk", exchange ->
        {
            // Declaring the full length up front lets the client compute a percentage: after the
            // first write, 100000 of 200000 bytes have arrived, which is 50%.
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream out = exchange.getResponseBody();
            out.write(apk, 0, apk.length / 2);
            out.flush();
            try
            {
                rest.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            // The second length is apk.length minus the first half, so an odd length would still
            // add up to the whole file.
            out.write(apk, apk.length / 2, apk.length - apk.length / 2);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        rest.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void apkAppIsDownloadedWithProgressThenInstalledThroughPackageInstaller() throws Exception
    {
        command("InstallApplication", "Identifier", "com.example.tool", "Name", "Tool",
                "ManifestURL", "http://localhost:" + server.getAddress().getPort() + "/tool.apk");
        // The alarm makes the enforcer post the install notification; tapping it starts the
        // download.
        fireAlarm();
        notification(INSTALL + "com.example.tool").contentIntent.send();

        // progressMax reads 0 while no progress notification is posted, so this waits until the
        // download notification with a maximum of 100 appears.
        host.runUntil(() -> progressMax(notification(INSTALL + "com.example.tool")) == 100, 120_000);
        Notification progress = notification(INSTALL + "com.example.tool");
        assertEquals(host.app.getString(R.string.notification_app_download_title, "Tool"),
                progress.extras.getString(Notification.EXTRA_TITLE));
        // Only half the file has been sent, so progress must still be below 100.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) < 100);
        rest.countDown();

        // The downloaded APK goes to the system installer at once.
        host.runUntil(() -> !host.installerRequests.isEmpty(), 120_000);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, host.installerRequests.get(0).getAction());
        assertEquals("com.to.auralismdm.fileprovider", host.installerRequests.get(0).getData().getAuthority());
        // The progress notification is removed once the APK is handed to the installer.
        assertNull(notification(INSTALL + "com.example.tool"));
        // The downloaded file is looked up through AppManager for that managed app and must match
        // the served bytes exactly.
        File file = AppManager.getInstance(host.app).getApkFile(AppManager.getInstance(host.app).getManagedApp("com.example.tool"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // While it is still missing, the notification comes back and installs the downloaded APK.
        fireAlarm();
        notification(INSTALL + "com.example.tool").contentIntent.send();
        host.settle();
        // The system installs the committed session and hands its status to the activity on top.
        PackageInstaller.SessionInfo session = host.app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.example.tool", session.getAppPackageName());
        // The install activity has finished once the session status has been delivered.
        assertNull(host.find(InstallApplicationActivity.class));
        assertEquals(App.APP_MANAGED, AppManager.getInstance(host.app).getManagedApp("com.example.tool").getStatus(host.app));
        assertNull(notification(INSTALL + "com.example.tool"));
    }

    @Test
    public void failedDownloadIsReportedAndOfferedAgain() throws Exception
    {
        // No context is registered for "/gone.apk", so the HttpServer answers 404 and the download
        // fails.
        command("InstallApplication", "Identifier", "com.example.gone", "Name", "Gone",
                "ManifestURL", "http://localhost:" + server.getAddress().getPort() + "/gone.apk");
        fireAlarm();
        notification(INSTALL + "com.example.gone").contentIntent.send();

        host.runUntil(() -> notification(INSTALL + "com.example.gone.download_failed") != null, 120_000);
        assertEquals(host.app.getString(R.string.notification_app_download_content_failed),
                notification(INSTALL + "com.example.gone.download_failed").extras.getString(Notification.EXTRA_TEXT));
        // The failure does not reject the app: the next alarm posts its install notification
        // again.
        fireAlarm();
        assertNotNull(notification(INSTALL + "com.example.gone"));
    }

    @Test
    public void storeAppOpensTheStoreAndADismissedNotificationRejectsItsApp() throws Exception
    {
        // Without a ManifestURL the app is handled as a store app.
        command("InstallApplication", "Identifier", "com.example.store", "Name", "Store app");
        command("InstallApplication", "Identifier", "com.example.other", "Name", "Other app");
        fireAlarm();

        notification(INSTALL + "com.example.store").contentIntent.send();
        host.settle();
        // For a store app, the first outgoing request is a VIEW intent to the store's details
        // page.
        Intent store = host.installerRequests.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.store", store.getDataString());

        // deleteIntent is what runs when the user swipes the notification away.
        notification(INSTALL + "com.example.other").deleteIntent.send();
        host.settle();
        assertEquals(App.APP_REJECTED, AppManager.getInstance(host.app).getManagedApp("com.example.other").getStatus(host.app));

        // After the next alarm, only the rejected app's notification stays gone.
        fireAlarm();
        assertNotNull(notification(INSTALL + "com.example.store"));
        assertNull(notification(INSTALL + "com.example.other"));
    }

    @Test
    public void removedAppIsUninstalledBySystem() throws Exception
    {
        // The package is installed beforehand so that RemoveApplication finds it present on the
        // device.
        installPackage("com.example.notes");
        command("InstallApplication", "Identifier", "com.example.notes", "Name", "Notes");
        command("RemoveApplication", "Identifier", "com.example.notes");
        fireAlarm();

        notification(ProfileEnforcer.NOTIFICATION_APP_UNINSTALL + ".com.example.notes").contentIntent.send();
        host.settle();
        Intent uninstall = host.installerRequests.get(0);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
        // The app stops being managed as soon as the uninstall request is sent, before any system
        // result.
        assertFalse(AppManager.getInstance(host.app).isAppManaged("com.example.notes"));
        assertNull(notification(ProfileEnforcer.NOTIFICATION_APP_UNINSTALL + ".com.example.notes"));
    }

    /** Runs a server command, given as its RequestType and key-value pairs, as MdmService does. */
    private void command(String type, String... keys)
    {
        NSDictionary command = new NSDictionary();
        command.put("RequestType", type);
        for (int i = 0; i < keys.length; i += 2)
        {
            command.put(keys[i], keys[i + 1]);
        }
        NSDictionary message = new NSDictionary();
        message.put("CommandUUID", "1");
        message.put("Command", command);
        // getResult runs the command synchronously on the test thread against host.app.
        CommandFactory.createCommand(message, null).getResult(host.app);
    }

    /** The enforcer's alarm goes off. */
    private void fireAlarm() throws Exception
    {
        // Sends the PendingIntent of the alarm the shadow reports as next, without advancing the
        // clock. This throws a NullPointerException if nothing is scheduled.
        shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        host.settle();
    }

    private Notification notification(String tag)
    {
        // Looks up the notification by tag with id 0; it returns null when none is posted, which
        // the assertNull checks rely on.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, 0);
    }

    private static int progressMax(Notification notification)
    {
        // The null check lets runUntil poll this before the notification exists.
        return notification == null ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    }

    private void installPackage(String name)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // After the shadow install, the package manager reports the package as present.
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }
}
