/*
 * Builds the check-in TokenUpdate message carrying the push topic and token on top of the base
 * message fields.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;

//
// Check-in TokenUpdate message
//
public class TokenUpdateMessage extends AbstractMdmMessage {
    public static final String TAG = "com.to.auralis.mdm";
    protected String topic;
    protected String token;

    public TokenUpdateMessage(String topic, String token) {
        super();

        this.topic = topic;
        this.token = token;
        // An empty token is only logged, and the message is still built; a null token throws here.
        if (token.isEmpty()) {
            Log.e(TAG, "token is empty");
        }
    }

    @Override
    public NSDictionary getDictionary(Context context) {
        NSDictionary dict = super.getDictionary(context);
        // Keys are added after the base dictionary, so they override any same-named base entries.
        dict.put("MessageType", "TokenUpdate");
        dict.put("Topic", topic);
        dict.put("Token", token);
        return dict;
    }
}
