/*
 * Rollout step that waits for a login to succeed. execute starts a GetInitialProfileTask with the
 * flow's settings, and the receiver registered in the constructor completes the step when a
 * login-success broadcast arrives; stop unregisters it.
 */
package com.to.auralismdm.rollout.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;
import com.to.auralismdm.rollout.task.GetInitialProfileTask;

public class LoginStep extends RolloutStep {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            flow.completeStep(LoginStep.this);
        }
    };

    public LoginStep(RolloutFlow flow) {
        super(flow);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_LOGIN_SUCCESS);
        // From Android 13 a runtime receiver must state whether it is exported; not exported keeps
        // other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flow.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            flow.getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void stop() {
        super.stop();
        flow.getContext().unregisterReceiver(receiver);
    }

    @Override
    public void execute() {
        GetInitialProfileTask task = new GetInitialProfileTask(flow.getContext());
        // The step does not finish when this call returns; only the login-success broadcast
        // completes it.
        task.execute(flow.getSettings());
    }

    @Override
    public String getName() {
        return "rollout_step_login";
    }
}
