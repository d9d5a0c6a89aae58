/*
 * A plain stand-in for the management server, not a product: it serves what the agent calls
 * during enrolment and sync over HTTPS on localhost. At start it makes its own CA and a TLS
 * certificate for localhost and 127.0.0.1; it hands out the CA, the signed Profile Service
 * profile, the signed enrolment and MDM profiles, enrols SCEP requests that carry its challenge,
 * logs each MDM message and answers the queued commands.
 *
 * Settings (system properties): mdm.port (8443; 0 picks a free port), mdm.user (user),
 * mdm.password (password), mdm.commands (a folder of Command plist files, queued by file name),
 * mdm.unauthorized (true makes /mdm answer 401, which checks the device out).
 */
package mdmserver;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class MdmServer {

    private static final X500Name CA_NAME = new X500Name("CN=MDM stand-in CA");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final int port = Integer.getInteger("mdm.port", 8443);
    private final String user = System.getProperty("mdm.user", "user");
    private final String password = System.getProperty("mdm.password", "password");
    private final String commandDir = System.getProperty("mdm.commands");
    private volatile boolean unauthorized = Boolean.getBoolean("mdm.unauthorized");

    private final String challenge = UUID.randomUUID().toString();
    private final Queue<NSDictionary> commands = new ConcurrentLinkedQueue<>();

    private KeyPair caKeys;
    private KeyPair serverKeys;
    private X509Certificate caCert;
    private X509Certificate serverCert;
    private Server server;
    private ServerConnector connector;

    public static void main(String[] args) throws Exception {
        MdmServer mdmServer = new MdmServer();
        mdmServer.start();
        mdmServer.server.join();
    }

    public void start() throws Exception {
        caKeys = newKeys();
        serverKeys = newKeys();
        caCert = issue(CA_NAME, caKeys, true, null);
        serverCert = issue(new X500Name("CN=localhost"), serverKeys, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKeys.getPrivate(), "secret".toCharArray(),
                new Certificate[]{serverCert, caCert});
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keyStore);
        ssl.setKeyStorePassword("secret");

        server = new Server();
        connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory());
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Scep()), "/scep");
        context.addServlet(new ServletHolder(new Endpoints()), "/");
        server.setHandler(context);

        if (commandDir != null) {
            File[] files = new File(commandDir).listFiles();
            Arrays.sort(files);
            for (File file : files) {
                queue((NSDictionary) PropertyListParser.parse(file));
            }
        }
        server.start();
        System.out.println("MDM stand-in listening on " + url("") + " (user " + user + ")");
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    public void setUnauthorized(boolean unauthorized) {
        this.unauthorized = unauthorized;
    }

    /**
     * Queues a command (the Command dictionary: RequestType and its keys) for the next Idle or
     * result that the device sends. An InstallProfile's Payload (a profile dictionary or its
     * bytes) is signed here.
     */
    public void queue(NSDictionary command) throws Exception {
        if (new NSString("InstallProfile").equals(command.get("RequestType"))) {
            NSObject profile = command.get("Payload");
            command.put("Payload", new NSData(sign(profile instanceof NSData ? ((NSData) profile).bytes()
                    : profile.toXMLPropertyList().getBytes(StandardCharsets.UTF_8))));
        }
        NSDictionary message = new NSDictionary();
        message.put("CommandUUID", UUID.randomUUID().toString());
        message.put("Command", command);
        commands.add(message);
    }

    private String url(String path) {
        return "https://localhost:" + getPort() + path;
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, boolean ca, GeneralNames names)
            throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, new BigInteger(64, new SecureRandom()),
                new Date(now - DAY), new Date(now + 365 * DAY), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment
                | (ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : 0)));
        if (names != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, names);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private X509Certificate issue(X500Name subject, KeyPair keys, boolean ca, GeneralNames names) throws Exception {
        return issue(subject, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), ca, names);
    }

    private byte[] sign(byte[] content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(serverKeys.getPrivate()), serverCert));
        generator.addCertificates(new JcaCertStore(Arrays.asList(serverCert, caCert)));
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    private static NSDictionary payload(String type, String identifier, String uuid, String name, Object content) {
        NSDictionary payload = new NSDictionary();
        payload.put("PayloadType", type);
        payload.put("PayloadVersion", 1);
        payload.put("PayloadIdentifier", identifier);
        payload.put("PayloadUUID", uuid);
        payload.put("PayloadDisplayName", name);
        if (content != null) {
            payload.put("PayloadContent", content);
        }
        return payload;
    }

    private NSDictionary scepPayload(String name, String uuid, String udid) {
        NSDictionary content = new NSDictionary();
        content.put("URL", url("/scep"));
        content.put("Challenge", challenge);
        content.put("Keysize", 2048);
        content.put("KeyType", "RSA");
        content.put("KeyUsage", 5);
        content.put("Subject", new String[][][]{{{"CN", udid}}});
        return payload("com.apple.security.scep", "com.to.auralis.scep." + name, uuid, name, content);
    }

    private NSDictionary profileServiceProfile() {
        NSDictionary content = new NSDictionary();
        content.put("URL", url("/profile/android"));
        content.put("Challenge", challenge);
        content.put("DeviceAttributes", new String[]{"UDID", "VERSION", "PRODUCT", "DEVICE_NAME", "IMEI"});
        return payload("Profile Service", "com.to.auralis.service", UUID.randomUUID().toString(), "Enrollment", content);
    }

    private NSDictionary enrollProfile(String udid) {
        return payload("Configuration", "com.to.auralis.enrollment", UUID.randomUUID().toString(), "Enrollment",
                new NSDictionary[]{scepPayload("Enrollment", UUID.randomUUID().toString(), udid)});
    }

    private NSDictionary mdmProfile(String udid) {
        String identityUuid = UUID.randomUUID().toString();
        NSDictionary mdm = payload("com.apple.mdm", "com.to.auralis.device.mdm", UUID.randomUUID().toString(), "MDM", null);
        mdm.put("ServerURL", url("/mdm"));
        mdm.put("Topic", "com.to.auralis.mdm");
        mdm.put("IdentityCertificateUUID", identityUuid);
        return payload("Configuration", "com.to.auralis.device", UUID.randomUUID().toString(), "Device",
                new NSDictionary[]{scepPayload("Device", identityUuid, udid), mdm});
    }

    private class Endpoints extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String call = request.getMethod() + " " + request.getRequestURI();
            System.out.println(call);
            try {
                switch (call) {
                    case "GET /cacert.pem":
                        answer(response, "application/x-pem-file", ("-----BEGIN CERTIFICATE-----\n"
                                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(caCert.getEncoded())
                                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
                        break;
                    case "GET /download":
                        download(request, response);
                        break;
                    case "POST /profile/android":
                        deviceProfile(request, response);
                        break;
                    case "PUT /mdm":
                        mdm(request, response);
                        break;
                    default:
                        response.sendError(404);
                }
            } catch (Exception e) {
                System.out.println("  failed: " + e);
                response.sendError(400, e.getMessage());
            }
        }

        private void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(request.getHeader("Authorization"))) {
                System.out.println("  wrong user or password: 401");
                response.setHeader("WWW-Authenticate", "Basic realm=\"mdm\"");
                response.sendError(401);
                return;
            }
            answer(response, "application/pkcs7-mime", sign(profileServiceProfile().toXMLPropertyList().getBytes(StandardCharsets.UTF_8)));
        }

        private void deviceProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
            CMSSignedData signed = new CMSSignedData(request.getInputStream().readAllBytes());
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                System.out.println("  signature invalid: 403");
                response.sendError(403);
                return;
            }
            NSDictionary attributes = (NSDictionary) PropertyListParser.parse((byte[]) signed.getSignedContent().getContent());
            System.out.println("  signed by " + cert.getSubject() + ": " + attributes.toXMLPropertyList());
            String udid = attributes.get("UDID").toString();
            NSDictionary profile;
            if (cert.getIssuer().equals(CA_NAME)
                    && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))) {
                profile = mdmProfile(udid);
            } else if (new NSString(challenge).equals(attributes.get("CHALLENGE"))) {
                profile = enrollProfile(udid);
            } else {
                System.out.println("  wrong challenge: 403");
                response.sendError(403);
                return;
            }
            System.out.println("  answering profile " + profile.get("PayloadIdentifier"));
            answer(response, "application/pkcs7-mime", sign(profile.toXMLPropertyList().getBytes(StandardCharsets.UTF_8)));
        }

        private void mdm(HttpServletRequest request, HttpServletResponse response) throws Exception {
            NSDictionary message = (NSDictionary) PropertyListParser.parse(request.getInputStream().readAllBytes());
            System.out.println(message.toXMLPropertyList());
            if (unauthorized) {
                System.out.println("  unauthorized: 401");
                response.sendError(401);
                return;
            }
            // check-in messages (TokenUpdate, CheckOut) get an empty answer; Idle and results the next command
            NSDictionary command = message.containsKey("MessageType") ? null : commands.poll();
            if (command == null) {
                System.out.println("  answering empty body");
                return;
            }
            System.out.println("  answering command " + command.toXMLPropertyList());
            answer(response, "application/xml", command.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        }

        private void answer(HttpServletResponse response, String type, byte[] body) throws IOException {
            response.setContentType(type);
            response.setContentLength(body.length);
            response.getOutputStream().write(body);
        }
    }

    private class Scep extends ScepServlet {
        @Override
        protected Set<Capability> doCapabilities(String identifier) {
            return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.AES, Capability.SCEP_STANDARD);
        }

        @Override
        protected List<X509Certificate> doGetCaCertificate(String identifier) {
            return Collections.singletonList(caCert);
        }

        @Override
        protected List<X509Certificate> getNextCaCertificate(String identifier) {
            // Always reports no next CA certificate. A SCEP CA that is rolling its key over would
            // return the new one here.
            return Collections.emptyList();
        }

        @Override
        protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) throws Exception {
            // GetCert always fails with badCertId here, even for a serial this server issued
            // through doEnrol. SCEP GetCert returns the certificate matching the issuer and
            // serial.
            throw new OperationFailureException(FailInfo.badCertId);
        }

        @Override
        protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id)
                throws Exception {
            // In SCEP, GetCertInitial polls an enrolment left pending. Here doEnrol either issues
            // at once or refuses, so nothing is ever pending and every poll fails.
            throw new OperationFailureException(FailInfo.badCertId);
        }

        @Override
        protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) throws Exception {
            // No CRL is ever served: GetCRL always fails with badRequest. A SCEP CA would return
            // its current revocation list for the given issuer and serial.
            throw new OperationFailureException(FailInfo.badRequest);
        }

        @Override
        protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, X509Certificate sender, TransactionId id)
                throws Exception {
            Attribute[] passwords = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
            if (passwords.length == 0 || !challenge.equals(passwords[0].getAttrValues().getObjectAt(0).toString())) {
                System.out.println("SCEP enrolment of " + csr.getSubject() + " refused: wrong challenge");
                throw new OperationFailureException(FailInfo.badRequest);
            }
            System.out.println("SCEP enrolment of " + csr.getSubject());
            return Collections.singletonList(issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), false, null));
        }

        @Override
        protected PrivateKey getRecipientKey() {
            return caKeys.getPrivate();
        }

        @Override
        protected X509Certificate getRecipient() {
            return caCert;
        }

        @Override
        protected PrivateKey getSignerKey() {
            return caKeys.getPrivate();
        }

        @Override
        protected X509Certificate getSigner() {
            return caCert;
        }

        @Override
        protected X509Certificate[] getSignerCertificateChain() {
            return new X509Certificate[]{caCert};
        }
    }
}
