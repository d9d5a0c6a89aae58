package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;

/**
 * MDM enrollment payload that exposes the server URL, topic and identity certificate UUID read
 * from its dictionary, and reports a fixed type and mapped identifier.
 */
public class MdmPayload extends AbstractPayload {

    public static final String TYPE = "com.apple.mdm";

    public MdmPayload(NSDictionary dict) {
        super(dict);
    }

    public String getIdentityCertificateUUID() {
        return parser.getString("IdentityCertificateUUID");
    }

    @Override
    public String toString() {
        // Prints only the server URL, replacing the inherited output with its display name and
        // identifiers.
        return "MdmPayload{" +
                "server='" + getServer() + '\'' +
                '}';
    }

    public String getTopic() {
        return parser.getString("Topic");
    }

    public String getServer() {
        return parser.getString("ServerURL");
    }

    @Override
    public String getMappedIdentifier() {
        // Constant, so every MDM payload shares one mapped identifier.
        return TYPE;
    }

    @Override
    public String getType() {
        // Returns the constant instead of the dictionary's PayloadType; through PayloadFactory
        // both agree, since only that exact type builds this class.
        return TYPE;
    }

}
