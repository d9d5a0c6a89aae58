/*
 * Registers the BouncyCastle security provider once, when this application class is first loaded.
 */
package com.to.auralismdm;

import android.app.Application;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class AuralisMdmApplication extends Application {
    static {
        // Register BouncyCastle security provider.
        Security.addProvider(new BouncyCastleProvider());
    }
}
