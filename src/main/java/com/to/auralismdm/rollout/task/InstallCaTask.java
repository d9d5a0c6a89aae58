/*
 * Installs the device's CA certificate into the device certificate store under the CA alias, off
 * the main thread.
 */
package com.to.auralismdm.rollout.task;

import android.content.Context;
import android.os.AsyncTask;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.ServerSettings;
import com.to.auralismdm.device.Device;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class InstallCaTask extends AsyncTask<ServerSettings, Void, Void> {
    private final Context context;

    public InstallCaTask(final Context context) {
        this.context = context;
    }

    /**
     * A KeyStoreException is rethrown unchecked, so it escapes doInBackground rather than being
     * reported to the caller. The CA certificate comes from the device and is cast to
     * X509Certificate before installation.
     */
    private void installCa(ServerSettings serverSettings) {

        try {
            Device device = AuralisAgent.getInstance(context).getDevice();
            device.installCert(Device.CERT_ALIAS_CA, (X509Certificate) device.getCaCert(), false);

        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Void doInBackground(ServerSettings... params) {
        ServerSettings serverSettings = params[0];
        installCa(serverSettings);
        return null;
    }
}
