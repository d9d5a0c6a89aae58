package com.to.auralismdm.mdm.message;

import com.dd.plist.NSDictionary;

public class MdmError {
    protected String localizedDescription;
    protected String usEnglishDescription;
    protected String domain;
    protected int code;

    public MdmError(String usEnglishDescription, String domain, int code) {
        // The three-argument form uses one text for both the localized and the English
        // description.
        this.localizedDescription = this.usEnglishDescription = usEnglishDescription;
        this.domain = domain;
        this.code = code;
    }

    public MdmError(String localizedDescription, String usEnglishDescription, String domain, int code) {
        this.localizedDescription = localizedDescription;
        this.usEnglishDescription = usEnglishDescription;
        this.domain = domain;
        this.code = code;
    }

    /**
     * Builds a new dictionary on each call with the four fixed keys, so callers may change it
     * freely.
     */
    public NSDictionary getDictionary() {
        NSDictionary error = new NSDictionary();
        error.put("LocalizedDescription", localizedDescription);
        error.put("USEnglishDescription", usEnglishDescription);
        error.put("ErrorDomain", domain);
        error.put("ErrorCode", code);
        return error;
    }

    /**
     * Codes in the general domain start at 99000.
     */
    public static final class GeneralDomain {
        public static final String NAME = "ANGeneralErrorDomain";

        public static final int COMMAND_EXECUTION_CODE = 99000;
        public static final int ENCODE_RESULT_PLIST = 99001;
    }

    /**
     * Used by InstallProfileRequest when profile installation throws.
     */
    public static final class InstallationErrorDomain {
        public static final String NAME = "MCInstallationErrorDomain";

        public static final int INSTALLATION_FAILURE = 4001;
    }
}
