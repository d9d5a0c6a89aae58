/*
 * Handles a DeviceLock command by calling lock on the agent's DevicePolicy directly in getResult,
 * then returning an Acknowledged result.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.Device;

public class DeviceLockRequest extends AbstractMdmMessage implements MdmCommand {
    public static final String TYPE = "DeviceLock";

    public DeviceLockRequest(NSDictionary params) {
        super(params);
    }

    public MdmResult getResult(Context context) {
        Log.i(AuralisAgent.TAG, "locking device");
        Device device = AuralisAgent.getInstance(context).getDevice();
        // The lock runs inside getResult, before the Acknowledged result exists; any exception
        // from lock propagates instead of becoming an error result.
        device.getDevicePolicy().lock();
        return new DeviceLockResult(this, MdmResult.Status.Acknowledged);
    }

    class DeviceLockResult extends AbstractMdmResult {
        protected DeviceLockResult(MdmCommand cmd, Status status) {
            super(cmd, status);
        }
    }

}
