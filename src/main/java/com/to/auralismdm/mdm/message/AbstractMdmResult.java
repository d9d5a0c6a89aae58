/*
 * Base for replies to a command. It keeps the command, a Status and a list of MdmError, and adds
 * Status and an ErrorChain array to the base dictionary, building the array from the errors at
 * serialization time. The UUID comes from the command, so the reply echoes the request's
 * CommandUUID.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMdmResult extends AbstractMdmMessage implements MdmResult {
    protected MdmCommand command;
    protected MdmResult.Status status;
    protected List<MdmError> errors = new ArrayList<>();

    /**
     * Implicitly calls the no-arg superclass constructor, so parser and the uuid field stay null;
     * getUuid below supplies the UUID instead.
     */
    protected AbstractMdmResult(MdmCommand cmd, MdmResult.Status status) {
        this.command = cmd;
        this.status = status;
    }

    protected AbstractMdmResult(MdmCommand cmd, MdmError error) {
        this.command = cmd;
        // Status is forced to Error. The errors list already exists here because the field
        // initializer runs before this constructor body.
        status = Status.Error;
        addError(error);
    }

    protected AbstractMdmResult(MdmCommand cmd, List<MdmError> errors) {
        this.command = cmd;
        status = Status.Error;
        this.errors = errors;
    }

    public NSDictionary getDictionary(Context context) {
        NSDictionary params = super.getDictionary(context);
        params.put("Status", status.name());
        // Null only when the list constructor was given null; an empty list still yields an empty
        // ErrorChain array.
        if (errors != null) {
            NSArray errorParams = new NSArray(errors.size());
            for (int i = 0; i < errors.size(); i++) {
                errorParams.setValue(i, errors.get(i).getDictionary());
            }
            params.put("ErrorChain", errorParams);
        }
        return params;
    }

    public void setStatus(MdmResult.Status status) {
        this.status = status;
    }

    @Override
    public void addError(MdmError error) {
        errors.add(error);
    }

    @Override
    public String getUuid() {
        return command.getUuid();
    }
}
