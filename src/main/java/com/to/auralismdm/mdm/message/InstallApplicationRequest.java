/*
 * Handles an InstallApplication command. It builds an App from the Command sub-dictionary at
 * construction, hands it to the agent's Device in getResult, and then reports Acknowledged.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.app.App;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.profile.PlistParser;

import java.util.List;

public class InstallApplicationRequest extends AbstractMdmMessage implements MdmCommand {
    public static final String TYPE = "InstallApplication";
    public static final String TAG = "com.to.auralis." + TYPE;

    protected App app;

    public InstallApplicationRequest(NSDictionary params) {
        super(params);

        PlistParser commandParameter = this.parser.getDictionary("Command");
        // Parsing happens in the constructor, so any exception from App's constructor surfaces
        // when CommandFactory creates the request, not when it runs.
        app = new App(commandParameter);
    }

    public MdmResult getResult(Context context) {
        Device device = AuralisAgent.getInstance(context).getDevice();
        device.installApplication(app);
        // Acknowledged is returned whenever installApplication returns without throwing.
        return new InstallApplicationResult(this, MdmResult.Status.Acknowledged);
    }

    class InstallApplicationResult extends AbstractMdmResult implements MdmResult {
        protected InstallApplicationResult(MdmCommand cmd, Status status) {
            super(cmd, status);
        }

        protected InstallApplicationResult(MdmCommand cmd, List<MdmError> errors) {
            super(cmd, errors);
        }
    }
}
