/*
 * Sent when the agent checks out. It serializes as MessageType CheckOut with the base UDID, and
 * onFinish tears down the local enrollment state.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.firebase.UnregisterTask;
import com.to.auralismdm.mdm.MdmService;

public class CheckoutMessage extends AbstractMdmMessage {
    public NSDictionary getDictionary(Context context) {
        NSDictionary params = super.getDictionary(context);
        params.put("MessageType", "CheckOut");
        return params;
    }

    public void onFinish(Context context) {
        // Reset failures are logged, not rethrown, so the cleanup in finally still runs.
        try {
            AuralisAgent.getInstance(context).getDevice().reset();
            MdmService.reset();
        } catch (RuntimeException e) {
            Log.e(AuralisAgent.TAG, "Resetting device failed", e);
        } finally {
            SharedPreferences prefs = AuralisAgent.getInstance(context).getSharedPreferences();
            // Both values are read before the preferences are cleared below, because clearing
            // would erase them. Unregistration starts only when both are non-empty.
            String project = prefs.getString(AuralisAgent.PREF_FCM_SENDER_ID, "");
            String token = prefs.getString(AuralisAgent.PREF_FCM_TOKEN, "");
            if (!project.isEmpty() && !token.isEmpty()) {
                new UnregisterTask(context, project, token).execute();
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            // commit writes synchronously, so the cleared preferences are stored before onFinish
            // returns.
            edit.commit();
        }
    }
}
