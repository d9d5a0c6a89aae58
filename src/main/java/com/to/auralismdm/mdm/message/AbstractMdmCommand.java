/*
 * Base for commands sent by the server; the constructor parses params and reads CommandUUID
 * through AbstractMdmMessage.
 */
package com.to.auralismdm.mdm.message;

import com.dd.plist.NSDictionary;

public abstract class AbstractMdmCommand extends AbstractMdmMessage implements MdmCommand {
    public AbstractMdmCommand(NSDictionary params) {
        super(params);
    }
}
