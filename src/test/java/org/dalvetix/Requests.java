/*
 * Lets tests send requests in the form the web page uses and create signing tokens on disk. call
 * encrypts a property-style text with encrypt, hands it to a new emsignerParser's ParseRequest and
 * returns the answer text directly. token writes a PKCS#12 key store and points the JVM-wide
 * token.path and token.pin properties at it, so the latest call decides which token every later
 * request uses.
 */
package org.dalvetix;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Sends requests as the web page does, and makes signing tokens.
 */
public class Requests {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps day offsets in long arithmetic.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    public static String encrypt(String text) {
        // The text is encrypted by the parser's own encryptData, so tests and parser share one
        // scheme, and is then Base64-encoded.
        return Base64.getEncoder().encodeToString(new emsignerParser().encryptData(text));
    }

    static String call(String request) {
        // Each call gets a new parser, so no parser instance is shared between requests.
        return new emsignerParser().ParseRequest(encrypt(request));
    }

    /**
     * Makes the token: a PKCS#12 key store with one RSA key, issued by "Test CA" and valid between the two days
     * from now.
     */
    static X509Certificate token(File folder, String name, int fromDay, int toDay) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds; with fromDay -1 and toDay 365 the
        // certificate is valid from yesterday to a year ahead. The issuer Test CA differs from the
        // subject, but the certificate is signed with the subject's own key.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.valueOf(now), new Date(now + fromDay * DAY), new Date(now + toDay * DAY),
                subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which must happen before any entry is set.
        store.load(null, null);
        // The key password and the store password are both 1234, the value written to token.pin
        // below.
        store.setKeyEntry("signer", pair.getPrivate(), "1234".toCharArray(), new Certificate[] {cert});
        // The file is always token.p12, so a second token in the same folder replaces the first.
        File file = new File(folder, "token.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "1234".toCharArray());
        }
        System.setProperty("token.path", file.getPath());
        System.setProperty("token.pin", "1234");
        return cert;
    }
}
