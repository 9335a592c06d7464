/*
 * Checks offline PDF signing, password handling, mailing of signed files and the f16
 * merge-and-sign request. Each test gets a fresh token from makeToken and builds input PDFs with
 * pdf. It then sends a request built by offlinesign or written inline. Finally it checks the
 * answer's counts and verifies each signature in the output against the token's certificate with
 * verifiedSignatures.
 */
package org.dalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfSigningTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    X509Certificate cert;
    String root;

    @Before
    public void makeToken() throws Exception {
        // Runs before every test, so token.path always names this test's own temporary folder.
        cert = Requests.token(folder.getRoot(), "Test Signer", -1, 365);
        root = folder.getRoot() + "/";
    }

    static void pdf(String path, int pages, String password) throws Exception {
        // Creates missing parent folders, such as in under root, before saving.
        new File(path).getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            // An empty password leaves the PDF unprotected; otherwise the same password is used as
            // both owner and user password.
            if (!password.isEmpty()) {
                doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            }
            doc.save(path);
        }
    }

    /**
     * Verifies each signature of a PDF against the bytes it covers; returns how many there are.
     */
    int verifiedSignatures(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        int count = 0;
        // The bytes are read once and used both to load the document and to cut out, through each
        // signature's byte range, the exact content that signature covers.
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            for (PDSignature signature : doc.getSignatureDictionaries()) {
                CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
                        ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
                assertTrue(signed.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
                count++;
            }
        }
        return count;
    }

    static String offlinesign(String input, String output, String isfolder, String password, String selectpage,
            String pagenumber) {
        // Placement and size are fixed; csvpath is always the output path plus .csv, so output
        // root/out reads root/out.csv.
        return "emsigneraction=offlinesign\ncertdetails=\ncerttype=\nallowedvalue=\nselectpage=" + selectpage
                + "\npagenumber=" + pagenumber + "\ninput=" + input + "\noutput=" + output + "\npassword=" + password
                + "\nimagepath=\nisfolder=" + isfolder + "\nmultiplesigning=\ncsvpath=" + output + ".csv\ntsaurl=\n"
                + "reason=Approved\nlocation=Office\npagelevelselection=\nverticallocation=\nhorizontallocation=\n"
                + "leftlocation=50\nbottomlocation=50\nsignaturewidth=200\nsignatureheight=60\nwatermark=\n";
    }

    @Test
    public void folderIsSignedOnAllPages() throws Exception {
        pdf(root + "in/a.pdf", 2, "");
        pdf(root + "in/b.pdf", 3, "");
        // Two documents with 2 and 3 pages and selectpage=all give 2 signed documents and 2+3=5
        // signed pages, one signature per page, as the checks below show.
        assertEquals("total.documentcount=2\nsigned.documentcount=2\nsigned.pagecount=5",
                Requests.call(offlinesign(root + "in", root + "out", "true", "", "all", "")));
        assertEquals(2, verifiedSignatures(root + "out/a.pdf"));
        assertEquals(3, verifiedSignatures(root + "out/b.pdf"));
    }

    @Test
    public void protectedPdfIsSignedOnlyWithItsPassword() throws Exception {
        pdf(root + "p.pdf", 3, "secret");
        // With the wrong password the document is counted but nothing is signed.
        assertEquals("total.documentcount=1\nsigned.documentcount=0\nsigned.pagecount=0",
                Requests.call(offlinesign(root + "p.pdf", root + "out", "false", "wrong", "all", "")));
        // pagenumber 1,3 of a 3-page document signs 2 pages.
        assertEquals("total.documentcount=1\nsigned.documentcount=1\nsigned.pagecount=2",
                Requests.call(offlinesign(root + "p.pdf", root + "out", "false", "secret", "pages", "1,3")));
    }

    @Test
    public void signedPdfsAreMailedToTheirCsvAddress() throws Exception {
        // A dynamic port keeps the SMTP test server off fixed ports that may be in use elsewhere.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            pdf(root + "in/a.pdf", 1, "");
            pdf(root + "in/b.pdf", 1, "");
            // Only a.pdf has a line in the CSV, so only one of the two signed files is mailed.
            Files.writeString(new File(root + "out.csv").toPath(), "a.pdf,alice@example.com\n");
            // The SMTP settings are tilde-separated fields, with the local host first and the test
            // server's port last, encrypted and Base64-encoded the same way as a request.
            String settings = Requests.encrypt("127.0.0.1~~~signer@example.com~" + smtp.getSmtp().getPort());
            Requests.call(offlinesign(root + "in", root + "out", "true", "", "first", "") + "enable.mail=true\n"
                    + "smtp.settings=" + settings + "\nmail.subject=Signed\nmail.content = Your signed file.\n");
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("alice@example.com", received[0].getAllRecipients()[0].toString());
            // Body part 1, the second part, is expected to be the attachment named after the
            // signed file.
            assertEquals("a.pdf", ((MimeMultipart) received[0].getContent()).getBodyPart(1).getFileName());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void f16PairIsMergedAndSigned() throws Exception {
        // f.pdf exists in both sources, so it forms the one pair; alone.pdf has no partner in s2
        // and is not counted.
        pdf(root + "s1/f.pdf", 1, "");
        pdf(root + "s1/alone.pdf", 1, "");
        pdf(root + "s2/f.pdf", 2, "");
        assertEquals("total.documentcount=1\nmerged.documentcount=1\nsigned.documentcount=1", Requests.call(
                "emsigneraction=f16sign\ncertdetails=\nsource1=" + root + "s1\nsource2=" + root + "s2\nmergepath=" + root
                + "merged\nsignpath=" + root + "signed\nimagepath=\ncsvpath=\nreason=Form\nlocation=Office\n"
                + "pagelevel=last\nenable.mail=false\nmail.subject=\nmail.content =\n"));
        try (PDDocument merged = Loader.loadPDF(new File(root + "merged/f.pdf"))) {
            // The merged file holds the pages of both inputs, 1+2=3.
            assertEquals(3, merged.getNumberOfPages());
        }
        // pagelevel=last gives a single signature.
        assertEquals(1, verifiedSignatures(root + "signed/f.pdf"));
    }
}
