/*
 * Handles the enrollment payload: it reads the server challenge and the requested device
 * attributes from PayloadContent. On install it reports them to the server and hands the profile
 * the server returns to ProfileService. The report is wrapped as CMS signed data under a freshly
 * made key pair and self-signed certificate, then posted to the configured server. The reply is
 * verified as CMS signed data against the last certificate of the server's TLS chain before its
 * content is installed. Each caught failure ends in an ACTION_ROLLOUT_FAILED broadcast carrying a
 * message and the exception text.
 */
package com.to.auralismdm.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.certificate.CMSSignedDataVerifier;
import com.to.auralismdm.certificate.CertificateUtil;
import com.to.auralismdm.certificate.exception.InvalidPkcs7Exception;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.security.http.Exception.HttpResponseException;
import com.to.auralismdm.security.http.HttpClient;
import com.to.auralismdm.security.http.HttpResponse;
import com.to.auralismdm.security.http.HttpURLConnectionClient;
import com.to.auralismdm.util.PlistUtil;

import java.io.IOException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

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

public class ProfileServiceProfile extends Profile {

	/**
	 * Names must match the attribute strings exactly, for example "DEVICE_NAME".
	 */
	public static enum DeviceAttributes {
		UDID, VERSION, PRODUCT, DEVICE_NAME, IMEI, ICCID
	};
	
	public static final String TYPE = "Profile Service";
	protected String url;
	protected String challenge;
	protected ArrayList<DeviceAttributes> attributes;

	/**
	 * A missing key throws NullPointerException, and an unknown attribute name throws
	 * IllegalArgumentException from valueOf. Through createProfile(String) these become
	 * InvalidProfileException; through createProfile(NSDictionary) they propagate unchanged.
	 */
	public ProfileServiceProfile(NSDictionary dict) {
		super(dict);
		
		NSDictionary payloadContent = (NSDictionary)dict.objectForKey("PayloadContent");
		this.url = payloadContent.objectForKey("URL").toString();
		this.challenge = payloadContent.objectForKey("Challenge").toString();
		this.attributes = new ArrayList<DeviceAttributes>();
		
		NSArray attrs = (NSArray)payloadContent.objectForKey("DeviceAttributes");
		for(NSObject attr : attrs.getArray()) {
			attributes.add(DeviceAttributes.valueOf(attr.toString()));
		}
		
		Log.i(AuralisAgent.TAG, "Start Over the Air Rollout");
	}

	@Override
	public void remove(Context context) {}

	@Override
	public void install(Context context) {
		Log.i(AuralisAgent.TAG, "Installing initial profile");
		// CHALLENGE is always sent. The other keys appear only when requested.
		NSDictionary configurationDict = new NSDictionary();
		Device device = AuralisAgent.getInstance(context).getDevice();
		
		configurationDict.put("CHALLENGE", challenge);

		// Attributes are handled in list order, so a duplicate just rewrites the same key. ICCID
		// has no case and is never sent.
		for(DeviceAttributes attr : attributes) {
			switch (attr) {
			case IMEI:
				configurationDict.put("IMEI", device.getImei());
				break;
			case DEVICE_NAME:
				configurationDict.put("DEVICE_NAME", device.getDeviceName());
				break;
			case PRODUCT:
				configurationDict.put("PRODUCT", device.getModelName());
				break;
			case VERSION:
				configurationDict.put("VERSION", device.getVersion());
				break;
			case UDID:
				configurationDict.put("UDID", device.getUDID());
			default:
				break;
			}
		}

		PlistUtil.removeNullStrings(configurationDict);
		sendResponse(context, configurationDict, device);
	}

	/**
	 * The target is the "server" preference plus "/profile/android". With no server stored, the
	 * URL "/profile/android" has no protocol, so new URL throws MalformedURLException, an
	 * IOException, and the failure broadcast follows.
	 */
	private void sendResponse(Context context, NSDictionary configurationDict, Device device) {
		try {

			byte[] data = getSignedData(configurationDict.toXMLPropertyList(), device);
			HttpClient con = new HttpURLConnectionClient(context);
			SharedPreferences prefs = AuralisAgent.getInstance(context).getSharedPreferences();

			HttpResponse response = con.post(new URL(prefs.getString("server", "") + "/profile/android"),
					data);

			handleEnrollProfileResponse(context, response);

		} catch (HttpResponseException hre) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", hre);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, hre.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (IOException ioe) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", ioe);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, ioe.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (RuntimeException rte) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", rte);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, rte.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (NoSuchAlgorithmException e) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", e);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, e.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (OperatorCreationException e) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", e);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, e.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (CertificateEncodingException e) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", e);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, e.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (CMSException e) {
			Log.e(AuralisAgent.TAG, "Sending response to initial profile failed", e);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_initial_profile_send_response_failed));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, e.getLocalizedMessage());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The signature is verified before anything is broadcast. On success, the success broadcast
	 * goes out before ProfileService is started, so the install result arrives later as
	 * ACTION_PROFILE_INSTALL_FINISHED with EXTRA "enroll_profile".
	 */
	private void handleEnrollProfileResponse(Context context, HttpResponse response) {
		try {
			CMSSignedData sig = new CMSSignedData(response.getContent());

			X509Certificate[] certs = response.getServerCertificates();
			// An empty certificate array throws ArrayIndexOutOfBoundsException, which is caught
			// below as a RuntimeException and reported as invalid data.
			CMSSignedDataVerifier.verify(sig, certs[certs.length - 1]);
			
			
			Intent intent = new Intent(AuralisAgent.ACTION_INITIAL_CONFIGURATION_SUCCESS);
			context.sendBroadcast(intent);
			
			intent = new Intent(context, ProfileService.class);
			// The signed content is decoded with the default charset and parsed again by
			// ProfileFactory inside the service.
			intent.putExtra(ProfileService.PROFILE_STRING, new String((byte[])sig.getSignedContent().getContent()));
			intent.putExtra(ProfileService.EXTRA, "enroll_profile");
			context.startService(intent);

		} catch (InvalidPkcs7Exception ipe) {
			Log.w(AuralisAgent.TAG, "Verifying signed MDM profile failed", ipe);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_pkcs7_signature_invalid));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, ipe.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (CMSException e) {
			Log.w(AuralisAgent.TAG, "Invalid MDM profile response", e);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_received_invalid_data));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, e.getLocalizedMessage());
			context.sendBroadcast(intent);
		} catch (RuntimeException rte) {
			Log.w(AuralisAgent.TAG, "Invalid MDM profile response", rte);
			Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, context.getString(R.string.error_received_invalid_data));
			intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MORE, rte.getLocalizedMessage());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * A new key pair and certificate are made on every call, so the server sees a different
	 * certificate on each attempt. The certificate subject carries the device UDID as CN with
	 * fixed location fields.
	 */
	private byte[] getSignedData(String configuration, Device device) throws NoSuchAlgorithmException,
			OperatorCreationException, CertificateEncodingException, CMSException, IOException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(1024);
		KeyPair keyPair = keyPairGenerator.genKeyPair();

		X509Certificate cert = CertificateUtil.generateSelfSignedCertificate(new X500Principal("CN="
				+ device.getUDID() + ", L=Stuttgart, ST=BW, C=DE"), keyPair, "md5WithRSAEncryption");

		List<X509Certificate> list = new ArrayList<X509Certificate>();
		CMSProcessableByteArray data = new CMSProcessableByteArray(configuration.getBytes());
		list.add(cert);
		JcaCertStore certs = new JcaCertStore(list);

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

		ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate());

		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(sha1Signer, cert));
		generator.addCertificates(certs);

		// true encapsulates the plist inside the signed blob, and the added certificate lets the
		// receiver check the signature with it.
		CMSSignedData s = generator.generate(data, true);
		return s.getEncoded();
	}
}
