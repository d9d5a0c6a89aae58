/*
 * Runs sync rounds, command handling, retries, check-out and push-token updates against a local
 * MdmServer. Every byte written to System.out is copied into `log`, and each XML plist found there
 * is parsed. Plists with a UDID count as messages from the app; those with a Command are the
 * server's replies. Rounds are started by firing the MdmService alarm or by sending a message, and
 * they are counted through ACTION_MDM_FINISHED broadcasts, so sync() must be called once per round
 * the test expects.
 */
package com.to.auralismdm.mdm;

import static com.to.auralismdm.profile.ConfigurationProfileTest.payload;
import static com.to.auralismdm.profile.ConfigurationProfileTest.webClip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.to.auralismdm.AdminReceiver;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.Host;
import com.to.auralismdm.MainActivity;
import com.to.auralismdm.R;
import com.to.auralismdm.app.App;
import com.to.auralismdm.app.AppManager;
import com.to.auralismdm.profile.ProfileFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mdmserver.MdmServer;

/**
 * Sync, server commands, check-out and push registration against the server
 * stand-in, whose log of the messages it received is read from its output.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmServiceTest {
    /**
     * (?s) lets the dot match newlines; the lazy .*? stops at the first closing tag, so
     * back-to-back plists are matched one at a time.
     */
    private static final Pattern PLIST = Pattern.compile("(?s)<\\?xml.*?</plist>");

    private final Host host = new Host();
    /**
     * Written by the server's and the app's threads through System.out and read by the test, so
     * every access locks on log.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;
    private MdmServer server;
    private AuralisAgent agent;
    private int rounds;

    @Before
    public void enrolled() throws Exception {
        out = System.out;
        // Each byte goes to the log and on to the original stream, with autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                out.write(b);
            }
        }, true));
        System.setProperty("mdm.port", "0");
        server = new MdmServer();
        server.start();
        agent = AuralisAgent.getInstance(host.app);
        // The device trusts the server's CA so that HTTPS to localhost succeeds.
        agent.getDevice().addCert("auralis CA", server.getCaCertificate());
        // commit writes synchronously, so the service sees the server URL and the enrolled state
        // before any round starts.
        agent.getSharedPreferences().edit().putString("mdm_server", "https://localhost:" + server.getPort() + "/mdm")
                .putBoolean("rolled_out", true).commit();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        System.setOut(out);
    }

    @Test
    public void syncRunsEachQueuedCommandAndSendsItsResultInTheSameRound() throws Exception {
        NSDictionary profile = payload("Configuration", "com.test.sync");
        profile.put("PayloadContent", new NSArray(payload("dummy", "com.test.sync.dummy"), webClip("Docs")));
        // The commands are queued in this order, and the results are expected in the same order.
        String[] types = {"DeviceInformation", "InstallProfile", "RemoveProfile", "SetPasscode", "DeviceLock",
                "InstalledApplicationList", "InstallApplication", "ManagedApplicationList", "RemoveApplication",
                "EraseDevice"};
        server.queue(command(types[0], "Queries", new String[]{"UDID", "WiFiSSID", "WiFiMAC", "BatteryLevel"}));
        server.queue(command(types[1], "Payload", profile));
        server.queue(command(types[2], "Identifier", "com.test.sync"));
        server.queue(command(types[3], "Passcode", "1234"));
        server.queue(command(types[4]));
        server.queue(command(types[5]));
        server.queue(command(types[6], "Identifier", "com.example.notes", "Name", "Notes"));
        server.queue(command(types[7], "Identifiers", new String[]{"com.example.notes"}));
        server.queue(command(types[8], "Identifier", "com.example.notes"));
        server.queue(command(types[9]));

        // an enrolled device syncs at launch, as "Sync now" does: the alarm fires the service
        MainActivity activity = host.start(MainActivity.class, new Intent());
        sync();

        List<NSDictionary> sent = sent();
        // A round opens with the Idle poll; each later message carries one command's result.
        assertEquals("Idle", sent.get(0).get("Status").toString());
        // With ten commands queued, eleven messages are expected.
        assertEquals(types.length + 1, sent.size());
        Map<String, String> commands = commands();
        for (int i = 0; i < types.length; i++) {
            NSDictionary result = sent.get(i + 1);
            // Matching each result's CommandUUID to the server's command proves that results come
            // back in queue order.
            assertEquals(types[i], commands.get(result.get("CommandUUID").toString()));
            assertEquals(types[i], "Acknowledged", result.get("Status").toString());
        }
        NSDictionary info = (NSDictionary) sent.get(1).get("QueryResponses");
        assertEquals("5a1e0d3c9b7f4e21", info.get("UDID").toString());
        assertTrue(info.containsKey("WiFiSSID") && info.containsKey("WiFiMAC"));
        assertEquals(90.0, ((NSNumber) info.get("BatteryLevel")).doubleValue(), 0.01);
        // The profile file is gone because RemoveProfile ran after InstallProfile in the same
        // round.
        assertFalse(new File(host.app.getFilesDir(), "profiles/com.test.sync.plist").exists());
        DevicePolicyManager dpm = host.app.getSystemService(DevicePolicyManager.class);
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        // sent.get(6) is the result of types[5], InstalledApplicationList, because the Idle poll
        // takes index 0.
        assertTrue(sent.get(6).get("InstalledApplicationList").toXMLPropertyList().contains(host.app.getPackageName()));
        // sent.get(8) answers types[7], ManagedApplicationList. The app is still prompting because
        // nothing was installed.
        assertEquals(App.APP_PROMPTING, ((NSDictionary) ((NSDictionary) sent.get(8).get("ManagedApplicationList"))
                .get("com.example.notes")).get("Status").toString());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        assertEquals(1, broadcasts(AuralisAgent.ACTION_MDM_STARTED));
        assertNotEquals(0, agent.getSharedPreferences().getLong("last_synced", 0));
        assertNotEquals(activity.getString(R.string.main_sync_never),
                ((TextView) activity.findViewById(R.id.last_synced)).getText().toString());
        // After a successful round, the next sync is scheduled 12 hours later, within 5 seconds.
        assertEquals(12 * 60 * 60 * 1000, nextSync(), 5000);
    }

    @Test
    public void unknownAndMalformedCommandsAnswerTheirErrors() throws Exception {
        server.queue(command("NoSuchRequest"));
        // An empty dictionary has no RequestType at all.
        server.queue(new NSDictionary());
        // A delay of 0 schedules an alarm that is due at once, which sync() then fires.
        MdmService.schedule(host.app, 0);
        sync();

        List<NSDictionary> sent = sent();
        // One Idle poll plus one error result for each bad command.
        assertEquals(3, sent.size());
        // errorCode asserts the Error status and reads the first entry of the ErrorChain.
        assertEquals(12021, errorCode(sent.get(1)));
        assertEquals(12008, errorCode(sent.get(2)));
    }

    @Test
    public void failedMessagesAreRetriedTwiceWithADoublingWaitUpToHalfAnHour() throws Exception {
        int port = server.getPort();
        // With the server stopped, every send fails and the retry schedule begins.
        server.stop();
        MdmService.sendTokenUpdateMessage(host.app, "1234", "token-1");
        sync();
        // The waits double from 2000 ms while below 30 minutes, giving ten checks up to 1,024,000
        // ms. Doubling again would give 2,048,000 ms, which is above 1,800,000 ms, so the wait is
        // capped at 30 minutes.
        for (long wait = 2000; wait < 30 * 60 * 1000; wait *= 2) {
            assertEquals(wait, nextSync(), 1000);
            syncLater();
        }
        assertEquals(30 * 60 * 1000, nextSync(), 1000);

        // the token update was given up after its third try; the next round only polls
        System.setProperty("mdm.port", String.valueOf(port));
        server = new MdmServer();
        server.start();
        agent.getDevice().addCert("auralis CA", server.getCaCertificate());
        syncLater();
        List<NSDictionary> sent = sent();
        // Only the Idle poll arrives, because the token update was dropped after its last try.
        assertEquals(1, sent.size());
        assertEquals("Idle", sent.get(0).get("Status").toString());
        assertEquals(12 * 60 * 60 * 1000, nextSync(), 5000);
    }

    @Test
    public void syncAfterAResetIsScheduledAgain() throws Exception {
        // An hour-long sync is pending when the reset happens; the sync scheduled afterwards must
        // still run.
        MdmService.schedule(host.app, 60 * 60 * 1000);
        // a new rollout resets the service (RolloutActivity), then its first sync is scheduled
        MdmService.reset();
        MdmService.schedule(host.app, 0);
        sync();
        assertEquals("Idle", sent().get(0).get("Status").toString());
    }

    @Test
    public void unauthorizedSyncChecksTheDeviceOut() throws Exception {
        // The server answers every request as unauthorized.
        server.setUnauthorized(true);
        MdmService.schedule(host.app, 0);
        sync();
        // Check-out runs asynchronously, so this polls until all three signs of it have appeared.
        host.runUntil(() -> broadcasts(AuralisAgent.ACTION_MDM_DISABLED) == 1 && messages("CheckOut") == 1
                && !agent.getSharedPreferences().contains("mdm_server"), 30000);
        assertFalse(agent.getDevice().isRolledOut());
        assertFalse(host.app.getSystemService(DevicePolicyManager.class)
                .isAdminActive(new ComponentName(host.app, AdminReceiver.class)));
    }

    @Test
    public void checkOutFromTheMenuRemovesProfilesAppsAndKeysAndTellsTheServer() throws Exception {
        NSDictionary profile = payload("Configuration", "com.test.checkout");
        profile.put("PayloadContent", new NSArray(payload("dummy", "com.test.checkout.dummy")));
        ProfileFactory.createProfile(profile).install(host.app);
        App app = new App();
        app.identifier = "com.example.notes";
        app.name = "Notes";
        AppManager.getInstance(host.app).install(app);
        agent.getSharedPreferences().edit().putString("registration_project", "1234")
                .putString("fcm_token", FirebaseMessaging.getInstance(host.app).getToken("1234")).commit();
        // Takes the queued service start off the shadow's queue before the activity starts.
        shadowOf(host.app).getNextStartedService();
        MainActivity activity = host.start(MainActivity.class, new Intent());

        // Idling the main looper lets the activity build its options menu, which the private field
        // menu then holds.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Field menu = MainActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        ((Menu) menu.get(activity)).performIdentifierAction(R.id.check_out, 0);
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> broadcasts(AuralisAgent.ACTION_MDM_DISABLED) == 1 && messages("CheckOut") == 1
                && !agent.getSharedPreferences().contains("mdm_server"), 30000);

        assertTrue(activity.isFinishing());
        assertFalse(new File(host.app.getFilesDir(), "profiles/com.test.checkout.plist").exists());
        assertTrue(AppManager.getInstance(host.app).getManagedApps().isEmpty());
        // The device's key store holds no aliases after check-out.
        assertFalse(agent.getDevice().getKeyStore().aliases().hasMoreElements());
        assertFalse(agent.getDevice().isRolledOut());
        assertFalse(host.app.getSystemService(DevicePolicyManager.class)
                .isAdminActive(new ComponentName(host.app, AdminReceiver.class)));
        // push is unregistered: the sender's token is forgotten
        host.runUntil(() -> !host.app.getSharedPreferences("com.google.firebase.messaging.tokens", 0)
                .contains("1234"), 10000);
    }

    @Test
    public void pushTokenIsSentOnceAndAChangedOneOnceMore() throws Exception {
        SharedPreferences prefs = agent.getSharedPreferences();
        prefs.edit().putString("registration_project", "1234").commit();
        // With a project stored, initialising asks Firebase for a token, and delivering it sends
        // one TokenUpdate.
        agent.initCloudMessaging();
        deliverToken();
        host.runUntil(() -> messages("TokenUpdate") == 1, 30000);
        String token = prefs.getString("fcm_token", null);
        assertNotNull(token);
        assertEquals(token, sent().get(0).get("Token").toString());
        assertEquals("1234", sent().get(0).get("Topic").toString());

        // stored: a sync asks for no token; Firebase handing the same one again sends nothing
        agent.initCloudMessaging();
        FirebaseMessaging.getInstance(host.app).getToken("1234");
        deliverToken();
        // No service start is queued, so an unchanged token leads to no further message.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Deleting the token makes the next getToken hand out a different one, which must be
        // stored and sent again.
        FirebaseMessaging.getInstance(host.app).deleteToken("1234", token);
        FirebaseMessaging.getInstance(host.app).getToken("1234");
        deliverToken();
        host.runUntil(() -> messages("TokenUpdate") == 2, 30000);
        assertNotEquals(token, prefs.getString("fcm_token", null));
        assertEquals(prefs.getString("fcm_token", null), sent().get(1).get("Token").toString());
    }

    /**
     * The host's part for Firebase: its token event, a start scoped to the app's package, reaches
     * the service that the manifest declares for it.
     */
    private void deliverToken() {
        // Polls for up to 10 seconds for the started-service intent, then fails if none arrived.
        long end = System.currentTimeMillis() + 10000;
        Intent event;
        while ((event = shadowOf(host.app).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertNotNull(event);
        // Resolving through the package manager confirms the manifest routes the event to
        // FirebaseMessageReceiver.
        android.content.pm.ServiceInfo service = host.app.getPackageManager().resolveService(event, 0).serviceInfo;
        assertEquals(FirebaseMessageReceiver.class.getName(), service.name);
        // Runs the service once with start id 1 and destroys it.
        Robolectric.buildService(FirebaseMessageReceiver.class, event)
                .create().startCommand(0, 1).destroy();
    }

    private static NSDictionary command(String type, Object... keysAndValues) {
        NSDictionary command = new NSDictionary();
        command.put("RequestType", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys must be Strings; values are put as given, such as arrays or dictionaries.
            command.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return command;
    }

    private static int errorCode(NSDictionary result) {
        assertEquals("Error", result.get("Status").toString());
        return Integer.parseInt(((NSDictionary) ((NSArray) result.get("ErrorChain")).objectAtIndex(0))
                .get("ErrorCode").toString());
    }

    /** Waits for the round that a due alarm (fired here if the system has not yet) or a message starts. */
    private void sync() {
        // With false, this returns null instead of failing when no sync is scheduled.
        ShadowAlarmManager.ScheduledAlarm due = mdmAlarm(false);
        // An alarm that is not yet due is left alone; the round is then expected to come from a
        // message.
        if (due != null && due.triggerAtTime <= System.currentTimeMillis()) {
            shadowOf(host.app.getSystemService(AlarmManager.class)).fireAlarm(due);
        }
        // rounds accumulates over the test, so each call waits for exactly one more FINISHED
        // broadcast than the last.
        int round = ++rounds;
        host.runUntil(() -> broadcasts(AuralisAgent.ACTION_MDM_FINISHED) >= round, 60000);
    }

    /** Fires the next scheduled sync at once, as the system does when its time comes, and waits. */
    private void syncLater() {
        // Fires the earliest sync alarm regardless of its trigger time, then waits for the round
        // it starts.
        shadowOf(host.app.getSystemService(AlarmManager.class)).fireAlarm(mdmAlarm(true));
        sync();
    }

    private long nextSync() {
        // Milliseconds until the next sync; the result is negative if that alarm is overdue.
        return mdmAlarm(true).triggerAtTime - System.currentTimeMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm mdmAlarm(boolean required) {
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            android.app.PendingIntent operation = alarm.operation;
            // Skips cancelled alarms and alarms aimed at other components, keeping the one with
            // the earliest trigger time.
            if (!shadowOf(operation).isCanceled() && MdmService.class.getName().equals(
                    shadowOf(operation).getSavedIntent().getComponent().getClassName())
                    && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                next = alarm;
            }
        }
        assertTrue("no sync scheduled", next != null || !required);
        return next;
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private List<NSDictionary> plists() throws Exception {
        String text;
        synchronized (log) {
            // The log is copied while locked, so a write arriving mid-read cannot change the text
            // being parsed.
            text = log.toString(StandardCharsets.UTF_8.name());
        }
        List<NSDictionary> plists = new ArrayList<>();
        Matcher matcher = PLIST.matcher(text);
        while (matcher.find()) {
            plists.add((NSDictionary) PropertyListParser.parse(matcher.group().getBytes(StandardCharsets.UTF_8)));
        }
        return plists;
    }

    /** The messages that the app sent to the server, in order. */
    private List<NSDictionary> sent() throws Exception {
        List<NSDictionary> sent = new ArrayList<>();
        for (NSDictionary plist : plists()) {
            // Only the app's messages carry a UDID key, which separates them from the server's
            // replies in the shared log.
            if (plist.containsKey("UDID")) {
                sent.add(plist);
            }
        }
        return sent;
    }

    private int messages(String type) {
        int count = 0;
        try {
            for (NSDictionary message : sent()) {
                count += message.containsKey("MessageType") && type.equals(message.get("MessageType").toString()) ? 1 : 0;
            }
        } catch (Exception e) {
            // Wrapping the checked exception makes this usable inside the runUntil conditions.
            throw new AssertionError(e);
        }
        return count;
    }

    /** The request type of each command the server answered, by its UUID. */
    private Map<String, String> commands() throws Exception {
        Map<String, String> commands = new HashMap<>();
        for (NSDictionary plist : plists()) {
            NSDictionary command = (NSDictionary) plist.get("Command");
            if (command != null) {
                Object type = command.get("RequestType");
                // A reply whose command has no RequestType maps to null, as with the empty
                // dictionary queued in the malformed-command test.
                commands.put(plist.get("CommandUUID").toString(), type == null ? null : type.toString());
            }
        }
        return commands;
    }
}
