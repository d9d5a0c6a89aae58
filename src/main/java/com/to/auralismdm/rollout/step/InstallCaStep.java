/*
 * Installs the CA certificate by running InstallCaTask with the flow's server settings, then waits
 * for ACTION_CERT_INSTALLED. Only broadcasts whose name extra is Device.CERT_ALIAS_CA count. A
 * success extra of true completes the step, and anything else fails the flow with the
 * error_ca_not_installed text.
 */
package com.to.auralismdm.rollout.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;
import com.to.auralismdm.rollout.task.InstallCaTask;

public class InstallCaStep extends RolloutStep {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Install broadcasts for other aliases pass through untouched, so only the CA alias
            // that LoadCaStep stored can end this step.
            if (intent.getAction().equals(AuralisAgent.ACTION_CERT_INSTALLED) &&
                    Device.CERT_ALIAS_CA.equals(intent.getStringExtra("name"))) {
                // A broadcast with no success extra defaults to false and so fails the rollout.
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    flow.completeStep(InstallCaStep.this);
                } else {
                    flow.fail(InstallCaStep.this, flow.getContext().getString(R.string.error_ca_not_installed));
                }
            }
        }
    };

    public InstallCaStep(RolloutFlow flow) {
        super(flow);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_CERT_INSTALLED);

        // From API 33 the receiver must be marked not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flow.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            flow.getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void execute() {
        // The task runs on its own, so execute returns at once and the result arrives only through
        // the broadcast above.
        InstallCaTask task = new InstallCaTask(flow.getContext());
        task.execute(flow.getSettings());
    }

    @Override
    public String getName() {
        return "rollout_step_install_ca";
    }

    @Override
    public void stop() {
        super.stop();
        // Unregisters the receiver registered in the constructor.
        flow.getContext().unregisterReceiver(receiver);
    }
}
