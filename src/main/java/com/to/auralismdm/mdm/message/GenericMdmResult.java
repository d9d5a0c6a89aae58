/*
 * A plain result with no extra keys that publicly exposes the three AbstractMdmResult
 * constructors: status only, one error, or an error list.
 */
package com.to.auralismdm.mdm.message;

import java.util.List;

public class GenericMdmResult extends AbstractMdmResult {
    public GenericMdmResult(MdmCommand cmd, MdmResult.Status status) {
        super(cmd, status);
    }

    public GenericMdmResult(MdmCommand cmd, MdmError e) {
        super(cmd, e);
    }

    public GenericMdmResult(MdmCommand cmd, List<MdmError> errors) {
        super(cmd, errors);
    }
}
