/*
 * Sets a new device passcode through the device policy's password policy. It replies Acknowledged
 * when the reset succeeds and otherwise returns a passcode-domain error, code 5013.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;

import java.util.ArrayList;
import java.util.List;

public class SetPasscodeRequest extends AbstractMdmCommand {
    public static final String TYPE = "SetPasscode";

    public SetPasscodeRequest(NSDictionary dict) {
        super(dict);
    }

    @Override
    public MdmResult getResult(Context context) {
        // Passcode is read from the command when the command runs, not in the constructor.
        boolean passwordReset = AuralisAgent.getInstance(context).getDevice().getDevicePolicy().getPasswordPolicy()
                .resetPassword(parser.getDictionary("Command").getString("Passcode"));
        // A false return is always reported as a constraint failure, whatever the actual cause.
        if (passwordReset) return new SetPasscodeResult(this, MdmResult.Status.Acknowledged);
        List<MdmError> errors = new ArrayList<>();
        MdmError error = new MdmError("Passcode doesn't match constraints", "MCPasscodeErrorDomain", 5013);
        errors.add(error);
        return new SetPasscodeResult(this, errors);
    }

    class SetPasscodeResult extends AbstractMdmResult {

        protected SetPasscodeResult(MdmCommand command, Status status) {
            super(command, status);
        }

        protected SetPasscodeResult(MdmCommand command, List<MdmError> errors) {
            super(command, errors);
        }
    }
}
