/*
 * A reply message whose status and error list can be set after construction; Status lists the
 * possible reply states.
 */
package com.to.auralismdm.mdm.message;

public interface MdmResult extends MdmMessage {
    void setStatus(Status status);

    void addError(MdmError error);

    enum Status {
        Acknowledged,
        Error,
        CommandFormatError,
        Idle,
        NotNow
    }
}
