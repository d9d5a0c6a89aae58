package com.to.auralismdm.profile;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.profile.exception.InvalidPayloadException;
import com.to.auralismdm.profile.exception.InvalidProfileException;
import com.to.auralismdm.profile.exception.PayloadException;
import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.exception.ProfileInstallationFailedException;
import com.to.auralismdm.profile.exception.ProfileNotFoundException;
import com.to.auralismdm.profile.exception.UnsupportedPayloadException;
import com.to.auralismdm.profile.install.AllPayloadInstaller;
import com.to.auralismdm.profile.payload.Payload;
import com.to.auralismdm.profile.payload.PayloadFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/**
 * Profile whose payloads come from the plain "PayloadContent" array and/or the CMS-encrypted
 * "EncryptedPayloadContent" blob. Payloads are parsed lazily, on first use.
 */
public class ConfigurationProfile extends Profile {

    public static final String TAG = "com.to.auralis.profile";

    public static final String TYPE = "Configuration";

    protected Map<String, Payload> payloads;

    /**
     * Constructs a configuration profile from the given
     * {@link NSDictionary} parsed from a configuration profile plist.
     *
     * @param dictionary
     *          the NSDictionary containing the parsed configuration
     *          profile plist representation
     */
    public ConfigurationProfile(NSDictionary dictionary) {
        super(dictionary);
    }

    /**
     * Returns a map from each {@link Payload#getMappedIdentifier()} to
     * its corresponding {@link Payload}.
     *
     * @param context
     *          the context in which this method is called
     * @return
     *          map from each payload's mapped identifier to its corresponding payload
     * @throws
     *          InvalidProfileException if profile is malformed
     */
    public Map<String, Payload> getPayloads(Context context) throws InvalidProfileException {
        // Parsed on the first call that succeeds. Later calls reuse the stored map and do not parse
        // again.
        if (payloads == null) initPayloads(context);
        return Collections.unmodifiableMap(payloads);
    }

    private void initPayloads(Context context) throws InvalidProfileException {

        payloads = new HashMap<>();

        try {

            if(dictionary.containsKey("PayloadContent")) {
                addPayloads((NSArray) dictionary.objectForKey("PayloadContent"));
            }

            if(dictionary.containsKey("EncryptedPayloadContent")) {
                addPayloads(
                        decryptPayloads(
                                context,
                                (NSData) dictionary.get("EncryptedPayloadContent")));
            }

        } catch (Exception e) {
            // Cast failures, decryption errors and parse errors all surface as
            // InvalidProfileException. The partial map is dropped, so a later call fails again.
            payloads = null;
            throw new InvalidProfileException(e);
        }
    }

    private void addPayloads(NSArray payloadContent) {

        for(NSObject payload : payloadContent.getArray()) {

            try {

                Payload p = PayloadFactory.createPayload((NSDictionary) payload);

                // Keyed by mapped identifier. A duplicate identifier replaces the earlier entry.
                // Encrypted content is added after the plain content, so it wins on a collision.
                payloads.put(p.getMappedIdentifier(), p);

            } catch (UnsupportedPayloadException e) {

                // Unsupported payload types are skipped with a warning and do not invalidate the
                // profile.
                Log.w(TAG, e);
            }
        }
    }

    private NSArray decryptPayloads(Context context, NSData data)
            throws CMSException, InvalidPayloadException {

        // The device's own private key unwraps the enveloped content.
        PrivateKeyResult result = AuralisAgent.getInstance(context).getPrivateKey();

        CMSEnvelopedData ed = new CMSEnvelopedData(data.bytes());

        // Only the first recipient is tried. An envelope with no recipients throws here, and
        // initPayloads wraps that into InvalidProfileException.
        RecipientInformation recipientInfo = ed
                .getRecipientInfos()
                .getRecipients()
                .iterator()
                .next();

        byte[] output = recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(result.getKey()));

        NSArray payloadContent;

        try {

            // The decrypted bytes are parsed as they are: XML or binary plist.
            payloadContent = (NSArray) PropertyListParser.parse(output);

        } catch (Exception e) {

            throw new InvalidPayloadException(e);
        }

        return payloadContent;
    }

    public <T extends Payload> T getFirstPayload(Context context, Class<T> type) throws InvalidProfileException {

        for(Payload payload : getPayloads(context).values()) {
            // Exact class match: subclasses of type are not returned. Returns null when no payload
            // matches.
            if (payload.getClass() == type) {
                return (T)payload;
            }
        }

        return null;
    }

    /**
     * Installs the configuration profile on the device.
     * If a previous version of this profile is already installed,
     * then only the newly added and updated payloads will be installed,
     * those previous payloads not present in this profile will be
     * removed
     *
     * @param context
     *          the context in which this method is called
     * @throws ProfileInstallationFailedException if installation fails
     */
    @Override
    public void install(Context context) throws ProfileInstallationFailedException {

        Log.i(TAG, "installing profile " + identifier);

        Map<String, Payload> oldPayloads = new HashMap<>();

        try {

            ConfigurationProfile previous =
                    (ConfigurationProfile)ProfileFactory.getProfile(context, identifier);

            oldPayloads.putAll(previous.getPayloads(context));

            Log.i(TAG, "profile already exists. updating.");

        } catch (ProfileNotFoundException e) {

            Log.i(TAG, "profile is new");

        } catch (InvalidProfileException e) {

            // An unreadable previous version is treated as having no payloads. Every new payload
            // is installed fresh and nothing is removed.
            Log.e(TAG, "previous profile is invalid; install profile, anyway", e);
        }

        Map<String, Payload> newPayloads;

        try { newPayloads = getPayloads(context); }
        catch (InvalidProfileException e) { throw new ProfileInstallationFailedException(e); }

        Map<String, Payload> deletedPayloads = new HashMap<>();
        Map<String, Payload> installedPayloads = new HashMap<>();

        AllPayloadInstaller installer = AllPayloadInstaller.create(context);

        try {

            // installation loop

            for(String id : oldPayloads.keySet()){

                // Old payloads kept under the same mapped identifier are handled as replacements
                // in the next loop. Only ones dropped from the new profile are removed here.
                if(newPayloads.containsKey(id)) continue;

                Payload oldPayload = oldPayloads.get(id);

                if(!installer.isSupported(oldPayload)) {
                    Log.w(TAG, String.format("Payload type %s is not supported", oldPayload.getType()));
                    continue;
                }

                Log.i(TAG, "removing payload " + oldPayload);

                installer.remove(oldPayload);

                // Recorded so revertInstall can reinstall them if a later step fails.
                deletedPayloads.put(oldPayload.getMappedIdentifier(), oldPayload);
            }

            for(Payload newPayload : newPayloads.values()){

                if(!installer.isSupported(newPayload)) {
                    Log.w(TAG, String.format("Payload type %s is not supported", newPayload.getType()));
                    continue;
                }

                Payload oldPayload = oldPayloads.get(newPayload.getMappedIdentifier());

                if(oldPayload != null) {

                    Log.i(TAG, "replacing previous payload with " + newPayload);

                    // The installer receives both versions so it can update in place rather than
                    // remove and install.
                    installer.replace(newPayload, oldPayload);

                } else {

                    Log.i(TAG, "installing payload " + newPayload);

                    installer.install(newPayload);
                }

                // Only supported payloads that installed without throwing are recorded. The
                // payload that failed is not in this map.
                installedPayloads.put(newPayload.getMappedIdentifier(), newPayload);
            }

        } catch(PayloadException e) {

            // The profile is saved only after every payload succeeds. On failure it is not saved,
            // and changes made so far are rolled back.
            Log.e(TAG, "failed to install payload " + e.getPayload());

            // installation failed; revert previous installation

            revertInstall(context, oldPayloads, deletedPayloads, installedPayloads);

            throw new ProfileInstallationFailedException(e);
        }

        // all payloads installed successfully; save profile

        ProfileFactory.saveProfile(context, this);
    }

    /**
     * Best-effort rollback. It first undoes installs (restoring the old version, or removing
     * payloads that had none), then reinstalls removed payloads. Each failure is logged and
     * skipped so the remaining steps still run.
     */
    private void revertInstall(
            Context context,
            Map<String, Payload> oldPayloads,
            Map<String, Payload> deletedPayloads,
            Map<String, Payload> installedPayloads){

        AllPayloadInstaller installer = AllPayloadInstaller.create(context);

        for(Payload newPayload : installedPayloads.values()){

            if(!installer.isSupported(newPayload)) {
                Log.w(TAG, String.format("Payload type %s is not supported", newPayload.getType()));
                continue;
            }

            Payload oldPayload = oldPayloads.get(newPayload.getMappedIdentifier());

            try {

                if(oldPayload != null){

                    // Arguments are swapped relative to install: the old payload becomes the
                    // installed one again.
                    installer.replace(oldPayload, newPayload);

                } else {

                    installer.remove(newPayload);
                }

            } catch (Exception e) {

                Log.e(TAG, "Failed to revert installation of " + newPayload, e);
            }
        }

        for(Payload oldPayload : deletedPayloads.values()){

            if(!installer.isSupported(oldPayload)) {
                Log.w(TAG, String.format("Payload type %s is not supported", oldPayload.getType()));
                continue;
            }

            try {

                installer.install(oldPayload);

            } catch (PayloadInstallationFailedException e) {

                Log.e(TAG, "Failed to revert removal of " + oldPayload, e);
            }
        }
    }

    /**
     * Removes the configuration profile on the device
     *
     * @param context
     *          the context in which this method is called
     */
    @Override
    public void remove(Context context) {

        Log.i(TAG, "removing profile " + identifier);

        AllPayloadInstaller installer = AllPayloadInstaller.create(context);

        try {

            // If the profile cannot be parsed, no payload is removed and no exception reaches the
            // caller.
            for(Payload payload : getPayloads(context).values()){

                if(!installer.isSupported(payload)) {
                    Log.w(TAG, String.format("Payload type %s is not supported", payload.getType()));
                    continue;
                }

                Log.i(TAG, "removing payload " + payload);

                installer.remove(payload);
            }

        } catch (InvalidProfileException e) {
            e.printStackTrace();
        }
    }
}
