/*
 * Common contract for messages exchanged with the server: plist form, optional command UUID, and a
 * completion hook.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;

public interface MdmMessage {
    NSDictionary getDictionary(Context context);

    boolean hasUuid();

    String getUuid();

    void onFinish(Context context);
}
