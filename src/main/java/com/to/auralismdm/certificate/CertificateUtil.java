package com.to.auralismdm.certificate;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate utility class
 */
public class CertificateUtil {

    /**
     * Issuer and subject are the same principal, so the builder produces a self-issued
     * certificate. The serial number is always 1.
     */
    public static JcaX509v3CertificateBuilder getCertBuilder(final X500Principal subject, final PublicKey publicKey) {
        BigInteger serialNumber = BigInteger.ONE;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -2);
        Date notBefore = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 4);
        Date notAfter = calendar.getTime();
        return new JcaX509v3CertificateBuilder(subject, serialNumber, notBefore, notAfter, subject, publicKey);
    }

    /**
     * Generate self signed certificate
     *
     * @param subject the certificate subject.
     * @param keyPair the keypair.
     * @param signatureAlgorithm the signature algorithm. ie. SHA256WithRSA
     * @return the certificate.
     */
    public static X509Certificate generateSelfSignedCertificate(final X500Principal subject, KeyPair keyPair, String signatureAlgorithm) {
        // Key usage defaults to digitalSignature only.
        return generateSelfSignedCertificate(subject, keyPair, signatureAlgorithm, KeyUsage.digitalSignature);
    }

    /**
     * Generate self signed certificate
     *
     * @param subject the certificate subject.
     * @param keyPair the keypair.
     * @param signatureAlgorithm the signature algorithm. ie. SHA256WithRSA
     * @param keyUsage the keyUsage @see org.spongycastle.asn1.x509.KeyUsage
     * @return the certificate.
     */
    public static X509Certificate generateSelfSignedCertificate(final X500Principal subject, KeyPair keyPair, String signatureAlgorithm, int keyUsage) {
        // keyUsage is a bit mask of KeyUsage flags, for example KeyUsage.digitalSignature |
        // KeyUsage.keyCertSign. Returns null when building or signing fails; in that case the
        // exception is only printed, so callers must check for null.
        X509CertificateHolder certHolder;
        X509v3CertificateBuilder certBuilder = getCertBuilder(subject, keyPair.getPublic());
        X509Certificate selfSignedCertificate = null;
        try {
            // The key usage extension is added as non-critical.
            certBuilder.addExtension(Extension.keyUsage, false, new KeyUsage(keyUsage));
            PrivateKey privateKey = keyPair.getPrivate();
            ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
            certHolder = certBuilder.build(contentSigner);
            selfSignedCertificate = new JcaX509CertificateConverter().getCertificate(certHolder);
        } catch (CertIOException | OperatorCreationException | CertificateException e) {
            e.printStackTrace();
        }
        return selfSignedCertificate;
    }

    /**
     * Builds an X509 certification path between the trusted root certificate and a
     * client x509 certificate.
     * Example usage:
     * <pre>
     *             CertStore certStore = new JcaCertStoreBuilder().addCertificates(certs).build();
     * PKIXCertPathBuilderResult result = CertificateUtil.buildPath(selfSignedCert, selector, certStore);
     * </pre>
     *
     * @param trustedCertificate The trusted root certificate.
     * @param clientCertRequest  The client certificate requesting a selection of.
     * @param certStore  the certificates to use.
     * @return A PKIXCertPathBuilderResult containing the certification path.
     * @throws CertPathBuilderException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public static PKIXCertPathBuilderResult buildPath(X509Certificate trustedCertificate,
                                                      X509CertSelector clientCertRequest, CertStore certStore
    ) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, CertPathBuilderException {

        // Requests the PKIX builder from the provider registered as "BC". If no provider has that
        // name, NoSuchProviderException is thrown.
        CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX", "BC");
        // The given certificate is the only trust anchor, with no name constraints. A path is
        // accepted only if it ends at this certificate.
        Set<TrustAnchor> trustAnchors = Collections.singleton(new TrustAnchor(trustedCertificate, null));
        PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, clientCertRequest);
        params.addCertStore(certStore);
        // Revocation checking is off, so no CRL or OCSP lookups happen; the supplied certificates
        // alone decide the path.
        params.setRevocationEnabled(false);

        // Throws CertPathBuilderException when no certificate matching the selector chains to the
        // anchor.
        return (PKIXCertPathBuilderResult) cpb.build(params);
    }
}
