package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.app.App;
import com.to.auralismdm.app.AppManager;

import java.util.ArrayList;
import java.util.List;

public class RemoveApplicationRequest extends AbstractMdmMessage
        implements MdmCommand {
    public static final String TAG = "com.to.auralis.RemoveApplication";
    public static final String TYPE = "RemoveApplication";

    protected String identifier;

    public RemoveApplicationRequest(NSDictionary dict) {
        super(dict);
        identifier = parser.getDictionary("Command").getString("Identifier");
    }

    @Override
    public MdmResult getResult(Context context) {
        // The flag check and the lookup are separate calls, so a null lookup is still handled
        // below with the same error.
        if (!AppManager.getInstance(context).isAppManaged(identifier)) {
            // Double-brace init makes an anonymous ArrayList subclass that holds a reference to
            // this request.
            return new RemoveApplicationResult(this, new ArrayList<MdmError>() {{
                add(new MdmError("App not managed", "MCMDMErrorDomain", 12029));
            }});
        }

        App app = AppManager.getInstance(context).getManagedApp(identifier);
        if (app == null) {
            return new RemoveApplicationResult(this, new ArrayList<MdmError>() {{
                add(new MdmError("App not managed", "MCMDMErrorDomain", 12029));
            }});
        }

        AuralisAgent.getInstance(context).getDevice().removeApplication(app);

        // Acknowledged as soon as removeApplication returns; the result does not wait on any later
        // outcome.
        return new RemoveApplicationResult(this, MdmResult.Status.Acknowledged);
    }

    class RemoveApplicationResult extends AbstractMdmResult
            implements MdmResult {

        RemoveApplicationResult(MdmCommand command, Status status) {
            super(command, status);
        }

        RemoveApplicationResult(MdmCommand command, List<MdmError> errors) {
            super(command, errors);
        }
    }
}
