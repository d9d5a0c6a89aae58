/*
 * Runs the device side of the MDM check-in loop as a queued IntentService. Each start cancels the
 * pending alarm and enqueues a message: an idle poll for alarm starts, or a token update or
 * checkout for explicit starts. execute then drains the static queue, sending each message to the
 * server as an XML plist with HTTP PUT; any command in a reply is run and its result queued for a
 * later PUT. Failures are retried with a doubling delay, and every run ends by scheduling the next
 * one at most twelve hours away. All state is static, so it outlives service instances until stop
 * or reset clears it.
 */
package com.to.auralismdm.mdm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.R;
import com.to.auralismdm.mdm.message.CheckoutMessage;
import com.to.auralismdm.mdm.message.CommandFactory;
import com.to.auralismdm.mdm.message.EraseDeviceRequest;
import com.to.auralismdm.mdm.message.GenericMdmResult;
import com.to.auralismdm.mdm.message.IdleMessage;
import com.to.auralismdm.mdm.message.InvalidMdmCommand;
import com.to.auralismdm.mdm.message.MdmCommand;
import com.to.auralismdm.mdm.message.MdmError;
import com.to.auralismdm.mdm.message.MdmMessage;
import com.to.auralismdm.mdm.message.MdmResult;
import com.to.auralismdm.mdm.message.TokenUpdateMessage;
import com.to.auralismdm.profile.ProfileEnforcer;
import com.to.auralismdm.security.http.Exception.HttpResponseException;
import com.to.auralismdm.security.http.HttpClient;
import com.to.auralismdm.security.http.HttpResponse;
import com.to.auralismdm.security.http.HttpURLConnectionClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class MdmService extends IntentService {
    /**
     * Twelve hours in milliseconds: 1000*60*60*12 = 43,200,000, which still fits in an int.
     */
    private static final int SCHEDULE_TIME = 1000 * 60 * 60 * 12;
    private static final int NOTIFICATION_ID = 1000;
    private static final String TYPE_TOKEN_UPDATE = "token_update";
    private static final String TOKEN_UPDATE_EXTRA_TOKEN = "token";
    private static final String TOKEN_UPDATE_EXTRA_TOPIC = "topic";
    private static final String TYPE_CHECKOUT = "checkout";

    /**
     * Per-message retry counts kept across runs; an entry is removed when its message is given up,
     * and the whole map is cleared after a fully drained queue or on stop.
     */
    private static final Map<MdmMessage, Integer> messageFailureCounts = new ConcurrentHashMap<>();
    /**
     * Failed messages go back to the head through addFirst, while command results are appended to
     * the tail.
     */
    private static final BlockingDeque<MdmMessage> queue = new LinkedBlockingDeque<>();
    private static final Object scheduleLock = new Object();

    /**
     * The single outstanding alarm and its wall-clock time; both are only read and written under
     * scheduleLock.
     */
    private static PendingIntent scheduledIntent;
    private static long nextScheduleTime;

    /**
     * The URL and client are lazily created caches, dropped by reset so that changed server
     * settings are picked up.
     */
    private static URL url;
    private static HttpClient client;

    /**
     * While set, runs exit early and queued work is discarded; allowToRun clears it, and so does
     * any explicit start.
     */
    private static final AtomicBoolean stopped = new AtomicBoolean();

    /**
     * Current retry delay in ms: reset to 1000 after any successful message and doubled on each
     * failed round, capped at 30 minutes.
     */
    private static int waitTime = 1000;

    public MdmService() {
        super("MdmService");
    }

    public static void allowToRun() {
        stopped.set(false);
    }

    /**
     * From Android O on, startForegroundService is used, and onHandleIntent then calls
     * startForeground to meet its requirement.
     */
    public static void sendCheckOutMessage(Context context) {
        Intent intent = new Intent(context, MdmService.class);
        intent.putExtra("type", TYPE_CHECKOUT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void sendTokenUpdateMessage(Context context, String topic, String token) {
        Intent intent = new Intent(context, MdmService.class);
        intent.putExtra("type", TYPE_TOKEN_UPDATE);
        intent.putExtra(TOKEN_UPDATE_EXTRA_TOPIC, topic);
        intent.putExtra(TOKEN_UPDATE_EXTRA_TOKEN, token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Cancels the pending alarm and drops all queued messages and failure counts; a running
     * execute sees the flag at its next message and clears the queue.
     */
    public static void stop() {
        stopped.set(true);
        synchronized (scheduleLock) {
            if (scheduledIntent != null) {
                scheduledIntent.cancel();
                scheduledIntent = null;
            }
            nextScheduleTime = 0;
        }
        queue.clear();
        messageFailureCounts.clear();
    }

    /**
     * Also forgets the cached URL, client and backoff delay, then leaves the service runnable
     * again.
     */
    public static void reset() {
        stop();
        url = null;
        client = null;
        waitTime = 1000;
        allowToRun();
    }

    protected HttpClient getClient() {
        if (client != null) {
            return client;
        }
        client = new HttpURLConnectionClient(getApplicationContext());
        return client;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.i(AuralisAgent.TAG, "starting mdm service");

            // This has to come first, because starts through startForegroundService or foreground
            // pending intents expect it.
            startForeground(NOTIFICATION_ID, buildForegroundNotification());

            // Unset the schedule pending intent
            synchronized (scheduleLock) {
                // With scheduledIntent null, the schedule call in finally always installs a new
                // alarm instead of deferring to the one that just fired.
                if (scheduledIntent != null) {
                    scheduledIntent.cancel();
                    scheduledIntent = null;
                }
                nextScheduleTime = 0;
            }

            // Without a server URL nothing is sent, but the finally block still schedules the next
            // attempt.
            if (getUrl() == null) {
                Log.e(AuralisAgent.TAG, "No MDM service URL set");
                return;
            }

            String type = intent.getStringExtra("type");
            if (type == null) {
                // Implicit scheduled call
                AuralisAgent auralisAgent = AuralisAgent.getInstance(this);
                // Alarm-driven polls only happen for rolled-out devices; explicit token updates
                // and checkouts skip this check.
                if (!auralisAgent.getDevice().isRolledOut()) {
                    return;
                }

                // An idle poll is only added when nothing is pending, since draining queued
                // messages already contacts the server.
                if (queue.isEmpty()) {
                    queue.add(new IdleMessage());
                }
            } else {
                if (TYPE_TOKEN_UPDATE.equals(type)) {
                    String topic = intent.getStringExtra(TOKEN_UPDATE_EXTRA_TOPIC);
                    String token = intent.getStringExtra(TOKEN_UPDATE_EXTRA_TOKEN);
                    queue.add(new TokenUpdateMessage(topic, token));
                } else if (TYPE_CHECKOUT.equals(type)) {
                    queue.add(new CheckoutMessage());
                } else {
                    // The exception propagates after the finally block has scheduled the next run.
                    throw new RuntimeException("Unknown type '" + type + "'");
                }

                // An explicit request clears an earlier stop, so a checkout or token update is
                // still sent after stop was called.
                allowToRun();
            }
            if (stopped.get()) {
                return;
            }

            sendBroadcast(new Intent(AuralisAgent.ACTION_MDM_STARTED));
            // The last-synced time is recorded only when execute reports that the queue was
            // drained.
            if (execute()) {
                synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
                    SharedPreferences.Editor editor = AuralisAgent.getInstance(this)
                            .getSharedPreferences().edit();
                    Calendar calendar = Calendar.getInstance();
                    editor.putLong(AuralisAgent.PREF_LAST_SYNCED,
                            calendar.getTimeInMillis());
                    editor.commit();
                }
            }
            sendBroadcast(new Intent(AuralisAgent.ACTION_MDM_FINISHED));
        } finally {
            // Runs on every exit path, including early returns and exceptions, so the loop always
            // has a next alarm; schedule keeps any sooner alarm already set.
            MdmService.schedule(this, SCHEDULE_TIME);
        }
    }

    /**
     * Returns true when the loop ends because the queue is empty, and false when stopped or when a
     * failure ends the round early.
     */
    protected boolean execute() {
        Log.i(AuralisAgent.TAG, queue.size() + " messages in mdm queue");
        // poll is used instead of take so the loop ends once the queue is empty instead of
        // blocking; handleMessage may append results during the loop.
        for (MdmMessage message = queue.poll(); message != null; message = queue.poll()) {
            if (stopped.get()) {
                queue.clear();
                return false;
            }

            try {
                Log.i(AuralisAgent.TAG, "handling message " + message);
                handleMessage(message);
                waitTime = 1000;
            } catch (Exception e) {
                Log.e(AuralisAgent.TAG, "error handling message " +
                        message.getUuid(), e);
                // For erase results and checkouts, a failure still runs onFinish and schedules the
                // profile enforcer, then ends the round without a retry or a backoff alarm.
                if (message instanceof EraseDeviceRequest.EraseDeviceResult
                        || message instanceof CheckoutMessage) {
                    Log.i(AuralisAgent.TAG, "fuck it! Wipe anyway.");
                    message.onFinish(this);
                    ProfileEnforcer.schedule(this, 1000);
                    return false;
                }
                // Example: the first failure stores 1 and retries, the second stores 2 and
                // retries, and the third exceeds 2 and drops the message, so a message gets three
                // attempts in a row.
                Integer failureCount = messageFailureCounts.get(message);
                if (failureCount == null) {
                    failureCount = 1;
                } else {
                    ++failureCount;
                }
                if (failureCount <= 2) {
                    messageFailureCounts.put(message, failureCount);
                    Log.i(AuralisAgent.TAG, "retry message " + message.getUuid() +
                            " in " + waitTime + " ms");
                    // Could not process the message, place it back at the beginning of the queue
                    queue.addFirst(message);
                } else {
                    Log.i(AuralisAgent.TAG, "message " + message.getUuid() + " failed " +
                            failureCount + " times");
                    messageFailureCounts.remove(message);
                    // After giving up on a message, the remaining messages are processed right
                    // away; only when none remain does the round end with a backoff.
                    if (!queue.isEmpty()) {
                        continue;
                    }
                }

                // Schedule the service for another round when done
                schedule(this, waitTime = Math.min(waitTime * 2, 1000 * 60 * 30));
                return false;
            }
        }

        // After a full drain the profile enforcer runs a second later and all retry counts are
        // forgotten.
        ProfileEnforcer.schedule(this, 1000);
        messageFailureCounts.clear();
        return true;
    }

    private Notification buildForegroundNotification() {
        return NotificationHelper.getInstance(this)
                .createLowNotification(getString(R.string.notification_synchronization_running),
                        null).setAutoCancel(false).setOngoing(true).build();
    }

    /**
     * Parses the stored server URL once and caches it. Returns null while none is stored; a
     * malformed value throws a RuntimeException on every call until a valid one is stored.
     */
    private static URL getUrl(Context context) {
        if (url == null) {
            AuralisAgent auralisAgent = AuralisAgent.getInstance(context);
            SharedPreferences preferences = auralisAgent.getSharedPreferences();
            String strUrl = preferences.getString(AuralisAgent.PREF_MDM_SERVER,
                    null);
            if (strUrl != null) {
                try {
                    url = new URL(strUrl);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return url;
    }

    private URL getUrl() {
        return getUrl(this);
    }

    /**
     * When plist encoding fails for a result, the result is turned into an error result and
     * encoded again so the server still learns of the failure; any other message rethrows.
     */
    private HttpResponse sendMessage(MdmMessage message) throws HttpResponseException, IOException {
        NSDictionary dictionary = message.getDictionary(this);
        String plist;
        try {
            plist = dictionary.toXMLPropertyList();
        } catch (RuntimeException e) {
            Log.e(AuralisAgent.TAG, "Failed to encode plist of message " + message, e);
            if (!(message instanceof MdmResult)) {
                throw e;
            } else {
                MdmResult result = (MdmResult) message;
                result.setStatus(MdmResult.Status.Error);
                result.addError(new MdmError("Failed to encode result plist " +
                        e.getLocalizedMessage(), MdmError.GeneralDomain.NAME, MdmError.GeneralDomain.ENCODE_RESULT_PLIST));
                plist = message.getDictionary(this).toXMLPropertyList();
            }
        }
        return getClient().put(getUrl(), plist.getBytes());
    }

    /**
     * A 401 is not retried: erase results and checkouts are finished locally, any other message
     * triggers an asynchronous check-out, and in both cases the message counts as handled.
     */
    private void handleMessage(MdmMessage message) throws HttpResponseException, IOException {
        HttpResponse response;
        try {
            response = sendMessage(message);
        } catch (HttpResponseException e) {
            if (e.getResponse().getStatusCode() != 401) {
                throw e;
            } else {
                if (message instanceof EraseDeviceRequest.EraseDeviceResult
                        || message instanceof CheckoutMessage) {
                    Log.i(AuralisAgent.TAG, "Received HTTP status 401; finish wipe");
                    message.onFinish(this);
                    ProfileEnforcer.schedule(this, 1000);
                } else {
                    Log.w(AuralisAgent.TAG, "Received HTTP status 401; perform check out");
                    AuralisAgent.getInstance(this).checkOutAsync();
                }
                return;
            }
        }

        // Notify the message about success
        message.onFinish(this);

        if (response.isEmpty()) {
            // If no content was sent we are done
            return;
        }

        try {
            // Response is not empty - process the content
            MdmResult result = handleResponse(response);
            if (result != null) {
                // The result is appended to the tail and sent later in the same execute loop, and
                // that reply can carry the next command.
                queue.add(result);
            }
        } catch (RuntimeException e) {
            // Cannot handle the message; log it but remove it from the queue
            Log.e(AuralisAgent.TAG, "Handling response failed", e);
        }
    }

    /**
     * Keeps at most one alarm: a request is ignored when an alarm is already pending at the same
     * or an earlier time. Example: an alarm at now+1s survives a request for now+12h, but a
     * request for now+0 replaces an alarm at now+12h.
     */
    public static void schedule(Context context, long in) {
        synchronized (scheduleLock) {
            long scheduleTime = Calendar.getInstance().getTimeInMillis() + in;
            if (scheduledIntent != null && scheduleTime >= nextScheduleTime) {
                // Already scheduled for a preceding point of time
                Log.i(AuralisAgent.TAG, "MdmService is already scheduled");
                return;
            }

            Log.i(AuralisAgent.TAG, "Schedule MdmService");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, MdmService.class);
            PendingIntent newScheduledIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching
                // PendingIntent.
                newScheduledIntent = PendingIntent.getForegroundService(
                        context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                newScheduledIntent = PendingIntent.getService(
                        context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            // RTC uses wall-clock time and does not wake the device; the intent carries no type
            // extra, so the run is treated as an idle poll.
            alarmManager.set(AlarmManager.RTC, scheduleTime, newScheduledIntent);

            // Cancel any existing schedule pending intent
            if (scheduledIntent != null) {
                scheduledIntent.cancel();
            }

            scheduledIntent = newScheduledIntent;
            nextScheduleTime = scheduleTime;
        }
    }

    /**
     * Parses the reply as a plist dictionary, builds a command from it and the server
     * certificates, and runs it. A command the factory rejects becomes an InvalidMdmCommand so
     * that it still yields a result; only an unparsable body or a missing UUID throws.
     */
    private MdmResult handleResponse(HttpResponse response) {
        NSDictionary dictionary;
        try {
            dictionary = (NSDictionary) PropertyListParser.parse(response.getContent());
        } catch (Exception e) {
            throw new RuntimeException("Parsing property list failed", e);
        }
        MdmCommand command;
        try {
            command = CommandFactory.createCommand(dictionary, response.getServerCertificates());
        } catch (RuntimeException e) {
            Log.e(AuralisAgent.TAG, "invalid MDM command", e);
            command = new InvalidMdmCommand(dictionary);
        }

        if (!command.hasUuid()) {
            throw new RuntimeException("No UUID in command");
        }

        Log.i(AuralisAgent.TAG, "received command " + command);

        try {
            // The command runs in an AsyncTask, and get blocks this worker thread until it
            // finishes; after a failure it gets one more try, and a second failure becomes a
            // generic error result.
            CommandRunner runner = new CommandRunner(command);
            return runner.execute(this).get();
        } catch (Exception e) {
            Log.e(AuralisAgent.TAG, "executing command " + command + " failed; try again", e);

            try {
                CommandRunner runner = new CommandRunner(command);
                return runner.execute(this).get();
            } catch (Exception e2) {
                Log.e(AuralisAgent.TAG, "executing command " + command + " failed", e2);
                MdmError error = new MdmError("Command execution failed: " +
                        e2.getMessage(), MdmError.GeneralDomain.NAME, MdmError.GeneralDomain.COMMAND_EXECUTION_CODE);
                return new GenericMdmResult(command, error);
            }
        }
    }

    /**
     * Runs a command's getResult off the IntentService thread; the context comes in as the first
     * execute argument.
     */
    private static final class CommandRunner extends AsyncTask<Context, Void, MdmResult> {
        private final MdmCommand command;

        private CommandRunner(MdmCommand command) {
            this.command = command;
        }

        @Override
        protected MdmResult doInBackground(Context... contexts) {
            return command.getResult(contexts[0]);
        }
    }
}
