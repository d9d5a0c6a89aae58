package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.to.auralismdm.profile.PlistParser;

import java.util.Arrays;

/**
 * SCEP enrollment payload that reads its header fields from the outer dictionary and its
 * enrollment settings from the nested PayloadContent dictionary through a second parser.
 */
public class ScepPayload extends AbstractPayload {

    public static final String TYPE = "com.apple.security.scep";

    /**
     * Parser over the nested PayloadContent dictionary; every enrollment getter below reads from
     * it, not from the inherited parser.
     */
    private PlistParser content;

    public ScepPayload(NSDictionary config) {
        super(config);
        // Casts PayloadContent to a dictionary at construction, so an entry of any other plist
        // type fails here.
        this.content = new PlistParser((NSDictionary) config.get("PayloadContent"));
    }

    @Override
    public String getMappedIdentifier() {
        // Uses the key alias, so display name "VPN" maps to "com.apple.security.scep.auralis VPN".
        return TYPE + "." + getPrivateKeyAlias();
    }

    public String getPrivateKeyAlias() {
        // Derived from the outer display name, so two SCEP payloads with the same display name get
        // the same alias.
        return "auralis " + getDisplayName();
    }

    @Override
    public String toString() {
        // Leaves out the challenge, printing only URL, key size, key type, key usage and subject.
        return "ScepPayload{" +
                "url='" + getUrl() + '\'' +
                ", keySize=" + getKeysize() +
                ", keyType='" + getKeyType() + '\'' +
                ", keyUsage=" + getKeyUsage() +
                ", subject=" + Arrays.toString(getSubject()) +
                '}';
    }

    public String getUrl() {
        return content.getString("URL");
    }

    public String getChallenge() {
        return content.getString("Challenge");
    }

    public int getKeysize() {
        return content.getInt("Keysize");
    }

    public String getKeyType() {
        return content.getString("KeyType");
    }

    public int getKeyUsage() {
        return content.getInt("KeyUsage");
    }

    public NSObject[] getSubject() {
        // Returns the Subject entry as plist objects without interpreting their structure.
        return content.getArray("Subject");
    }
}
