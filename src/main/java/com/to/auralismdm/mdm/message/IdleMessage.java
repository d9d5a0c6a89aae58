/*
 * Idle report to the server: the base UDID dictionary plus Status Idle, without CommandUUID
 * because no uuid is parsed.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;

public class IdleMessage extends AbstractMdmMessage {
    @Override
    public NSDictionary getDictionary(Context context) {
        NSDictionary p = super.getDictionary(context);
        p.put("Status", "Idle");

        return p;
    }
}
