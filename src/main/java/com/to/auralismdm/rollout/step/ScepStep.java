/*
 * Rollout step that waits for the enrollment profile and its SCEP certificate to finish
 * installing. execute starts nothing; the receiver registered in the constructor drives the step.
 * It records certificate results by name, and when the enrollment profile's install result arrives
 * it takes the SCEP payload's key alias, stores it on the agent and completes or fails the step by
 * that certificate's result, in whichever order the two broadcasts come. stop unregisters the
 * receiver.
 */
package com.to.auralismdm.rollout.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.profile.ConfigurationProfile;
import com.to.auralismdm.profile.ProfileFactory;
import com.to.auralismdm.profile.ProfileService;
import com.to.auralismdm.profile.payload.ScepPayload;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;

import java.util.HashMap;
import java.util.Map;

public class ScepStep extends RolloutStep {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Kept so a certificate reported before the profile result is not lost.
        private Map<String, Boolean> certInstallationResults = new HashMap<>();
        // Null until the enrollment profile result arrives; certificate broadcasts before then are
        // only recorded.
        private String enrollPrivateKeyAlias;

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AuralisAgent.ACTION_PROFILE_INSTALL_FINISHED)) {
                // MdmStep shares this action; only results tagged as the enrollment profile are
                // handled here.
                if (!intent.hasExtra(ProfileService.EXTRA)
                        || !intent.getStringExtra(ProfileService.EXTRA).equals("enroll_profile")) {
                    return;
                }
                if (!intent.getBooleanExtra(ProfileService.SUCCESS, false)) {
                    flow.fail(ScepStep.this, flow.getContext().getString(R.string.error_scep_failed));
                    return;
                }
                try {
                    String identifier = intent.getStringExtra(ProfileService.IDENTIFIER);
                    ConfigurationProfile profile = (ConfigurationProfile) ProfileFactory.getProfile(context, identifier);
                    ScepPayload scepPayload = profile.getFirstPayload(context, ScepPayload.class);
                    // Stored on the agent before the certificate check, so the alias is saved even
                    // if the step then waits or fails.
                    AuralisAgent.getInstance(context).setEnrollPrivateKeyAlias(scepPayload.getPrivateKeyAlias());

                    enrollPrivateKeyAlias = scepPayload.getPrivateKeyAlias();
                    // For example, if certificate "k" reported success earlier and the alias is
                    // "k", the step completes at once; if nothing is recorded yet it waits.
                    if (!certInstallationResults.containsKey(enrollPrivateKeyAlias)) return;
                    if (certInstallationResults.get(enrollPrivateKeyAlias))
                        flow.completeStep(ScepStep.this);
                    else
                        flow.fail(ScepStep.this, flow.getContext().getString(R.string.error_scep_failed));
                } catch (Exception e) {
                    // A failed lookup or cast, or a NullPointerException when no SCEP payload is
                    // found, fails the step with the exception's message.
                    flow.fail(ScepStep.this, e.getMessage());
                }
            } else if (intent.getAction().equals(AuralisAgent.ACTION_CERT_INSTALLED)) {
                if (!intent.hasExtra("name")) return;
                String certName = intent.getStringExtra("name");
                boolean success = intent.getBooleanExtra("success", false);
                certInstallationResults.put(certName, success);
                // False while the alias is unknown, so early certificates wait in the map for the
                // profile branch.
                if (certName.equals(enrollPrivateKeyAlias)) {
                    if (success)
                        flow.completeStep(ScepStep.this);
                    else
                        flow.fail(ScepStep.this, flow.getContext().getString(R.string.error_scep_failed));
                }
            }
        }
    };

    public ScepStep(RolloutFlow flow) {
        super(flow);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_PROFILE_INSTALL_FINISHED);
        filter.addAction(AuralisAgent.ACTION_CERT_INSTALLED);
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

    /**
     * Nothing to start; the step is completed or failed only by the receiver's broadcasts.
     */
    @Override
    public void execute() {
    }

    @Override
    public String getName() {
        return "rollout_step_scep";
    }
}
