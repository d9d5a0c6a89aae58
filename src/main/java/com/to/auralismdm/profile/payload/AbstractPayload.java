/*
 * Wraps a payload's plist dictionary in a PlistParser and answers the shared Payload header fields
 * by reading fixed keys from it on every call, with nothing cached. Subclasses supply
 * getMappedIdentifier and add their own getters on the same protected parser.
 */
package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.PlistParser;

import java.util.Objects;

public abstract class AbstractPayload implements Payload {

    // Reads the attributes of the payload dictionary
    protected PlistParser parser;

    public AbstractPayload(NSDictionary config) {
        parser = new PlistParser(config);
    }

    @Override
    public String getVersion() {
        return parser.getString("PayloadVersion");
    }

    @Override
    public String getDisplayName() {
        return parser.getString("PayloadDisplayName");
    }

    @Override
    public String getIdentifier() {
        return parser.getString("PayloadIdentifier");
    }

    @Override
    public String getType() {
        return parser.getString("PayloadType");
    }

    @Override
    public String getUUID() {
        return parser.getString("PayloadUUID");
    }

    @Override
    public String toString() {
        // Calls the subclass's getMappedIdentifier, so the text differs per subclass, and reads
        // the UUID straight from the parser rather than through getUUID.
        return this.getClass().getName() + "{" +
                "name='" + getDisplayName() + '\'' +
                ", identifier='" + getIdentifier() + '\'' +
                ", mappedIdentifier='" + getMappedIdentifier() + '\'' +
                ", UUID='" + parser.getString("PayloadUUID") + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractPayload that = (AbstractPayload) o;
        // Equality rests on PlistParser's own equals, and the exact class check keeps payloads of
        // different subclasses apart even over equal dictionaries.
        return Objects.equals(parser, that.parser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parser);
    }
}
