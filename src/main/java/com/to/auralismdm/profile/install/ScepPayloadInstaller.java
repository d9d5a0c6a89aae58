/*
 * Installs and removes SCEP identities. install generates an RSA key pair of the payload's size
 * and builds the subject from the payload. It then signs a PKCS#10 request carrying the challenge
 * password and enrols it through jscep over the injected transport factory. Finally it stores the
 * private key with the returned chain under the payload's alias on the Device. remove drops that
 * alias again; the transport factory decides how the SCEP server is reached.
 */
package com.to.auralismdm.profile.install;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.certificate.CertificateUtil;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.payload.ScepPayload;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.OptimisticCertificateVerifier;
import org.jscep.transaction.TransactionException;
import org.jscep.transport.TransportFactory;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class ScepPayloadInstaller extends AbstractPayloadInstaller<ScepPayload> {
	private Device device;
	private TransportFactory transportFactory;

	/**
	 * Package-private, so instances are created within the install package.
	 */
	ScepPayloadInstaller(Device device, TransportFactory transportFactory) {
		this.device = device;
		this.transportFactory = transportFactory;
	}

	/**
	 * Enrols a new key pair at the payload's SCEP server and stores it with the issued chain under
	 * the payload's private key alias.
	 */
	@Override
	public void install(ScepPayload payload) throws PayloadInstallationFailedException {
		Log.i(AuralisAgent.TAG, "installing scep identity " + payload.getPrivateKeyAlias());
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			// The key size comes straight from the payload, e.g. 2048 gives a 2048-bit modulus; an
			// unsupported size makes initialize throw InvalidParameterException, which is
			// unchecked and not caught below.
			keyPairGenerator.initialize(payload.getKeysize());
			KeyPair keyPair = keyPairGenerator.genKeyPair();

			X500Principal subject = getSubject(payload);
			// SCEP messages are signed with the requester's certificate, and before enrolment the
			// only one available is this self-signed certificate over the new key and subject.
			X509Certificate requester = CertificateUtil.generateSelfSignedCertificate(subject, keyPair, "SHA256withRSA");
			// The challenge password attribute lets the SCEP server authorise the request, and
			// signing with the new private key proves possession of it.
			PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
					.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(payload.getChallenge()))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));

			// the server is already trusted through TLS, so the CA it returns is accepted
			Client client = new Client(new URL(payload.getUrl()), new OptimisticCertificateVerifier());
			client.setTransportFactory(transportFactory);
			// jscep takes bouncycastle types: the request is handed over by its encoding
			EnrollmentResponse response = client.enrol(requester, keyPair.getPrivate(),
					new org.bouncycastle.pkcs.PKCS10CertificationRequest(request.getEncoded()));
			// A pending response also ends the install with an exception; no polling takes place.
			if (!response.isSuccess()) {
				throw new PayloadInstallationFailedException(payload, response.isPending()
						? "SCEP enrolment pending" : "SCEP enrolment failed: " + response.getFailInfo());
			}

			// the issued certificate, which holds the new public key, leads the chain
			List<Certificate> chain = new ArrayList<>();
			// A null selector returns every certificate in the store, whose order is not relied
			// on.
			for (Certificate certificate : response.getCertStore().getCertificates(null)) {
				if (certificate.getPublicKey().equals(keyPair.getPublic())) {
					// Inserting at index 0 puts the issued certificate first, as the stored chain
					// needs the leaf first; the others keep their store order behind it.
					chain.add(0, certificate);
				} else {
					chain.add(certificate);
				}
			}
			// Stored under the same alias that remove later uses, so install and remove pair up by
			// alias.
			device.installPrivateKey(payload.getPrivateKeyAlias(), keyPair.getPrivate(), "secret".toCharArray(),
					chain.toArray(new Certificate[0]));
		} catch (GeneralSecurityException | IOException | OperatorCreationException | ClientException
				| TransactionException e) {
			e.printStackTrace();
			// Every checked failure of key generation, request building, transport or enrolment
			// becomes a PayloadInstallationFailedException carrying the cause.
			throw new PayloadInstallationFailedException(payload, e);
		}
	}

	@Override
	public void remove(ScepPayload payload) {
		Log.i(AuralisAgent.TAG, "removing scep identity " + payload.getPrivateKeyAlias());
		// Only the local key entry is removed; nothing is sent to the SCEP server.
		device.removePrivateKey(payload.getPrivateKeyAlias());
	}

	/**
	 * The Subject is a list of RDNs, each a list of [type, value] pairs, e.g.
	 * [[["O","org"]], [["CN","name"]]].
	 */
	private static X500Principal getSubject(ScepPayload payload) throws IOException {
		// BCStyle maps short attribute names such as "O" or "CN" to their OIDs.
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (NSObject rdn : payload.getSubject()) {
			// Each RDN must be an array of pairs; any other element type throws
			// ClassCastException.
			NSObject[] pairs = ((NSArray) rdn).getArray();
			ASN1ObjectIdentifier[] types = new ASN1ObjectIdentifier[pairs.length];
			String[] values = new String[pairs.length];
			// For [["O","org"]] this gives one type, the OID of O, and one value, "org"; an RDN
			// with two pairs becomes one multi-valued RDN.
			for (int i = 0; i < pairs.length; i++) {
				NSObject[] pair = ((NSArray) pairs[i]).getArray();
				// A name BCStyle does not know makes attrNameToOID throw IllegalArgumentException.
				types[i] = BCStyle.INSTANCE.attrNameToOID(pair[0].toString());
				values[i] = pair[1].toString();
			}
			builder.addMultiValuedRDN(types, values);
		}
		// Converted through its DER encoding, because the builder yields a spongycastle X500Name
		// while the caller needs an X500Principal.
		return new X500Principal(builder.build().getEncoded());
	}
}
