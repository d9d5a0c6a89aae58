/*
 * Minimal payload for the "dummy" type whose mapped identifier is simply its PayloadIdentifier.
 */
package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;

public class DummyPayload extends AbstractPayload {

    public static final String TYPE = "dummy";

    public DummyPayload(NSDictionary dict) {
        super(dict);
    }

    @Override
    public String getMappedIdentifier() {
        return getIdentifier();
    }
}
