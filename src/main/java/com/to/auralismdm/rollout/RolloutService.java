/*
 * Hosts one RolloutFlow in a service that can be both started and bound. The first start command
 * builds the flow from the ServerSettings parcel in EXTRA_SETTINGS, and every start command calls
 * executeNext. Bound clients reach the service through RolloutBinder to read the flow and the
 * running state. A failure broadcast drops the flow, so the next start builds a fresh one, and
 * onDestroy stops the flow and unregisters the receiver.
 */
package com.to.auralismdm.rollout;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.ServerSettings;

public class RolloutService extends Service {

    public static final String EXTRA_SETTINGS = "settings";

    public class RolloutBinder extends Binder {
        public RolloutService getService() {
            return RolloutService.this;

        }
    }

    private final IBinder binder = new RolloutBinder();
    private RolloutFlow flow;

    /**
     * The flow has already stopped itself in fail before this broadcast arrives, so dropping the
     * reference is all that is needed; the next start command then builds a new flow.
     */
    private final BroadcastReceiver rolloutFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RolloutService.this.running = false;
            RolloutService.this.flow = null;
        }
    };

    private boolean running = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An existing flow is kept, so the settings in later start intents are ignored until the
        // flow is cleared.
        if (flow == null) {
            ServerSettings settings = intent.getParcelableExtra(EXTRA_SETTINGS);
            flow = new RolloutFlow(this, settings);
        }

        flow.executeNext();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_ROLLOUT_FAILED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rolloutFailedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(rolloutFailedReceiver, filter);
        }

        this.running = true;

        // If the process is killed, the system restarts the service with the last intent, so
        // EXTRA_SETTINGS is there again to rebuild the flow.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (flow != null) {
            flow.stop();
        }
        unregisterReceiver(rolloutFailedReceiver);
        this.running = false;
        this.flow = null;
    }

    public RolloutFlow getFlow() {
        return flow;
    }

    public boolean isRunning() {
        // running is false whenever the failure receiver or onDestroy has cleared flow, so the &&
        // stops before flow is dereferenced.
        return this.running && !this.flow.isStopped();
    }
}
