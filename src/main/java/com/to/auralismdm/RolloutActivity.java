/*
 * Runs a rollout for the ServerSettings it receives. It clears the existing profiles, device state
 * and MdmService, saves the server URL, then starts and binds RolloutService, listing the
 * service's RolloutFlow steps once connected. The outcome arrives as a broadcast while the screen
 * is in the foreground. If the service finished while the screen was paused, onResume reads the
 * outcome from the flow instead. Both paths finish with RESULT_ROLLOUT_SUCCESS or
 * RESULT_ROLLOUT_FAILED and an intent whose extras MainActivity reads.
 */
package com.to.auralismdm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.ListView;

import com.to.auralismdm.mdm.MdmService;
import com.to.auralismdm.profile.ProfileFactory;
import com.to.auralismdm.rollout.FlowAdapter;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutService;

public class RolloutActivity extends Activity {

    public static final int RESULT_ROLLOUT_SUCCESS = 20;
    public static final int RESULT_ROLLOUT_FAILED = 10;

    private RolloutService service;
    private boolean bound = false;
    private RolloutFlow flow;
    private ListView list;
    /**
     * Registered only between onResume and onPause. It stops the service and hands the broadcast
     * intent back as the result, so the intent's message extras reach the caller.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AuralisAgent.ACTION_ROLLOUT_FAILED)) {
                stopService(new Intent(context, RolloutService.class));
                RolloutActivity.this.setResult(RESULT_ROLLOUT_FAILED, intent);
                finish();
            }
            else if (intent.getAction().equals(AuralisAgent.ACTION_ROLLOUT_SUCCESS)) {
                stopService(new Intent(context, RolloutService.class));
                RolloutActivity.this.setResult(RESULT_ROLLOUT_SUCCESS, intent);
                finish();
            }
        }
    };
    /**
     * flow comes from the bound service and stays null until the first connection, which the check
     * in onResume relies on.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            RolloutService.RolloutBinder binder = (RolloutService.RolloutBinder) service;

            RolloutActivity.this.service = binder.getService();
            RolloutActivity.this.bound = true;
            RolloutActivity.this.flow = binder.getService().getFlow();

            list.setAdapter(new FlowAdapter(RolloutActivity.this, flow, android.R.layout.simple_list_item_multiple_choice));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_rollout);
        setProgressBarIndeterminateVisibility(true);

        Bundle bundle = getIntent().getBundleExtra("settingsBundle");
        ServerSettings settings = bundle.getParcelable("settings");

        // Earlier profiles, device state and MdmService state are wiped before a new rollout
        // starts.
        ProfileFactory.removeAllProfiles(this);
        AuralisAgent.getInstance(this).getDevice().reset();
        MdmService.reset();

        SharedPreferences sharedPrefs = AuralisAgent.getInstance(this).getSharedPreferences();

        // commit writes synchronously, so the server URL is stored before RolloutService is
        // started below.
        synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("server", settings.getUrl().toExternalForm());
            editor.commit();
        }

        list = findViewById(R.id.rollout_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Rows are for display only; clicks are not handled.
        list.setOnItemClickListener(null);

        Intent intent = new Intent(this, RolloutService.class);

        intent.putExtra(RolloutService.EXTRA_SETTINGS, settings);
        // Started as well as bound so the service keeps running after this activity unbinds;
        // BIND_ABOVE_CLIENT ranks the service's importance above this activity.
        startService(intent);
        bindService(intent, connection, BIND_ABOVE_CLIENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AuralisAgent.getInstance(this).resumed();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(AuralisAgent.ACTION_ROLLOUT_FAILED);
        intentFilter.addAction(AuralisAgent.ACTION_ROLLOUT_SUCCESS);

        registerReceiver(receiver, intentFilter);

        // Binds again after onStop released the binding on older Android versions.
        if (!bound)
            bindService(new Intent(this, RolloutService.class), connection, BIND_ABOVE_CLIENT);

        // A flow whose service has stopped means the rollout ended while no receiver was
        // registered, so the result is taken from the flow, and a missing result intent becomes an
        // empty one.
        if (flow != null && !service.isRunning()) {
            Intent intent = flow.getResultIntent();

            if (intent == null)
                intent = new Intent();

            if (flow.isSuccess())
                setResult(RESULT_ROLLOUT_SUCCESS, intent);
            else
                setResult(RESULT_ROLLOUT_FAILED, intent);

            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuralisAgent.getInstance(this).paused();

        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Up to Android N_MR1 the binding is released on stop; on later versions it is kept until
        // finish.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && bound) {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    public void finish() {
        // Both ways of finishing pass through here, so the binding is released before the activity
        // closes.
        if (bound) {
            unbindService(connection);
            bound = false;
        }

        super.finish();
    }
}
