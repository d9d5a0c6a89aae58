package com.to.auralismdm.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.to.auralismdm.AuralisAgent;

/**
 * Activity used to choose a private key to be used as identity.
 *
 * @see KeyChain#choosePrivateKeyAlias(Activity, KeyChainAliasCallback, String[], java.security.Principal[], String, int, String)
 */
public class GetPrivateKeyActivity extends Activity {

    /**
     * The extra for the returned alias. The value is a String.
     */
    public static final String EXTRA_ALIAS = "alias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No key types, issuers, host, port (-1) or preselected alias are passed, so the system
        // picker offers every available key. When nothing is chosen, the null alias is broadcast
        // as it is, and the activity finishes either way.
        KeyChain.choosePrivateKeyAlias(GetPrivateKeyActivity.this, new KeyChainAliasCallback() {
            @Override
            public void alias(String alias) {
                Intent broadcast = new Intent(AuralisAgent.ACTION_GET_PRIVATE_KEY_ALIAS);
                broadcast.putExtra(EXTRA_ALIAS, alias);
                sendBroadcast(broadcast);
                finish();
            }
        }, null, null, null, -1, null);
    }
}
