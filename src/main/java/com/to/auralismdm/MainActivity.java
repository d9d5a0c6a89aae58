/*
 * Runs the agent's entry screen. onCreate stops when Google Play services are missing, and every
 * onResume calls init, which checks a fixed chain of gates: the phone state permission, the
 * storage permission on Android R and later, then device admin. init returns at the first gate
 * still missing and runs again once its dialog or screen reports back. After all gates pass, init
 * registers mdmStatusReceiver and shows either the rollout form or the sync status with an
 * immediate sync. The form is validated and handed to RolloutActivity for a result.
 */
package com.to.auralismdm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.to.auralismdm.mdm.MdmService;
import com.to.auralismdm.permissions.PermissionsDialogFragment;
import com.to.auralismdm.util.CroutonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The main activity.
 *
 */
public class MainActivity extends AppCompatActivity implements PermissionsDialogFragment.PermissionsListener {

    /**
     * Request codes that onActivityResult uses to tell the rollout screen's result apart from the
     * device admin prompt's.
     */
    private static final int ROLLOUT_REQUEST = 2;
    private static final int DEVICE_ADMIN_REQUEST = 3;
    private Menu menu;
    /**
     * Set by init and cleared by onPause, so the receiver is unregistered only when it was
     * registered; while a gate is pending, init returns early and this stays false.
     */
    private boolean receiverRegistered = false;
    /**
     * Guard the permission dialogs: init runs on every resume, and without these flags each resume
     * while a dialog is up would show another one. onPermissionsResult clears them.
     */
    private boolean requestingPhoneStatePermission = false;
    private boolean requestingStoragePermission = false;

    /**
     * Status updates from the agent. It acts only once the device is rolled out, and a check-out
     * in progress overrides the text any action would set.
     */
    private final BroadcastReceiver mdmStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AuralisAgent.ACTION_MDM_DISABLED.equals(intent.getAction()))
                finish();

            if (!isDeviceRolledOut())
                return;

            TextView lastSyncedView = findViewById(R.id.last_synced);

            if (AuralisAgent.getInstance(context).isCheckingOut())
                lastSyncedView.setText(getString(R.string.main_checking_out));
            else {
                // Started shows sync in progress, finished shows the stored sync time, and
                // disabled warns and switches back to the rollout form. A check-out action with no
                // check-out in progress changes nothing.
                if (AuralisAgent.ACTION_MDM_STARTED.equals(intent.getAction()))
                    lastSyncedView.setText(getString(R.string.main_sync_in_progress));
                else if (AuralisAgent.ACTION_MDM_FINISHED.equals(intent.getAction()))
                    lastSyncedView.setText(getLastSynced());
                else if (AuralisAgent.ACTION_MDM_DISABLED.equals(intent.getAction())) {
                    CroutonUtil.makeWarning(MainActivity.this, getString(R.string.main_wiped));
                    showPreRolloutView();
                }
            }
        }
    };

    /**
     * A refusal closes the screen; either way both flags are cleared so a later init can ask
     * again.
     */
    @Override
    public void onPermissionsResult(boolean granted) {
        if (!granted)
            finish();

        requestingPhoneStatePermission = false;
        requestingStoragePermission = false;
    }

    /**
     * No content view is set here; init picks the layout once every gate has passed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isGooglePlayServicesAvailable())
            finish();
    }

    /**
     * The system's add-admin screen answers in onActivityResult under DEVICE_ADMIN_REQUEST:
     * acceptance runs init again, and refusal finishes the activity.
     */
    private void requestDeviceAdmin() {
        ComponentName componentName = new ComponentName(this, AdminReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description));

        startActivityForResult(intent, DEVICE_ADMIN_REQUEST);
    }

    private void requestPhoneStatePermission() {
        if (!requestingPhoneStatePermission) {
            PermissionsDialogFragment.newInstance(new String[]{Manifest.permission.READ_PHONE_STATE}).show(getSupportFragmentManager(), PermissionsDialogFragment.class.getName());

            requestingPhoneStatePermission = true;
        }
    }

    private void requestStoragePermission() {
        if (!requestingStoragePermission) {
            PermissionsDialogFragment.newInstance(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).show(getSupportFragmentManager(), PermissionsDialogFragment.class.getName());

            requestingStoragePermission = true;
        }
    }

    /**
     * Returns true only on SUCCESS. Any other code goes to handleGoogleApiAbsence, which posts a
     * notification for errors the user can resolve and otherwise only logs.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int taskResult = googleApi.isGooglePlayServicesAvailable(this);

        if (taskResult == ConnectionResult.SUCCESS)
            return true;

        handleGoogleApiAbsence(googleApi, taskResult);
        return false;
    }

    private void handleGoogleApiAbsence(GoogleApiAvailability googleApi, int taskResult) {
        if (googleApi.isUserResolvableError(taskResult))
            googleApi.showErrorNotification(this, taskResult);
        else
            Log.i(AuralisAgent.TAG, "This device is not supported.");
    }

    private boolean isDeviceAdminActive() {
        return AuralisAgent.getInstance(this).getDevice().getDevicePolicy().isAdminActive();
    }

    private boolean isPhoneStatePermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isStoragePermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gates are checked in order and each missing one returns at once, so a later gate is tried
     * only after the earlier ones are granted. onPermissionsResult, onActivityResult and the next
     * onResume bring control back here.
     */
    private void init() {
        if (!isPhoneStatePermissionGranted()) {
            requestPhoneStatePermission();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isStoragePermissionGranted()) {
            requestStoragePermission();
            return;
        }

        if (!isDeviceAdminActive()) {
            requestDeviceAdmin();
            return;
        }

        // Reached only with every gate passed; these are the four actions mdmStatusReceiver
        // handles.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(AuralisAgent.ACTION_MDM_STARTED);
        intentFilter.addAction(AuralisAgent.ACTION_MDM_FINISHED);
        intentFilter.addAction(AuralisAgent.ACTION_MDM_CHECK_OUT);
        intentFilter.addAction(AuralisAgent.ACTION_MDM_DISABLED);

        registerReceiver(mdmStatusReceiver, intentFilter);
        receiverRegistered = true;

        // A rolled-out device gets the status view and a sync on each pass through init, so every
        // resume starts one.
        if (isDeviceRolledOut()) {
            showPostRolloutView();
            doSync();
        }
        else
            showPreRolloutView();
    }

    private boolean isDeviceRolledOut() {
        return AuralisAgent.getInstance(this).getDevice().isRolledOut();
    }

    private void showPostRolloutView() {
        setContentView(R.layout.activity_post_rollout);

        TextView lastSyncedView = findViewById(R.id.last_synced);

        lastSyncedView.setText(getLastSynced());

        updateMenu();
    }

    /**
     * Reads PREF_LAST_SYNCED, where 0, which is also the default when unset, means never synced.
     * Any other value is taken as epoch milliseconds and formatted with the user's date format and
     * time format, joined by one space.
     */
    private String getLastSynced() {
        SharedPreferences sharedPrefs = AuralisAgent.getInstance(this).getSharedPreferences();
        long timestamp = sharedPrefs.getLong(AuralisAgent.PREF_LAST_SYNCED, 0);

        if (timestamp == 0)
            return getString(R.string.main_sync_never);
        else {
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(timestamp);

            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            Date time = calendar.getTime();

            return dateFormat.format(time) + " " + timeFormat.format(time);
        }
    }

    /**
     * menu stays null until onCreateOptionsMenu runs, and that method calls this again. Sync and
     * check-out are visible only for a rolled-out device.
     */
    private void updateMenu() {
        if (menu != null) {
            menu.findItem(R.id.sync_now).setVisible(isDeviceRolledOut());
            menu.findItem(R.id.check_out).setVisible(isDeviceRolledOut());
        }
    }

    private void showPreRolloutView() {
        // A form already shown is kept, with what the user entered.
        if (findViewById(R.id.hostname) == null)
            setContentView(R.layout.activity_main);

        // Keeps the default typeface while masking the entered text.
        EditText passwordField = findViewById(R.id.password);

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        updateMenu();
    }

    /**
     * Takes the clicked item only to match a menu handler's shape; the item is not used.
     */
    public void doSync(MenuItem item) {
        doSync();
    }

    /**
     * Sets up cloud messaging on the agent before scheduling MdmService with 0 as its second
     * argument.
     */
    private void doSync() {
        AuralisAgent.getInstance(this).initCloudMessaging();
        MdmService.schedule(this, 0);
    }

    public void onRollout(View view) {
        Log.i(AuralisAgent.TAG, "Rollout");

        if (validateUserInput())
            doRollout();
    }

    private boolean validateUserInput() {
        boolean valid = true;
        EditText hostnameField = findViewById(R.id.hostname);
        EditText usernameField = findViewById(R.id.username);
        EditText passwordField = findViewById(R.id.password);

        if (hostnameField.getText() == null || hostnameField.getText().toString().trim().equals("")) {
            hostnameField.setError(getString(R.string.main_error_hostname_missing));
            valid = false;
        }
        else {
            try {
                new URL("https://" + hostnameField.getText());
            } catch (MalformedURLException e) {
                hostnameField.setError(getString(R.string.main_error_hostname_malformed));
                valid = false;
            }
        }

        if (usernameField.getText() == null || usernameField.getText().toString().trim().equals("")) {
            usernameField.setError(getString(R.string.main_error_username_missing));
            valid = false;
        }

        if (passwordField.getText() == null || passwordField.getText().toString().trim().equals("")) {
            passwordField.setError(getString(R.string.main_error_password_missing));
            valid = false;
        }

        return valid;
    }

    private void doRollout() {
        try {
            EditText hostnameField = findViewById(R.id.hostname);
            URL baseUrl = new URL("https://" + hostnameField.getText());
            int port = 8443;

            if (baseUrl.getPort() != -1)
                port = baseUrl.getPort();

            URL url = new URL("https://" + baseUrl.getHost() + ":" + port);
            EditText usernameField = findViewById(R.id.username);
            EditText passwordField = findViewById(R.id.password);
            // The settings travel as a Parcelable inside a bundle stored under "settingsBundle";
            // RolloutActivity reads back both keys.
            ServerSettings settings = new ServerSettings(url, usernameField.getText().toString(), passwordField.getText().toString());
            Bundle bundle = new Bundle();

            bundle.putParcelable("settings", settings);

            Intent intent = new Intent(this, RolloutActivity.class);

            intent.putExtra("settingsBundle", bundle);

            startActivityForResult(intent, ROLLOUT_REQUEST);
        } catch (MalformedURLException e) {
            // Any parse failure is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public void doAbout(MenuItem item) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Asks for confirmation first: OK starts the agent's asynchronous check-out, and Cancel does
     * nothing.
     */
    public void checkOut(MenuItem item) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.check_out_confirm_title)
                .setMessage(R.string.check_out_confirm_message)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> {
                    AuralisAgent agent = AuralisAgent.getInstance(MainActivity.this);

                    agent.checkOutAsync();
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An accepted admin prompt runs init again so the chain can go on; a refused one closes
        // the screen.
        if (requestCode == DEVICE_ADMIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK)
                init();
            else
                finish();
        }
        else if (requestCode == ROLLOUT_REQUEST) {
            Log.i(AuralisAgent.TAG, "Rollout result");

            // A failure without data is ignored. Otherwise the extra detail is appended in
            // parentheses: for message "A" and detail "B" the error reads "A (B)". Other result
            // codes, such as RESULT_CANCELED, change nothing.
            if (resultCode == RolloutActivity.RESULT_ROLLOUT_FAILED) {
                if (data == null)
                    return;

                String message = data.getStringExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE);

                if (data.getStringExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE) != null)
                    message += " (" + data.getStringExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE) + ")";

                AuralisAgent.showError(this, message);
            }
            else if (resultCode == RolloutActivity.RESULT_ROLLOUT_SUCCESS) {
                // On success, switches to the status view and syncs right away.
                CroutonUtil.makeSuccess(this, getString(R.string.main_rollout_success));
                showPostRolloutView();
                doSync();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so updateMenu can change item visibility later.
        this.menu = menu;

        updateMenu();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The agent is told of the resume before init runs the gate chain again.
        AuralisAgent.getInstance(this).resumed();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is dropped on every pause, and the next init registers it again.
        AuralisAgent.getInstance(this).paused();

        if (receiverRegistered) {
            unregisterReceiver(mdmStatusReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The form was shown when the state was saved; it is shown again before onResume so the
        // fields can be filled in.
        if (savedInstanceState.containsKey("hostname"))
            showPreRolloutView();

        // The fields exist only while the rollout form is shown; otherwise nothing is restored.
        EditText hostnameField = findViewById(R.id.hostname);
        //noinspection ConstantConditions
        if (hostnameField != null) {
            EditText usernameField = findViewById(R.id.username);
            EditText passwordField = findViewById(R.id.password);

            hostnameField.setText(savedInstanceState.getString("hostname"));
            usernameField.setText(savedInstanceState.getString("username"));
            passwordField.setText(savedInstanceState.getString("password"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The three keys are written only while the form is shown, and onRestoreInstanceState
        // treats the "hostname" key as the sign to show the form again.
        EditText hostnameField = findViewById(R.id.hostname);
        //noinspection ConstantConditions
        if (hostnameField != null) {
            EditText usernameField = findViewById(R.id.username);
            EditText passwordField = findViewById(R.id.password);

            outState.putString("hostname", hostnameField.getText().toString());
            outState.putString("username", usernameField.getText().toString());
            outState.putString("password", passwordField.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }
}
