/*
 * Checks the evault request: a folder encrypted with a certificate file decrypts back to the
 * original bytes, and decrypting a file that was never encrypted gives a failure answer.
 * Encryption names the certificate by cer.path; decryption names none and relies on the token that
 * Requests.token set.
 */
package org.dalvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EVaultTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void folderEncryptedForTheTokenDecryptsBack() throws Exception {
        File cert = folder.newFile("signer.cer");
        // The token's certificate is written in DER form to the file that cer.path points to.
        Files.write(cert.toPath(), Requests.token(folder.getRoot(), "Test Signer", -1, 365).getEncoded());
        File plain = folder.newFolder("plain");
        byte[] first = "first file".getBytes();
        Files.write(new File(plain, "a.txt").toPath(), first);
        Files.write(new File(plain, "b.txt").toPath(), "second file".getBytes());
        String root = folder.getRoot() + "/";

        // Both a.txt and b.txt are counted, giving 2 file(s).
        assertEquals("success - 2 file(s) encrypted", Requests.call("emsigneraction=evault\ncertdetails=\naction=encrypt\n"
                + "input=" + plain + "\noutput=" + root + "enc\nisfolder=true\ncer.path=" + cert + "\ncer.type=\n"));
        // The encrypted copy must differ from the plain bytes, or the round trip below would prove
        // nothing.
        assertFalse(Arrays.equals(first, Files.readAllBytes(new File(root + "enc/a.txt").toPath())));
        assertEquals("success - 2 file(s) decrypted", Requests.call("emsigneraction=evault\ncertdetails=\naction=decrypt\n"
                + "input=" + root + "enc\noutput=" + root + "dec\nisfolder=true\ncer.type=\n"));
        assertArrayEquals(first, Files.readAllBytes(new File(root + "dec/a.txt").toPath()));
    }

    @Test
    public void decryptingAFileThatIsNotEncryptedFails() throws Exception {
        // A valid token is set up so that the failure comes from the input not being encrypted,
        // not from a missing token.
        Requests.token(folder.getRoot(), "Test Signer", -1, 365);
        File plain = folder.newFile("plain.txt");
        Files.write(plain.toPath(), "not encrypted".getBytes());
        String answer = Requests.call("emsigneraction=evault\ncertdetails=\naction=decrypt\ninput=" + plain
                + "\noutput=" + folder.getRoot() + "/dec\nisfolder=false\ncer.type=\n");
        assertTrue(answer, answer.startsWith("failure - "));
    }
}
