/*
 * Stand-in for the maker's certificate library. The USB signing token is a device: here it is a
 * PKCS#12 key store named by the system property token.path and opened with token.pin.
 * certclass, certtype, tbs and action are not used by the stand-in.
 */
package emsigner_enrollment;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class EnrollCertificate {

    static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    boolean expirycheck;
    String issuername = "";
    X509Certificate certificate;
    PrivateKey privateKey;

    public void initialize(boolean expirycheck, String issuername, String certclass, String certtype) {
        this.expirycheck = expirycheck;
        this.issuername = issuername;
    }

    public void open(String tbs, String action) {
        select("");
    }

    /**
     * Picks the first key entry of the token that passes the filters, or the one with that serial number.
     * @param serial hex serial number, or empty for the first match
     * @return whether a certificate was found
     */
    public boolean select(String serial) {
        certificate = null;
        privateKey = null;
        String path = System.getProperty("token.path");
        if (path == null || path.isEmpty()) {
            System.out.println("No token connected");
            return false;
        }
        char[] pin = System.getProperty("token.pin", "").toCharArray();
        try (FileInputStream in = new FileInputStream(path)) {
            KeyStore token = KeyStore.getInstance("PKCS12");
            token.load(in, pin);
            Date now = new Date();
            for (String alias : Collections.list(token.aliases())) {
                if (!token.isKeyEntry(alias)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) token.getCertificate(alias);
                if (!commonName(cert.getIssuerX500Principal().getName()).contains(issuername)
                        || (expirycheck && (cert.getNotAfter().before(now) || cert.getNotBefore().after(now)))
                        || (!serial.isEmpty() && !cert.getSerialNumber().toString(16).equalsIgnoreCase(serial))) {
                    continue;
                }
                certificate = cert;
                privateKey = (PrivateKey) token.getKey(alias, pin);
                return true;
            }
        } catch (Exception ex) {
            Logger.getLogger(EnrollCertificate.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * The token's certificate with that serial number, or its first one, without filters.
     * @param serial hex serial number, or empty
     * @return the enrollment, with no certificate when none was found
     */
    public static EnrollCertificate pick(String serial) {
        EnrollCertificate enroll = new EnrollCertificate();
        enroll.select(serial);
        return enroll;
    }

    static String commonName(String name) {
        RDN[] cn = new X500Name(name).getRDNs(BCStyle.CN);
        return cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getCommonNameOfSigner() {
        return certificate == null ? "" : commonName(certificate.getSubjectX500Principal().getName());
    }

    public String getSerialNumber() {
        return certificate == null ? "" : certificate.getSerialNumber().toString(16);
    }

    public String getIssuerCommonName() {
        return certificate == null ? "" : commonName(certificate.getIssuerX500Principal().getName());
    }

    public String getIssuedDate() {
        return certificate == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(certificate.getNotBefore());
    }

    public String getExpiryDate() {
        return certificate == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(certificate.getNotAfter());
    }
}
