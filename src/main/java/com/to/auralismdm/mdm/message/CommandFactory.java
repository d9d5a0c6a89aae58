/*
 * Turns a server command plist into an MdmCommand. It reads RequestType from the Command
 * sub-dictionary, compares it with each request class's TYPE constant in turn, and constructs the
 * first match from the full params.
 */
package com.to.auralismdm.mdm.message;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;

import java.security.cert.X509Certificate;

public class CommandFactory {
    /**
     * senderCerts is passed on only to InstallProfileRequest; every other request gets just the
     * params.
     */
    public static MdmCommand createCommand(NSDictionary params, X509Certificate[] senderCerts) {
        String type = ((NSDictionary) params.get("Command")).get("RequestType").toString();
        Log.i(AuralisAgent.TAG, "create command for request type " + type);
        // The comparison is exact string equality; for example, RequestType "DeviceLock" yields a
        // DeviceLockRequest.
        if (DeviceInformationRequest.TYPE.equals(type)) {
            return new DeviceInformationRequest(params);
        }
        if (InstallProfileRequest.TYPE.equals(type)) {
            return new InstallProfileRequest(params, senderCerts);
        }
        if (RemoveProfileRequest.TYPE.equals(type)) {
            return new RemoveProfileRequest(params);
        }
        if (SetPasscodeRequest.TYPE.equals(type)) {
            return new SetPasscodeRequest(params);
        }
        if (EraseDeviceRequest.TYPE.equals(type)) {
            return new EraseDeviceRequest(params);
        }
        if (InstalledApplicationListRequest.TYPE.equals(type)) {
            return new InstalledApplicationListRequest(params);
        }
        if (DeviceLockRequest.TYPE.equals(type)) {
            return new DeviceLockRequest(params);
        }
        if (InstallApplicationRequest.TYPE.equals(type)) {
            return new InstallApplicationRequest(params);
        }
        if (RemoveApplicationRequest.TYPE.equals(type)) {
            return new RemoveApplicationRequest(params);
        }
        if (ManagedApplicationListRequest.TYPE.equals(type)) {
            return new ManagedApplicationListRequest(params);
        }
        // Unrecognized types are logged and still return an UnknownRequest rather than null, so
        // callers always get a command to answer.
        Log.e(AuralisAgent.TAG, "unknown request " + type);
        return new UnknownRequest(params);
    }
}
