/*
 * Contract for a server command that runs on the device and produces its reply result.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

public interface MdmCommand extends MdmMessage {
    MdmResult getResult(Context context);
}
