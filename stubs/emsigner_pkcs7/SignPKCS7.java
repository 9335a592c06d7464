/*
 * Stand-in for the maker's PKCS#7 signing library, signing with the token of EnrollCertificate.
 * tbd, isfolder, certclass, certtype and crlCheck are not used by the stand-in (no CRL server here).
 * The card members stand in for the smart card that gclib.dll reaches: the card is the file named by
 * the system property card.path.
 */
package emsigner_pkcs7;

import emsigner_enrollment.EnrollCertificate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SignPKCS7 {

    static final String CARD_NOT_CONNECTED = "failure - card not connected";

    String signature = "";
    EnrollCertificate enroll = new EnrollCertificate();

    public void open(String certdetails, String tbs, String tbd, boolean isfolder, boolean expirycheck,
            String issuername, String certclass, String certtype, boolean crlCheck) {
        enroll.initialize(expirycheck, issuername, certclass, certtype);
        if (!enroll.select(certdetails)) {
            System.out.println("No certificate found");
            return;
        }
        try {
            signature = Base64.getEncoder().encodeToString(sign(enroll, Base64.getDecoder().decode(tbs)));
        } catch (Exception ex) {
            Logger.getLogger(SignPKCS7.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Signs a document by its digest.
     * @param enroll the chosen certificate
     * @param digest SHA-256 digest of the document
     * @return DER of a detached CMS SignedData, SHA256withRSA, carrying the certificate
     */
    public static byte[] sign(EnrollCertificate enroll, byte[] digest)
            throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        DigestCalculatorProvider digests = algorithm -> new DigestCalculator() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            @Override
            public byte[] getDigest() {
                return digest;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder("SHA256withRSA").build(enroll.getPrivateKey()), enroll.getCertificate()));
        generator.addCertificate(new JcaX509CertificateHolder(enroll.getCertificate()));
        return generator.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER);
    }

    public String getGeneratedSignature() {
        return signature;
    }

    public String getSerialNumber() {
        return enroll.getSerialNumber();
    }

    public String getCommonNameOfSigner() {
        return enroll.getCommonNameOfSigner();
    }

    public String cardStatus(String dllFile) {
        String card = System.getProperty("card.path");
        if (card != null && new File(card).getAbsoluteFile().getParentFile().isDirectory()) {
            return "card connected";
        }
        return CARD_NOT_CONNECTED;
    }

    public String importImage(String imageData, String dllFile) {
        if (!cardStatus(dllFile).equals("card connected")) {
            return CARD_NOT_CONNECTED;
        }
        try {
            Files.writeString(new File(System.getProperty("card.path")).toPath(), imageData);
            return "success";
        } catch (IOException ex) {
            Logger.getLogger(SignPKCS7.class.getName()).log(Level.SEVERE, null, ex);
            return "failure - " + ex.getMessage();
        }
    }

    public String getImageData(String dllFile) {
        File card = new File(System.getProperty("card.path", ""));
        try {
            if (card.isFile() && card.length() > 0) {
                return Files.readString(card.toPath());
            }
        } catch (IOException ex) {
            Logger.getLogger(SignPKCS7.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "failure - no image on card";
    }
}
