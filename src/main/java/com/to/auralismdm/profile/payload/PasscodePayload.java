package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;

/**
 * Passcode policy payload whose getters read each rule from its own key in the payload dictionary.
 */
public class PasscodePayload extends AbstractPayload {

    public static final String TYPE = "de.auralis.android.passcode";

    public PasscodePayload(NSDictionary config) {
        super(config);
    }

    public String getQuality() {
        // Falls back to "unspecified" when the dictionary gives no Quality.
        return parser.getString("Quality", "unspecified");
    }

    public int getMinLength() {
        // The integer getters use the one-argument getInt, so an absent key yields whatever
        // PlistParser returns there; no default is chosen in this class.
        return parser.getInt("MinLength");
    }

    public int getMinLetters() {
        return parser.getInt("MinLetters");
    }

    public int getHistory() {
        return parser.getInt("History");
    }

    public int getMaxFailedAttempts() {
        return parser.getInt("MaxFailedAttempts");
    }

    public int getMinLowercase() {
        return parser.getInt("MinLowercase");
    }

    public int getMinNonLetter() {
        return parser.getInt("MinNonLetter");
    }

    public int getMinNumeric() {
        return parser.getInt("MinNumeric");
    }

    public int getMinSymbols() {
        return parser.getInt("MinSymbols");
    }

    public int getMinUppercase() {
        return parser.getInt("MinUppercase");
    }

    public int getTimeout() {
        return parser.getInt("Timeout");
    }

    @Override
    public String getMappedIdentifier() {
        // Constant, so all passcode payloads share one mapped identifier.
        return TYPE;
    }
}
