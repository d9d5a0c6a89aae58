package com.to.auralismdm.profile.payload;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.dd.plist.NSDictionary;

/**
 * Web clip payload that reads a label, URL and icon bytes from its dictionary and keys itself by
 * the label.
 */
public class WebClipPayload extends AbstractPayload {

    public static final String TYPE = "com.apple.webClip.managed";

    public WebClipPayload(NSDictionary dict) {
        super(dict);
    }

    @Override
    public String getMappedIdentifier() {
        // The label is appended to the type, so two web clips with the same label share a mapped
        // identifier.
        return TYPE + "." + getLabel();
    }

    private ShortcutInfo getExistingShortcut(ShortcutManager manager, String id) {
        // Scans the pinned shortcuts one by one and returns the first whose id equals the given
        // one, or null when none matches.
        for(ShortcutInfo info : manager.getPinnedShortcuts()) {
            if(info.getId().equals(id))
                return info;
        }
        return null;
    }

    public String getLabel() {
        return parser.getString("Label");
    }

    public String getUrl() {
        return parser.getString("URL");
    }

    public byte[] getIcon() {
        return parser.getData("Icon");
    }
}
