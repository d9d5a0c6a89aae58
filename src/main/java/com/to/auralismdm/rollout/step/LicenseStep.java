/*
 * Activates a Knox license and turns the license-status broadcast into completion or failure of
 * the step. execute chooses the older EnterpriseLicenseManager or KnoxEnterpriseLicenseManager
 * from the reported API level. The receiver accepts three status actions, each with its own extra
 * names and error table. On success it resets the agent's device and, if that device is a
 * SamsungDevice, disables forced app stop before completing the step. On failure it fails the flow
 * with error_license_failed plus the decoded error text.
 */
package com.to.auralismdm.rollout.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.device.SamsungDevice;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;

public class LicenseStep extends RolloutStep {

    /**
     * Default used when the error-code extra is missing. It is not 0, so a missing code counts as
     * a failure on the first two actions and reads "Other error (-1)".
     */
    public static final int ERROR_DEFAULT = -1;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean failed = false;
            // failed stays false unless a branch finds an error, so any broadcast that reaches the
            // receiver counts as success by default.
            String error = null;

            if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(action)) {
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_DEFAULT);
                // Zero is the only success code; for example 201 gives the text "...: Invalid
                // license".
                if (errorCode != 0) {
                    failed = true;
                    error = flow.getContext().getString(R.string.error_license_failed) + ": " + getErrorMessage(errorCode);
                }
            } else if ("com.samsung.android.knox.intent.action.LICENSE_STATUS".equals(action)) {
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", ERROR_DEFAULT);
                if (errorCode != 0) {
                    failed = true;
                    error = flow.getContext().getString(R.string.error_license_failed) + ": " + getLegacyErrorMessage(errorCode);
                }
            } else {
                // This action reports a string status instead of a code, and only an explicit
                // "fail" fails the step; a missing status passes.
                String status = intent.getStringExtra("edm.intent.extra.license.status");

                if ("fail".equals(status)) {
                    failed = true;
                    int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", ERROR_DEFAULT);
                    error = flow.getContext().getString(R.string.error_license_failed) + ": " + getLegacyErrorMessage(errorCode);
                }
            }

            if (failed) {
                flow.fail(LicenseStep.this, error);
            } else {
                // The device is fetched after resetDevice, so the type check looks at the device
                // the agent holds after the reset.
                AuralisAgent agent = AuralisAgent.getInstance(context);
                agent.resetDevice();

                Device device = AuralisAgent.getInstance(context).getDevice();
                if (device instanceof SamsungDevice) {
                    ((SamsungDevice)device).disableForcedAppStop();
                }

                flow.completeStep(LicenseStep.this);
            }
        }

        // Turns codes from the KNOX_LICENSE_STATUS action into text. Codes not in the table fall
        // through to the default, so 999 gives "Other error (999)".
        private String getErrorMessage(int errorCode) {
            switch (errorCode) {
                case 0:
                    return "None";

                case 201:
                    return "Invalid license";

                case 208:
                    return "Invalid binding";

                case 301:
                    return "Internal error";

                case 401:
                    return "Internal server error";

                case 601:
                    return "Aborted by user";

                case 101:
                    return "Null parameter";

                case 102:
                    return "Unknown error";

                case 501:
                    return "Network disconnected";

                case 502:
                    return "General network error";

                case 203:
                    return "License terminated";

                case 204:
                    return "Invalid package name";

                case 205:
                    return "Not current date";

                case 700:
                    return "License deactivated";

                case 701:
                    return "License expired";

                case 702:
                    return "License quantity exhausted";

                case 703:
                    return "License activation not found";

                case 704:
                    return "License quantity exhausted on auto release";

                default:
                    return "Other error (" + errorCode + ")";
            }
        }

        // Table for the older actions. It has 206 and 207 but lacks 208 and 700–704, so 208 here
        // reads "Other error (208)".
        private String getLegacyErrorMessage(int errorCode) {
            switch (errorCode) {
                case 0:
                    return "None";

                case 201:
                    return "Invalid license";

                case 301:
                    return "Internal error";

                case 401:
                    return "Internal server error";

                case 601:
                    return "Aborted by user";

                case 101:
                    return "Null parameter";

                case 102:
                    return "Unknown error";

                case 501:
                    return "Network disconnected";

                case 502:
                    return "General network error";

                case 203:
                    return "License terminated";

                case 204:
                    return "Invalid package name";

                case 205:
                    return "Not current date";

                case 206:
                    return "Signature mismatch";

                case 207:
                    return "Version code mismatch";

                default:
                    return "Other error (" + errorCode + ")";
            }
        }
    };

    public LicenseStep(RolloutFlow flow) {
        super(flow);

        // All three status actions share one receiver, and onReceive tells them apart by action
        // name.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        filter.addAction("edm.intent.action.license.status");

        flow.getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void execute() {
        // Either call only starts activation; the result comes back later as one of the status
        // broadcasts.
        if (isLegacySdk()) {
            EnterpriseLicenseManager manager = EnterpriseLicenseManager.getInstance(flow.getContext());
            manager.activateLicense("YOUR_ELM_LICENSE_KEY");

        } else {
            KnoxEnterpriseLicenseManager manager = KnoxEnterpriseLicenseManager.getInstance(flow.getContext());
            manager.activateLicense("YOUR_KNOX_LICENSE_KEY");
        }
    }

    /**
     * An API level below 22 selects the older manager. If getAPILevel throws a RuntimeException,
     * the trace is printed and the newer manager is used.
     */
    private boolean isLegacySdk() {
        try {
            return EnterpriseDeviceManager.getAPILevel() < 22;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getName() {
        return "rollout_step_license";
    }

    @Override
    public void stop() {
        super.stop();
        // Unregisters the shared receiver, so no status broadcast reaches the step after it stops.
        flow.getContext().unregisterReceiver(receiver);
    }
}
