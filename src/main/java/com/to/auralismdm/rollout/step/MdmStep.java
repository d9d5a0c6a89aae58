/*
 * Enrolls the device with the MDM server. execute signs an XML property list holding the device
 * UDID as CMS with the agent's private key, posts it to the server, verifies the signed reply
 * against a server certificate and passes the enclosed profile to ProfileService tagged as the MDM
 * profile. The receiver then joins two broadcasts that may come in either order: the
 * profile-install result, which yields the identity key alias, and certificate-install results
 * keyed by name. The step completes once that alias's certificate is known to have installed; a
 * failed profile install, an unmatched identity UUID or a failed install of that certificate fails
 * the flow.
 */
package com.to.auralismdm.rollout.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.certificate.CMSSignedDataVerifier;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.certificate.exception.InvalidPkcs7Exception;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.profile.ConfigurationProfile;
import com.to.auralismdm.profile.ProfileFactory;
import com.to.auralismdm.profile.ProfileService;
import com.to.auralismdm.profile.payload.MdmPayload;
import com.to.auralismdm.profile.payload.Payload;
import com.to.auralismdm.profile.payload.ScepPayload;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;
import com.to.auralismdm.security.http.Exception.HttpResponseException;
import com.to.auralismdm.security.http.HttpResponse;
import com.to.auralismdm.security.http.HttpURLConnectionClient;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class MdmStep extends RolloutStep {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Certificate outcomes by name, kept because a certificate can finish installing before
        // the profile result tells which alias to look for.
        private Map<String, Boolean> certInstallationResults = new HashMap<>();
        // Null until the MDM profile result is handled; until then certificate broadcasts are only
        // recorded.
        private String mdmPrivateKeyAlias;

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AuralisAgent.ACTION_PROFILE_INSTALL_FINISHED)) {
                // ScepStep listens for the same action, so the tag extra picks out the result for
                // the profile this step requested.
                if (!intent.hasExtra(ProfileService.EXTRA)
                        || !intent.getStringExtra(ProfileService.EXTRA).equals("mdm_profile")) {
                    return;
                }
                if (!intent.getBooleanExtra(ProfileService.SUCCESS, false)) {
                    flow.fail(MdmStep.this, flow.getContext().getString(R.string.error_mdm_failed));
                    return;
                }
                try {
                    ConfigurationProfile profile = (ConfigurationProfile) ProfileFactory.getProfile(context, intent.getStringExtra(ProfileService.IDENTIFIER));
                    MdmPayload mdmPayload = profile.getFirstPayload(context, MdmPayload.class);
                    // The MDM payload refers to its identity certificate payload by UUID; the loop
                    // matches payloads against it.
                    String identityId = mdmPayload.getIdentityCertificateUUID();
                    Map<String, Payload> payloads = profile.getPayloads(context);
                    // the identity certificate payload holds the private key alias used by MDM
                    for (Payload payload : payloads.values()) {
                        if (payload.getUUID().equals(identityId)) {
                            // If the matching payload is another type this cast throws, and the
                            // catch below turns that into a flow failure.
                            ScepPayload scepPayload = (ScepPayload) payload;
                            mdmPrivateKeyAlias = scepPayload.getPrivateKeyAlias();
                            AuralisAgent.getInstance(context).setMdmPrivateKeyAlias(mdmPrivateKeyAlias);
                            break;
                        }
                    }
                    // Still null when no payload matched identityId and no earlier result set the
                    // alias.
                    if (mdmPrivateKeyAlias == null) {
                        flow.fail(MdmStep.this, flow.getContext().getString(R.string.error_mdm_failed));
                        return;
                    }
                    // Certificate not reported yet; its later broadcast settles the step in the
                    // branch below.
                    if (!certInstallationResults.containsKey(mdmPrivateKeyAlias)) return;
                    // For example, with alias "k" already recorded as true the step completes
                    // here; recorded as false, it fails with the SCEP error.
                    if (certInstallationResults.get(mdmPrivateKeyAlias))
                        flow.completeStep(MdmStep.this);
                    else
                        flow.fail(MdmStep.this, flow.getContext().getString(R.string.error_scep_failed));
                } catch (Exception e) {
                    // Lookup failures, a failed cast, or a NullPointerException from a missing
                    // payload all fail the flow with the exception's message.
                    flow.fail(MdmStep.this, e.getMessage());
                }
            } else if (intent.getAction().equals(AuralisAgent.ACTION_CERT_INSTALLED)) {
                if (!intent.hasExtra("name")) return;
                String certName = intent.getStringExtra("name");
                boolean success = intent.getBooleanExtra("success", false);
                // Recorded even when the name does not match yet, so the profile branch can settle
                // the step later.
                certInstallationResults.put(certName, success);
                // While the alias is still null this comparison is false, so early certificates
                // wait in the map.
                if (certName.equals(mdmPrivateKeyAlias)) {
                    if (success)
                        flow.completeStep(MdmStep.this);
                    else
                        flow.fail(MdmStep.this, flow.getContext().getString(R.string.error_scep_failed));
                }
            }
        }
    };

    public MdmStep(RolloutFlow flow) {
        super(flow);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_PROFILE_INSTALL_FINISHED);
        filter.addAction(AuralisAgent.ACTION_CERT_INSTALLED);
        // Not exported on Android 13 and later, so other apps cannot send these actions to the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flow.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            flow.getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void stop() {
        super.stop();
        flow.getContext().unregisterReceiver(receiver);
    }

    @Override
    public void execute() {
        try {
            Log.i(AuralisAgent.TAG, "start mdm");
            AuralisAgent agent = AuralisAgent.getInstance(flow.getContext());
            Device device = agent.getDevice();
            NSDictionary dictionary = new NSDictionary();
            // The request body is a dictionary with a single UDID entry, serialized to XML before
            // signing.
            dictionary.put("UDID", device.getUDID());

            // put signed data into request body
            byte[] data = getSignedData(dictionary.toXMLPropertyList(), agent);
            HttpURLConnectionClient connection = new HttpURLConnectionClient(flow.getContext());
            // The profile endpoint is the settings URL's external form with "/profile/android"
            // appended.
            HttpResponse response = connection.post(new URL(flow.getSettings().getUrl().toExternalForm() + "/profile/android"), data);
            handleMDMProfileResponse(response);
        } catch (HttpResponseException e) {
            // HTTP errors report the generic MDM error plus the response's message; other errors
            // below report only their own message.
            flow.fail(this, flow.getContext().getString(R.string.error_mdm_failed), e.getLocalizedMessage());
        } catch (IOException | CertificateEncodingException | OperatorCreationException | InvalidPkcs7Exception | CMSException | RuntimeException e) {
            Log.e(AuralisAgent.TAG, "Fetching initial profile failed", e);
            flow.fail(this, e.getLocalizedMessage());
        }
    }

    /**
     * Wraps the text's bytes in a CMS SignedData signed with SHA1withRSA by the agent's key,
     * naming the first chain certificate as signer.
     */
    private byte[] getSignedData(String data, AuralisAgent agent) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        PrivateKeyResult result = agent.getPrivateKey();

        CMSProcessableByteArray array = new CMSProcessableByteArray(data.getBytes());
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA1withRSA").build(result.getKey());

        generator.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().build()
                ).build(contentSigner, result.getChain()[0]));
        // Embeds every certificate of the chain in the message, not only the signer's.
        generator.addCertificates(new JcaCertStore(Arrays.asList(result.getChain())));

        // true encapsulates the content, so the plist travels inside the signed structure rather
        // than separately.
        CMSSignedData signedData = generator.generate(array, true);
        return signedData.getEncoded();
    }

    /**
     * Parses the response body as CMS SignedData, verifies it, then extracts the signed content as
     * the profile text.
     */
    private void handleMDMProfileResponse(HttpResponse response) throws CMSException, InvalidPkcs7Exception {
        CMSSignedData signedData = new CMSSignedData(response.getContent());
        X509Certificate[] serverCerts = response.getServerCertificates();
        // Verifies against the last certificate of the server's array; an empty array throws an
        // index error, which execute catches as a RuntimeException.
        CMSSignedDataVerifier.verify(signedData, serverCerts[serverCerts.length - 1]);
        Log.i(AuralisAgent.TAG, "received mdm response from auralis");

        Intent intent = new Intent(flow.getContext(), ProfileService.class);
        // The signed content bytes are decoded with the platform default charset.
        intent.putExtra(ProfileService.PROFILE_STRING, new String((byte[]) signedData.getSignedContent().getContent()));
        // This tag is what the receiver's profile branch matches on.
        intent.putExtra(ProfileService.EXTRA, "mdm_profile");
        // Installation runs in the service; its outcome comes back as a profile-install broadcast,
        // not from this call.
        flow.getContext().startService(intent);
    }

    @Override
    public String getName() {
        return "rollout_step_mdm";
    }
}
