/*
 * Runs the runtime permission request for the permissions passed in its arguments as a
 * non-cancelable dialog fragment, and reports the outcome to the host when it detaches. Each
 * resume rechecks the grants: if all are granted it dismisses, on the first pass it asks the
 * system, and after a system result it shows a retry dialog or a dialog that leads to the app's
 * settings page. onRequestPermissionsResult only sets flags, and the resume that follows the
 * system dialog acts on them. Context and listener are held only between attach and detach.
 */
package com.to.auralismdm.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.to.auralismdm.R;

public class PermissionsDialogFragment extends DialogFragment {

    private String[] necessaryPermissions;

    private final int PERMISSION_REQUEST_CODE = 11;

    private Context context;
    private PermissionsListener listener;

    /**
     * Set on each resume and reported once on detach, so leaving through a cancel button reports
     * false.
     */
    private boolean permissionsGranted;
    private boolean shouldRetry;
    /**
     * Set when a denied permission has no rationale to show, meaning the system will not prompt
     * again, so only the settings page can grant it.
     */
    private boolean externalGrantNeeded;

    public interface PermissionsListener {
        void onPermissionsResult(boolean granted);
    }

    public static PermissionsDialogFragment newInstance(String[] necessaryPermissions){
        Bundle b = new Bundle();
        b.putStringArray("necessaryPermissions", necessaryPermissions);

        PermissionsDialogFragment f = new PermissionsDialogFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        if(context instanceof PermissionsListener){
            listener = (PermissionsListener)context;
        } else {
            // A no-op listener lets onDetach call it without a null check.
            listener = granted -> {};
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);

        // Arguments come from newInstance; a fragment built with the bare constructor has none,
        // and this line throws.
        necessaryPermissions = getArguments().getStringArray("necessaryPermissions");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on every resume because grants may have changed in the system dialog or in
        // settings.
        permissionsGranted = areNecessaryPermissionGranted();

        if(permissionsGranted){
            dismiss();
        } else if (shouldRetry){
            if(externalGrantNeeded){
                showAppSettingsDialog();
            } else {
                showRetryDialog();
            }
        } else {
            requestNecessaryPermissions();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener.onPermissionsResult(permissionsGranted);

        context = null;
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Any result, even a full grant, ends the first pass; the next resume tells granted from
        // denied.
        shouldRetry = true;

        // Example: a permission denied with "don't ask again" has no rationale, so the settings
        // dialog comes next; one denied plainly still has a rationale, so the retry dialog comes
        // next.
        for(int i=0; i<permissions.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    !shouldShowRequestPermissionRationale(permissions[i])){
                externalGrantNeeded = true;
                break;
            }
        }
    }

    private boolean areNecessaryPermissionGranted(){
        for(String permission : necessaryPermissions){
            // Stops at the first missing grant; an empty array counts as all granted.
            if(ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    private void requestNecessaryPermissions(){
        requestPermissions(necessaryPermissions, PERMISSION_REQUEST_CODE);
    }

    private void showAppSettingsDialog(){
        new AlertDialog.Builder(context)
                .setTitle(R.string.permissions_required_title)
                .setMessage(R.string.permissions_required_app_settings_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI opens this app's details page; on return, onResume checks
                    // the grants again.
                    intent.setData(Uri.fromParts("package",
                            context.getApplicationContext().getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel_button, (dialog, which) -> dismiss())
                .create().show();
    }

    private void showRetryDialog(){
        new AlertDialog.Builder(context)
                .setTitle(R.string.permissions_required_title)
                .setMessage(R.string.permissions_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> requestNecessaryPermissions())
                .setNegativeButton(R.string.cancel_button, (dialog, which) -> dismiss())
                .create().show();
    }
}
