/*
 * Checks that starting GetPrivateKeyActivity sends the system key chooser request, and that the
 * alias answered through the request's callback binder is broadcast back before the activity
 * finishes.
 */
package com.to.auralismdm.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetPrivateKeyActivityTest {
    private final Host host = new Host();

    @Test
    public void broadcastsTheAliasThatTheSystemChooserAnswers() throws Exception {
        GetPrivateKeyActivity activity = host.start(GetPrivateKeyActivity.class, new Intent());
        Intent chooser = host.installerRequests.get(0);
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());

        // the system chooser answers through the callback binder that the request carries
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder(KeyChain.EXTRA_RESPONSE)).alias("mdm-key");
        host.settle();
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // Only the last broadcast is inspected, since starting the activity may broadcast other
        // intents first.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AuralisAgent.ACTION_GET_PRIVATE_KEY_ALIAS, broadcast.getAction());
        assertEquals("mdm-key", broadcast.getStringExtra(GetPrivateKeyActivity.EXTRA_ALIAS));
        assertTrue(activity.isDestroyed());
    }
}
