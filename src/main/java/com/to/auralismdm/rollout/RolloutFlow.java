/*
 * Runs the rollout as an ordered list of RolloutStep objects, one at a time. executeNext starts
 * the step at currentStep on a StepExecutor. A step ends by calling completeStep itself or by an
 * ACTION_STEP_COMPLETE broadcast that names it; either way it is marked completed, the listener is
 * told, the index moves on and the next step starts. Once the index passes the end, success
 * records rolled_out and broadcasts ACTION_ROLLOUT_SUCCESS, while fail broadcasts
 * ACTION_ROLLOUT_FAILED with a message and details. Both paths end in stop, which cancels the
 * task, stops the steps and unregisters the receiver.
 */
package com.to.auralismdm.rollout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.ServerSettings;
import com.to.auralismdm.device.SamsungDevice;
import com.to.auralismdm.rollout.step.InitialConfigurationStep;
import com.to.auralismdm.rollout.step.InstallCaStep;
import com.to.auralismdm.rollout.step.LicenseStep;
import com.to.auralismdm.rollout.step.LoadCaStep;
import com.to.auralismdm.rollout.step.LockscreenStep;
import com.to.auralismdm.rollout.step.LoginStep;
import com.to.auralismdm.rollout.step.MdmStep;
import com.to.auralismdm.rollout.step.ScepStep;

import java.util.ArrayList;

public class RolloutFlow {
    public static final String ACTION_STEP_COMPLETE = "com.to.auralisagent.action.STEP_COMPLETE";

    public interface OnStepCompleteListener {
        void stepComplete(RolloutStep step);
    }

    private final Context context;
    private final ServerSettings settings;

    /**
     * Index into steps. It equals steps.size() only as the signal that every step is done, and
     * stop sets it back to 0.
     */
    private int currentStep = 0;
    private final ArrayList<RolloutStep> steps = new ArrayList<>();

    private StepExecutor stepExecutor;

    private OnStepCompleteListener onStepCompleteListener;

    private boolean success = false;
    private boolean stopped = false;
    private Intent resultIntent;

    /**
     * Maps the "step" extra to a step by name through completeStep(String). A broadcast whose name
     * matches no step does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String step = intent.getStringExtra("step");
            completeStep(step);
        }
    };

    /**
     * Each step registers its own receiver in its constructor, so every step can react to its
     * broadcasts from this point on, not only when its turn comes.
     */
    public RolloutFlow(Context context, ServerSettings settings) {
        this.context = context;
        this.settings = settings;

        steps.add(new LockscreenStep(this));
        steps.add(new LoadCaStep(this));

        // The license step is added only when SamsungDevice reports itself available. That gives 8
        // steps with it and 7 without, and shifts every later step's index by one.
        if (SamsungDevice.isAvailable(context, false)) {
            steps.add(new LicenseStep(this));
        }

        steps.add(new InstallCaStep(this));
        steps.add(new LoginStep(this));
        steps.add(new InitialConfigurationStep(this));
        steps.add(new ScepStep(this));
        steps.add(new MdmStep(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STEP_COMPLETE);
        // From API 33 a context-registered receiver has to declare whether it is exported;
        // NOT_EXPORTED keeps the step-complete action to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void fail(RolloutStep step, String message) {
        fail(step, message, null);
    }

    /**
     * The failure broadcast goes out before stop, so listeners hear of it while the flow is still
     * marked as running. details may be null, and the log then prints "null".
     */
    public void fail(RolloutStep step, String message, String details) {
        Log.e(AuralisAgent.TAG, String.format("Rollout step \"%s\" failed: %s (%s)", step.getName(), message, details));
        this.resultIntent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
        this.resultIntent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, message);
        this.resultIntent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, details);
        getContext().sendBroadcast(resultIntent);
        stop();
    }

    /**
     * The stopped flag makes a second call return at once. Without it unregisterReceiver would run
     * twice, and the second call throws IllegalArgumentException.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }

        if (stepExecutor != null) {
            // Only a task that is still running gets cancelled; cancel(true) also interrupts its
            // worker thread.
            if (stepExecutor.getStatus() == AsyncTask.Status.RUNNING) {
                stepExecutor.cancel(true);
            }
            stepExecutor = null;
        }

        // Steps that are already stopped are skipped, and completed steps stopped themselves in
        // setCompleted, so no subclass unregisters its receiver twice.
        for (RolloutStep step : steps) {
            if (!step.isStopped()) {
                step.stop();
            }
        }

        context.unregisterReceiver(receiver);

        stopped = true;
        // Only the index is reset here; each step keeps its completed flag.
        currentStep = 0;
    }

    public void completeStep(String stepName) {
        Log.i(AuralisAgent.TAG, "step " + stepName + " completed");
        for (RolloutStep step : steps) {
            if (step.getName().equals(stepName)) {
                completeStep(step);
                break;
            }
        }
    }

    /**
     * The step is not checked against the current one, so completing any step moves the index by
     * one. For example, completing index 1 leaves currentStep at 2.
     */
    public void completeStep(RolloutStep step) {
        // Clearing the executor first lets executeNext go on when a step completes from inside its
        // own execute. At that point the task still reports RUNNING and would otherwise block the
        // guard.
        this.stepExecutor = null;
        // setCompleted also stops the step, and in the subclasses that unregisters the step's
        // receiver.
        step.setCompleted(true);

        if (this.onStepCompleteListener != null) {
            this.onStepCompleteListener.stepComplete(step);
        }

        currentStep++;
        executeNext();
    }

    public void executeNext() {
        // The task reports RUNNING only while execute itself runs. Most steps return at once and
        // wait for a broadcast, so a later executeNext call in that gap starts the same step
        // again.
        if (stepExecutor != null && stepExecutor.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d(AuralisAgent.TAG, "rollout step already running");
            return;
        }

        // The end check comes before getCurrentStep, which would throw at index steps.size(). With
        // 7 steps, completing the seventh leaves the index at 7 and leads here.
        if (currentStep >= steps.size()) {
            success();
            return;
        }

        RolloutStep step = getCurrentStep();
        Log.i(AuralisAgent.TAG, "execute rollout step " + step.getName());

        // A fresh task is made for each step because an AsyncTask can execute only once.
        stepExecutor = new StepExecutor();
        stepExecutor.execute(step);
    }

    /**
     * The flow is stopped before the preference is written and the success broadcast is sent, so
     * receivers already see it stopped.
     */
    protected void success() {
        this.success = true;
        stop();

        // Holding the agent's shared lock keeps this edit from interleaving with other code that
        // edits the same preferences under that lock; commit writes synchronously while the lock
        // is held.
        synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
            AuralisAgent agent = AuralisAgent.getInstance(context);
            SharedPreferences.Editor editor = agent.getSharedPreferences().edit();
            editor.putBoolean("rolled_out", true);
            editor.commit();
        }

        this.resultIntent = new Intent(AuralisAgent.ACTION_ROLLOUT_SUCCESS);
        context.sendBroadcast(this.resultIntent);
    }

    public Context getContext() {
        return context;
    }

    public RolloutStep getCurrentStep() {
        return steps.get(currentStep);
    }

    /**
     * Returns the live list, which FlowAdapter reads for both its count and its rows.
     */
    public ArrayList<RolloutStep> getSteps() {
        return steps;
    }

    public ServerSettings getSettings() {
        return settings;
    }

    public void setOnStepCompleteListener(OnStepCompleteListener onStepCompleteListener) {
        this.onStepCompleteListener = onStepCompleteListener;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isSuccess() {
        return success;
    }

    public Intent getResultIntent() {
        return resultIntent;
    }

    /**
     * Static, so the task holds only the step it is given. It calls execute on a background thread
     * and returns as soon as execute does, not when the step completes.
     */
    private static class StepExecutor extends AsyncTask<RolloutStep, Void, Void> {

        @Override
        protected Void doInBackground(RolloutStep... rolloutSteps) {
            RolloutStep step = rolloutSteps[0];
            step.execute();
            return null;
        }
    }
}
