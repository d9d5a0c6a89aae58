/*
 * Rollout step that makes the user set a screen lock. execute raises the required password quality
 * and completes at once if the current password already meets it; otherwise it opens the system
 * set-password screen. The receiver registered in the constructor completes the step when a
 * password-changed broadcast arrives, and stop unregisters it.
 */
package com.to.auralismdm.rollout.step;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.policy.PasswordPolicy;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;

public class LockscreenStep extends RolloutStep {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(AuralisAgent.TAG, "password changed");
            flow.completeStep(LockscreenStep.this);
        }
    };

    public LockscreenStep(RolloutFlow flow) {
        super(flow);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_PASSWORD_CHANGED);
        // Registered at construction, before execute runs, so a password change reported at any
        // time while the step exists completes it.
        flow.getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void stop() {
        super.stop();
        flow.getContext().unregisterReceiver(receiver);
    }

    @Override
    public void execute() {
        PasswordPolicy passwordPolicy = AuralisAgent.getInstance(flow.getContext()).getDevice().getDevicePolicy().getPasswordPolicy();
        // Set first so that the sufficiency check on the next line is made against this
        // requirement.
        passwordPolicy.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        if (passwordPolicy.isPasswordSufficient()) {
            flow.completeStep(this);
            return;
        }

        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        // NEW_TASK lets the screen start from a context that is not an activity; REORDER_TO_FRONT
        // brings an already open instance forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        flow.getContext().startActivity(intent);
    }

    @Override
    public String getName() {
        return "rollout_step_lockscreen";
    }
}
