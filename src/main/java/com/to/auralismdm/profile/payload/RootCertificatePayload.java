package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;

/**
 * Root certificate payload that exposes the raw certificate bytes and names the certificate by its
 * display name, or by its UUID when that name is empty.
 */
public class RootCertificatePayload extends AbstractPayload {

    public static final String TYPE = "com.apple.security.root";

    public RootCertificatePayload(NSDictionary dict) {
        super(dict);
    }

    @Override
    public String getMappedIdentifier() {
        // Built from getCertificateName, so a payload with display name "Corp" maps to
        // "com.apple.security.root.Corp".
        return TYPE + "." + getCertificateName();
    }

    public String getCertificateName() {
        // A non-empty display name is used as it is; an empty one gives "auralis " followed by the
        // UUID.
        return !getDisplayName().isEmpty() ? getDisplayName() : "auralis " + getUUID();
    }

    public byte[] getPayloadContent() {
        return parser.getData("PayloadContent");
    }
}
