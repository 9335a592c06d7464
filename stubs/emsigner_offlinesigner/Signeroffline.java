/*
 * Stand-in for the maker's PDF signing library: visible PDF signatures with PDFBox, CMS from
 * SignPKCS7 with the token of EnrollCertificate, signed PDFs mailed through an SMTP server.
 * tsaurl, watermark, flag, allowedvalue, multiplesigning, certtype, vertical, horizontal and
 * pagelevelselection are not used by the stand-in (no time-stamp server here).
 */
package emsigner_offlinesigner;

import emsigner_enrollment.EnrollCertificate;
import emsigner_pkcs7.SignPKCS7;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;

public class Signeroffline {

    String input = "";
    String output = "";
    String password = "";
    String imagepath = "";
    String isfolder = "";
    String csvpath = "";
    String reason = "";
    String location = "";
    float left = 50;
    float bottom = 50;
    float width = 200;
    float height = 60;

    boolean sendmail;
    boolean isnativeMail;
    String host;
    String user;
    String mailPassword;
    String from;
    String subject;
    String content;
    int port;
    Map<String, String> recipients;

    int totalCount;
    int documentCount;
    int pageCount;
    String f16Status = "";

    public void setSMTPRequest(boolean sendmail, boolean isnativeMail, String host, String user, String password,
            String from, String subject, String content, int port) {
        this.sendmail = sendmail;
        this.isnativeMail = isnativeMail;
        this.host = host;
        this.user = user;
        this.mailPassword = password;
        this.from = from;
        this.subject = subject;
        this.content = content;
        this.port = port;
    }

    public void setPDFProperties(String input, String output, String password, String imagepath, String isfolder,
            String multiplesigning, String csvpath, String tsaurl, String watermark, boolean flag) {
        this.input = input;
        this.output = output;
        this.password = password;
        this.imagepath = imagepath;
        this.isfolder = isfolder;
        this.csvpath = csvpath;
    }

    public void setSignatureProperties(String reason, String location, String pagelevelselection, String vertical,
            String horizontal, String left, String bottom, String width, String height) {
        this.reason = reason;
        this.location = location;
        this.left = Float.parseFloat(left);
        this.bottom = Float.parseFloat(bottom);
        this.width = Float.parseFloat(width);
        this.height = Float.parseFloat(height);
    }

    /**
     * Signs the PDF, or each PDF of the folder, into the output folder.
     * @param certdetails serial number of the certificate, or empty for the first
     * @param certtype
     * @param allowedvalue
     * @param selectpage "all", "first", "last", or else the pages of pagenumber
     * @param pagenumber pages such as "1,3"
     */
    public void open(String certdetails, String certtype, String allowedvalue, String selectpage, String pagenumber) {
        EnrollCertificate enroll = EnrollCertificate.pick(certdetails);
        File[] pdfs = isfolder.equalsIgnoreCase("true") ? pdfsIn(input) : new File[] {new File(input)};
        new File(output).mkdirs();
        for (File pdf : pdfs) {
            totalCount++;
            try {
                File signed = new File(output, pdf.getName());
                pageCount += sign(enroll, pdf, signed, selectpage, pagenumber);
                documentCount++;
                mail(signed);
            } catch (Exception ex) {
                Logger.getLogger(Signeroffline.class.getName()).log(Level.SEVERE, "not signed: " + pdf, ex);
            }
        }
    }

    /**
     * Joins each PDF of source1 with the one of the same name in source2, then signs and mails it.
     */
    public void setF16Request(String certdetails, String source1, String source2, String mergepath, String signpath,
            String imagepath, String csvpath, String reason, String location, String pagelevel) {
        this.imagepath = imagepath;
        this.csvpath = csvpath;
        this.reason = reason;
        this.location = location;
        EnrollCertificate enroll = EnrollCertificate.pick(certdetails);
        int found = 0;
        int merged = 0;
        int signed = 0;
        new File(mergepath).mkdirs();
        new File(signpath).mkdirs();
        for (File first : pdfsIn(source1)) {
            File second = new File(source2, first.getName());
            if (!second.isFile()) {
                continue;
            }
            found++;
            try {
                File mergedFile = new File(mergepath, first.getName());
                PDFMergerUtility merger = new PDFMergerUtility();
                merger.addSource(first);
                merger.addSource(second);
                merger.setDestinationFileName(mergedFile.getPath());
                merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
                merged++;
                File signedFile = new File(signpath, first.getName());
                sign(enroll, mergedFile, signedFile, pagelevel, pagelevel);
                signed++;
                mail(signedFile);
            } catch (Exception ex) {
                Logger.getLogger(Signeroffline.class.getName()).log(Level.SEVERE, "not signed: " + first, ex);
            }
        }
        f16Status = "total.documentcount=" + found + "\nmerged.documentcount=" + merged
                + "\nsigned.documentcount=" + signed;
    }

    static File[] pdfsIn(String folder) {
        File[] pdfs = new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
        return pdfs == null ? new File[0] : pdfs;
    }

    static List<Integer> pages(int count, String selectpage, String pagenumber) {
        List<Integer> pages = new ArrayList<>();
        if (selectpage.equalsIgnoreCase("all")) {
            for (int i = 0; i < count; i++) {
                pages.add(i);
            }
        } else if (selectpage.equalsIgnoreCase("first")) {
            pages.add(0);
        } else if (selectpage.equalsIgnoreCase("last")) {
            pages.add(count - 1);
        } else {
            for (String page : pagenumber.split(",")) {
                pages.add(Integer.parseInt(page.trim()) - 1);
            }
        }
        return pages;
    }

    /**
     * Signs the chosen pages of a PDF, one visible signature a page, each saved incrementally.
     * @return the number of pages signed
     */
    int sign(EnrollCertificate enroll, File source, File target, String selectpage, String pagenumber)
            throws Exception {
        if (enroll.getCertificate() == null) {
            throw new IOException("no certificate found");
        }
        byte[] pdf = Files.readAllBytes(source.toPath());
        List<Integer> pages;
        try (PDDocument doc = Loader.loadPDF(pdf, password)) {
            pages = pages(doc.getNumberOfPages(), selectpage, pagenumber);
        }
        BufferedImage image = imagepath.isEmpty() ? stamp(enroll) : ImageIO.read(new File(imagepath));
        for (int page : pages) {
            try (PDDocument doc = Loader.loadPDF(pdf, password); SignatureOptions options = new SignatureOptions()) {
                PDSignature signature = new PDSignature();
                signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                signature.setName(enroll.getCommonNameOfSigner());
                signature.setReason(reason);
                signature.setLocation(location);
                signature.setSignDate(Calendar.getInstance());

                float pageHeight = doc.getPage(page).getMediaBox().getHeight();
                PDVisibleSignDesigner designer = new PDVisibleSignDesigner(doc, image, page + 1)
                        .xAxis(left).yAxis(pageHeight - bottom - height).width(width).height(height);
                PDVisibleSigProperties visible = new PDVisibleSigProperties().signerName(enroll.getCommonNameOfSigner())
                        .signerLocation(location).signatureReason(reason).page(page + 1).visualSignEnabled(true)
                        .setPdVisibleSignature(designer);
                visible.buildSignature();
                options.setVisualSignature(visible.getVisibleSignature());
                options.setPage(page);

                doc.addSignature(signature, content -> {
                    try {
                        return SignPKCS7.sign(enroll, MessageDigest.getInstance("SHA-256").digest(content.readAllBytes()));
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }, options);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                doc.saveIncremental(out);
                pdf = out.toByteArray();
            }
        }
        Files.write(target.toPath(), pdf);
        System.out.println("Signed " + target + " on " + pages.size() + " page(s)");
        return pages.size();
    }

    /**
     * The signature box's picture when no image is given: the signer's name.
     */
    static BufferedImage stamp(EnrollCertificate enroll) {
        BufferedImage image = new BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        g.setFont(g.getFont().deriveFont(24f));
        g.drawString("Digitally signed by", 10, 45);
        g.drawString(enroll.getCommonNameOfSigner(), 10, 90);
        g.dispose();
        return image;
    }

    /**
     * Mails a signed PDF to the address the CSV gives for its name, when mailing is on.
     */
    void mail(File signed) {
        if (!sendmail || !isnativeMail) {
            return;
        }
        try {
            if (recipients == null) {
                recipients = readRecipients();
            }
            String to = recipients.get(signed.getName());
            if (to == null) {
                System.out.println("No recipient for " + signed.getName());
                return;
            }
            Properties properties = new Properties();
            properties.put("mail.smtp.host", host);
            properties.put("mail.smtp.port", String.valueOf(port));
            properties.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            MimeBodyPart text = new MimeBodyPart();
            text.setText(content);
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(signed);
            message.setContent(new MimeMultipart(text, attachment));
            if (user.isEmpty()) {
                Transport.send(message);
            } else {
                Transport.send(message, user, mailPassword);
            }
            System.out.println("Mailed " + signed.getName() + " to " + to);
        } catch (Exception ex) {
            Logger.getLogger(Signeroffline.class.getName()).log(Level.SEVERE, "not mailed: " + signed, ex);
        }
    }

    Map<String, String> readRecipients() throws IOException {
        Map<String, String> recipients = new HashMap<>();
        if (new File(csvpath).isFile()) {
            for (String line : Files.readAllLines(new File(csvpath).toPath())) {
                String[] fields = line.split(",", 2);
                if (fields.length == 2) {
                    recipients.put(fields[0].trim(), fields[1].trim());
                }
            }
        }
        return recipients;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getDocumentcount() {
        return documentCount;
    }

    public int getPagecount() {
        return pageCount;
    }

    public String getF16Status() {
        return f16Status;
    }
}
