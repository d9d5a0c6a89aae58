/*
 * Verifies CMS (PKCS#7) signed data against one given certificate, which serves as the only trust
 * anchor. The signer's certificate is looked up among the certificates carried inside the signed
 * data, and a PKIX path is built from the anchor to it. The signature is then checked with the
 * public key at the end of that path. Any failure surfaces as InvalidPkcs7Exception.
 */
package com.to.auralismdm.certificate;

import com.to.auralismdm.certificate.exception.InvalidPkcs7Exception;

import java.security.cert.CertStore;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.spongycastle.cert.jcajce.JcaCertStoreBuilder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JcaX509CertSelectorConverter;
import org.spongycastle.util.Store;

public class CMSSignedDataVerifier {

    public static void verify(CMSSignedData signedData, X509Certificate certificate) throws InvalidPkcs7Exception {
        try {
            Store certs = signedData.getCertificates();
            SignerInformationStore signers = signedData.getSignerInfos();
            Iterator<SignerInformation> it = signers.getSigners().iterator();
            // only the first signer is checked
            if (it.hasNext()) {
                SignerInformation signer = it.next();

                // The signer ID becomes the target selector, so the path must end at the embedded
                // certificate that made this signature.
                X509CertSelector selector = new JcaX509CertSelectorConverter().getCertSelector(signer.getSID());
                CertStore certStore = new JcaCertStoreBuilder().addCertificates(certs).build();
                PKIXCertPathBuilderResult result = CertificateUtil.buildPath(certificate, selector, certStore);

                // The path result's public key is the subject key of the target certificate, that
                // is, the signer's key.
                SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().build(result.getPublicKey());
                if(signer.verify(verifier)) {
                    return;
                }
            }
        } catch (Exception e) {
            // Errors from selector conversion, path building or verification are wrapped, and the
            // root cause message is kept as the text.
            throw new InvalidPkcs7Exception(ExceptionUtils.getRootCauseMessage(e), e);
        }
        // Reached when the data has no signers or the first signer's signature does not verify.
        throw new InvalidPkcs7Exception("Can't verify certificate");
    }
}
