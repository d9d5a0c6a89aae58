/*
 * Deletes the profile named by the command's Identifier through the profile factory and
 * acknowledges; any exception from removal reaches the caller instead of an error result.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.ProfileFactory;

public class RemoveProfileRequest extends AbstractMdmCommand {
    public static final String TYPE = "RemoveProfile";
    protected String identifier;

    public RemoveProfileRequest(NSDictionary dict) {
        super(dict);
        identifier = parser.getDictionary("Command").getString("Identifier");
    }

    @Override
    public MdmResult getResult(Context context) {
        ProfileFactory.removeProfile(context, identifier);
        // No result check is done, so a successful return always yields Acknowledged.
        return new RemoveProfileResult(this, MdmResult.Status.Acknowledged);
    }

    class RemoveProfileResult extends AbstractMdmResult {

        protected RemoveProfileResult(MdmCommand command, Status status) {
            super(command, status);
        }
    }
}
