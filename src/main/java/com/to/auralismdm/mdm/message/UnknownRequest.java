/*
 * Fallback command for unrecognized request types; it always replies with an invalid-request-type
 * error, code 12021.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;

public class UnknownRequest extends AbstractMdmCommand {

    public UnknownRequest(NSDictionary dict) {
        super(dict);
    }

    @Override
    public MdmResult getResult(Context context) {
        return new GenericMdmResult(this, new MdmError("Invalid request type", "MCMDMErrorDomain", 12021));
    }
}
