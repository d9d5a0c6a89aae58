package com.to.auralismdm.profile.payload;

/**
 * Common interface for all payloads. It contains the attributes that are shared
 * by all payloads.
 */
public interface Payload {

    // Version of the payload
    String getVersion();

    // Display name of the payload
    String getDisplayName();

    // Identifier of the payload
    String getIdentifier();

    // Type of the payload
    String getType();

    // Unique identifier of the payload.
    String getUUID();

    // Returns the mapped identifier of the payload.
    String getMappedIdentifier();

}
