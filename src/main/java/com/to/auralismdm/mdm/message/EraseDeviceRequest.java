/*
 * Handles an EraseDevice command. getResult only builds an Acknowledged result, and the wipe
 * itself happens in that result's onFinish via the agent's DevicePolicy.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;

public class EraseDeviceRequest extends AbstractMdmCommand {
    public static final String TYPE = "EraseDevice";

    public EraseDeviceRequest(NSDictionary params) {
        super(params);
    }

    @Override
    public MdmResult getResult(final Context context) {
        // Nothing is erased here; the wipe waits until onFinish is called on the returned result.
        return new EraseDeviceResult(this, MdmResult.Status.Acknowledged);
    }

    public class EraseDeviceResult extends AbstractMdmResult {
        EraseDeviceResult(MdmCommand cmd, Status status) {
            super(cmd, status);
        }

        @Override
        public void onFinish(Context context) {
            Log.i(AuralisAgent.TAG, "erasing device");
            AuralisAgent.getInstance(context).getDevice().getDevicePolicy().wipe();
        }
    }
}
