/*
 * Base for every MDM message. It holds the CommandUUID parsed from the server's plist and builds
 * the common outgoing dictionary with the device's UDID and, when present, that CommandUUID.
 * Subclasses add their own keys on top of it and may override the onFinish hook.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.profile.PlistParser;

public abstract class AbstractMdmMessage implements MdmMessage {
    protected PlistParser parser;
    protected String uuid;

    /**
     * Used by messages the agent starts itself. Here parser and uuid stay null, so hasUuid is
     * false and no CommandUUID is sent.
     */
    protected AbstractMdmMessage() {
    }

    public AbstractMdmMessage(NSDictionary params) {
        parser = new PlistParser(params);
        uuid = parser.getString("CommandUUID");
    }

    /**
     * serialize as needed. handle special cases in sub classes
     */
    public NSDictionary getDictionary(Context context) {
        Device device = AuralisAgent.getInstance(context.getApplicationContext()).getDevice();

        NSDictionary params = new NSDictionary();
        params.put("UDID", device.getUDID());
        // Goes through hasUuid and getUuid rather than the field, so results that override getUuid
        // still echo their command's UUID.
        if (this.hasUuid()) {
            params.put("CommandUUID", this.getUuid());
        }
        return params;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean hasUuid() {
        String uuid = getUuid();
        return !(uuid == null || uuid.isEmpty());
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "{" +
                "uuid='" + uuid + '\'' +
                '}';
    }

    @Override
    public void onFinish(Context context) {
        // override if wanted
    }
}
