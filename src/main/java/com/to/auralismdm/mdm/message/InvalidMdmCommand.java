/*
 * Command used for requests that could not be parsed; it always answers with a fixed
 * malformed-request error, code 12008.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;

public class InvalidMdmCommand extends AbstractMdmCommand {
    public InvalidMdmCommand(NSDictionary dict) {
        super(dict);
    }

    @Override
    public MdmResult getResult(Context context) {
        return new GenericMdmResult(this, new MdmError("Malformed request", "MCMDMErrorDomain", 12008));
    }
}
