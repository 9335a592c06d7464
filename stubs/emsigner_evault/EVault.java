/*
 * Stand-in for the maker's file encryption library: files become CMS EnvelopedData (AES, RSA key
 * transport) for a certificate, and are opened with the token's key (see EnrollCertificate).
 * certtype is not used by the stand-in.
 */
package emsigner_evault;

import emsigner_enrollment.EnrollCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class EVault {

    String status = "";

    public void performCipher(String certdetails, String action, String input, String output, String dscpath,
            String isfolder, String certtype) {
        try {
            File[] files = isfolder.equalsIgnoreCase("true") ? new File(input).listFiles(File::isFile)
                    : new File[] {new File(input)};
            if (files == null || files.length == 0 || !files[0].isFile()) {
                status = "failure - no input";
                return;
            }
            boolean encrypt = action.equalsIgnoreCase("encrypt");
            X509Certificate cert;
            EnrollCertificate enroll = encrypt ? null : EnrollCertificate.pick(certdetails);
            if (encrypt) {
                if (!new File(dscpath).isFile()) {
                    status = "failure - no certificate at " + dscpath;
                    return;
                }
                try (FileInputStream in = new FileInputStream(dscpath)) {
                    cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                }
            } else {
                if (enroll.getCertificate() == null) {
                    status = "failure - no certificate in the token";
                    return;
                }
                cert = enroll.getCertificate();
            }
            new File(output).mkdirs();
            for (File file : files) {
                byte[] data = Files.readAllBytes(file.toPath());
                if (encrypt) {
                    CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
                    data = generator.generate(new CMSProcessableByteArray(data),
                            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
                } else {
                    RecipientInformation recipient;
                    try {
                        recipient = new CMSEnvelopedData(data).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
                    } catch (CMSException ex) {
                        recipient = null;
                    }
                    if (recipient == null) {
                        status = "failure - " + file.getName() + " is not encrypted for the token's key";
                        return;
                    }
                    data = recipient.getContent(new JceKeyTransEnvelopedRecipient(enroll.getPrivateKey()));
                }
                Files.write(new File(output, file.getName()).toPath(), data);
                System.out.println(action + "ed " + file.getName());
            }
            status = "success - " + files.length + " file(s) " + action.toLowerCase() + "ed";
        } catch (Exception ex) {
            Logger.getLogger(EVault.class.getName()).log(Level.SEVERE, null, ex);
            status = "failure - " + ex.getMessage();
        }
    }

    public String getStatus() {
        return status;
    }
}
