/*
 * Checks the enrollment and onlinesign requests end to end through Requests.call against a PKCS#12
 * token that Requests.token writes into the test's temporary folder. Each test makes its token
 * first, because the token path is a JVM-wide system property set by the last call to token.
 */
package org.dalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateTest {

    /**
     * The fixed part of an enrollment request; each test appends its own expirycheck and
     * issuername lines.
     */
    static final String ENROLL = "emsigneraction=enrollment\ncertclass=\ncerttype=\ntbs=\naction=\n";
    /**
     * The answer when no certificate passes the filters: all five keys with empty values, and no
     * newline after the last one.
     */
    static final String NOTHING = "commonname=\nserailnumber=\nIssuercommonname=\nIssueddate=\nexpirydate=";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void enrollmentAnswersTheTokensCertificate() throws Exception {
        // Valid from one day ago to 365 days ahead and issued by Test CA, so it passes
        // expirycheck=true and the issuer filter Test; the serial is compared as lower-case hex
        // from toString(16).
        X509Certificate cert = Requests.token(folder.getRoot(), "Test Signer", -1, 365);
        String answer = Requests.call(ENROLL + "expirycheck=true\nissuername=Test\n");
        assertTrue(answer, answer.startsWith("commonname=Test Signer\nserailnumber="
                + cert.getSerialNumber().toString(16) + "\nIssuercommonname=Test CA\nIssueddate="));
    }

    @Test
    public void enrollmentFiltersByExpiryAndIssuer() throws Exception {
        // Valid from ten days ago to one day ago, so it has already expired.
        Requests.token(folder.getRoot(), "Old Signer", -10, -1);
        // expirycheck=true rejects the expired certificate even with an empty issuer filter, while
        // expirycheck=false on the next line lets it through.
        assertEquals(NOTHING, Requests.call(ENROLL + "expirycheck=true\nissuername=\n"));
        assertTrue(Requests.call(ENROLL + "expirycheck=false\nissuername=Test\n").startsWith("commonname=Old Signer"));
        // Other CA does not match the issuer Test CA, so nothing is found.
        assertEquals(NOTHING, Requests.call(ENROLL + "expirycheck=false\nissuername=Other CA\n"));
    }

    @Test
    public void onlinesignVerifiesAgainstTheSignedDocument() throws Exception {
        X509Certificate cert = Requests.token(folder.getRoot(), "Test Signer", -1, 365);
        byte[] document = "a document to sign".getBytes();
        // The request carries only the Base64 SHA-256 of the document, not the document itself.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(document));
        Properties answer = new Properties();
        answer.load(new StringReader(Requests.call("emsigneraction=onlinesign\ncertdetails="
                + cert.getSerialNumber().toString(16) + "\nhash=" + hash + "\nexpirycheck=true\nissuername=\n"
                + "certclass=\ncerttype=\nfilename=doc.txt\nisFolder=false\ncrlcheck=false\n")));
        assertEquals(cert.getSerialNumber().toString(16), answer.getProperty("serial"));
        assertEquals("Test Signer", answer.getProperty("commonname"));
        // The document bytes are supplied beside the decoded signature, so verifying the first
        // signer against the token's certificate shows that the signature covers the document
        // whose hash alone was sent.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(document),
                Base64.getDecoder().decode(answer.getProperty("signature")));
        assertTrue(signed.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }
}
