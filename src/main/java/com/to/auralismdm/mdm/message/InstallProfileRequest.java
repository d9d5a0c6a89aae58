/*
 * Handles a server command that installs a configuration profile sent as a CMS-signed payload. The
 * constructor pulls the raw signed bytes from the "Command" dictionary and keeps the server
 * certificate chain. getResult checks the signature against the chain's last certificate, turns
 * the signed content into text, builds a profile from it and installs it. It reports Acknowledged
 * on success. Any exception from parsing, checking or installing becomes an installation-domain
 * error result.
 */
package com.to.auralismdm.mdm.message;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.certificate.CMSSignedDataVerifier;
import com.to.auralismdm.profile.PlistParser;
import com.to.auralismdm.profile.ProfileFactory;

import java.security.cert.X509Certificate;

import org.spongycastle.cms.CMSSignedData;

public class InstallProfileRequest extends AbstractMdmMessage
        implements MdmCommand {
    public static final String TYPE = "InstallProfile";

    /**
     * Raw CMS SignedData bytes taken from Command.Payload.
     */
    protected byte[] payload;
    /**
     * Only the last element is used, as the signer to check against, so the array must hold at
     * least one certificate.
     */
    protected X509Certificate[] serverChain;

    private InstallProfileRequest() {
    }

    /**
     * Builds the parser and reads only CommandUUID, without reading the payload or setting the
     * chain.
     */
    private InstallProfileRequest(NSDictionary dict) {
        parser = new PlistParser(dict);
        uuid = parser.getString("CommandUUID");
    }

    public InstallProfileRequest(NSDictionary dict, X509Certificate[] serverChain) {
        super(dict);
        payload = parser.getDictionary("Command").getData("Payload");
        this.serverChain = serverChain;
    }

    @Override
    public MdmResult getResult(Context context) {
        try {
            CMSSignedData cmsSignedData = new CMSSignedData(payload);
            // The chain must be checked before the content is used; an empty chain throws here and
            // is reported through the catch below.
            CMSSignedDataVerifier.verify(cmsSignedData, this.serverChain[this.serverChain.length - 1]);
            // The signed bytes are decoded with the platform default charset before the profile
            // factory parses them.
            ProfileFactory.createProfile(new String((byte[]) cmsSignedData.getSignedContent().getContent())).install(context);
            return new InstallProfileResult(this, MdmResult.Status.Acknowledged);
        } catch (Exception e) {
            Log.e(AuralisAgent.TAG, "Profile installation failed", e);
            return new InstallProfileResult(this, new MdmError(e.getMessage(), MdmError.InstallationErrorDomain.NAME, MdmError.InstallationErrorDomain.INSTALLATION_FAILURE));
        }
    }

    //
    //  InstallProfile result
    //
    public class InstallProfileResult extends AbstractMdmResult {
        protected NSDictionary result;

        public InstallProfileResult(MdmCommand command, MdmResult.Status status) {
            super(command, status);
        }

        public InstallProfileResult(MdmCommand command, MdmError e) {
            super(command, e);
        }
    }
}
