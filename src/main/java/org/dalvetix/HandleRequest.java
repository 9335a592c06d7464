/*
 * Turns parsed request properties into calls on the signing, enrollment, browsing, encryption,
 * signature-device and smart-card components, and returns each result as text, mostly
 * newline-separated key=value lines. Most methods read their keys from a Properties object, build
 * a new component, configure it, run it, then format the component's getters into the shared
 * response field and return it. That field is reused across calls on the same instance. So a call
 * that catches an exception, or takes no branch that assigns it, returns the text left by the
 * previous call. The device handler is static, so every instance uses one GetDevice object.
 */
package org.dalvetix;

import devices.GetDevice;

import emsigner_browse.Browse;

import emsigner_enrollment.EnrollCertificate;

import emsigner_evault.EVault;

import emsigner_offlinesigner.Signeroffline;

import emsigner_pkcs7.SignPKCS7;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

public class HandleRequest {
    
    /**
     * Holds the latest result text, overwritten by each method; a new instance starts with an
     * empty value.
     */
    String response = "";
    
    /**
     * Created once when the class loads and shared by every instance, so a start action and any
     * later device action reach the same object.
     */
    static GetDevice getdevice = new GetDevice();
    
    /**
     * Method to get certificate details by passing action & tbs as arguments
     * @param expirycheck
     * @param issuername
     * @param certclass
     * @param certtype
     * @param tbs
     * @param action
     * @return 
     */
    public String getCertificateDetails(boolean expirycheck,String issuername,String certclass,String certtype, 
            String tbs,String action) {
        
        // A new enrollment object per call; the getters used below are read only after open has
        // run.
        EnrollCertificate enroll = new EnrollCertificate();
        
        // Filters for expiry, issuer, class and type are set before open, which receives the data
        // to sign and the action.
        enroll.initialize(expirycheck,issuername,certclass,certtype);
        
        enroll.open(tbs, action);
        
        // The result has five lines, keyed commonname, serailnumber, Issuercommonname, Issueddate
        // and expirydate; renaming a key changes the text every caller receives.
        response = "commonname="+enroll.getCommonNameOfSigner()+"\nserailnumber="+enroll.getSerialNumber()+
                "\nIssuercommonname="+enroll.getIssuerCommonName()+"\nIssueddate="+enroll.getIssuedDate()+
                "\nexpirydate="+enroll.getExpiryDate();
        
        System.out.println("---- > "+enroll.getCommonNameOfSigner());
        
        return response;
    }
    
    /**
     * Method to sign pdf in offline method
     * @param details
     * @param request
     * @return 
     */
    public String signOffline(Properties details,String request) {
        
        // Every key read with trim is required: getProperty returns null for an absent key, and
        // trim then throws a NullPointerException that nothing here catches, because these reads
        // sit outside the try blocks.
        String certdetails = details.getProperty("certdetails").trim();
        String certtype = details.getProperty("certtype").trim();
        String allowedvalue = details.getProperty("allowedvalue").trim();
        String selectpage = details.getProperty("selectpage").trim();
        String pagenumber = details.getProperty("pagenumber").trim();
        String InputDirectory = details.getProperty("input").trim();
        String OutputDirectory = details.getProperty("output").trim();
        String Password = details.getProperty("password").trim();
        String Imagepath = details.getProperty("imagepath").trim();
        String isfolder = details.getProperty("isfolder").trim();
        String Multiplesigning = details.getProperty("multiplesigning").trim();
        String csvpath = details.getProperty("csvpath").trim();
        String tsaurl = details.getProperty("tsaurl").trim();
        String Reason = details.getProperty("reason").trim();
        // Location alone is read without trim, so it may be null or keep surrounding spaces when
        // passed to setSignatureProperties.
        String Location = details.getProperty("location");
        
        String Pagelevelselection = details.getProperty("pagelevelselection").trim();
        String Verticallocation = details.getProperty("verticallocation").trim();
        String Horizontallocation = details.getProperty("horizontallocation").trim();
        String Leftlocation = details.getProperty("leftlocation").trim();
        String Bottomlocation = details.getProperty("bottomlocation").trim();
        String Signaturewidth = details.getProperty("signaturewidth").trim();
        String Signatureheight = details.getProperty("signatureheight").trim();
        String watermark = details.getProperty("watermark").trim();
      
        System.out.println("Checking for mailing option");
        
        // Mail settings apply whenever the enable.mail key exists at all. Its value is then
        // parsed, so enable.mail=false still takes this branch and passes false as sendmail.
        if(details.containsKey("enable.mail")) {
            
            System.out.println("Mailing details included");
            
            // Boolean.parseBoolean gives true only for the text true in any letter case; any other
            // value, or null, gives false.
            boolean sendmail = Boolean.parseBoolean(details.getProperty("enable.mail"));
          
            String smtp = details.getProperty("smtp.settings", "");
            String mailsubject = details.getProperty("mail.subject");
            
            // The mail body is everything in the raw request text after the marker "mail.content
            // =", which is 14 characters long. If the marker is absent, indexOf returns -1 and the
            // substring starts at index 13.
            int startindex = request.indexOf("mail.content =") + "mail.content =".length();
            int lastindex = request.length();
            String mailcontent = request.substring(startindex, lastindex);
            
            System.out.println("Mail content : \n "+mailcontent);
            String smtp_hostname="", smtp_username="", smtp_password="", smtp_from_id="";
            int smtp_port = 0;
            boolean isnativeMail = false;
            
            // The smtp.settings value is decrypted with the same AES routine used for whole
            // requests. The result replaces the request parameter, which is safe only because the
            // mail body was already taken from the raw text above.
            emsignerParser emsignerParseReq =new emsignerParser(); 
            byte[] decryptedRequest = emsignerParseReq.decryptData(smtp);
            request = new String(decryptedRequest);
            
            // Native SMTP is chosen only when smtp.settings is non-empty and its decrypted text
            // contains a tilde. Otherwise host, user, password and sender stay empty and the port
            // stays 0.
            if(smtp.length()>0) {
                if(request.contains("~")) {
                
                    isnativeMail = true;
                    // Fields are positional: host, user name, password, sender id, port. For
                    // example, host~user~pw~from~587 yields port 587. Fewer than five fields, or a
                    // non-numeric fifth, throws outside the try.
                    String[] smtp_details = request.split("~");
                    smtp_hostname =smtp_details[0];
                    smtp_username = smtp_details[1];
                    smtp_password = smtp_details[2];
                    smtp_from_id = smtp_details[3];
                    smtp_port = Integer.parseInt(smtp_details[4]);
                }
            }
            
            try {
                
                // The signer takes its SMTP, PDF and signature settings before open runs, and the
                // counts are read only after open returns.
                Signeroffline offline = new Signeroffline();
                offline.setSMTPRequest(sendmail, isnativeMail, smtp_hostname, smtp_username, smtp_password, smtp_from_id,
                        mailsubject, mailcontent, smtp_port);
                offline.setPDFProperties(InputDirectory.trim(), OutputDirectory.trim(), Password, Imagepath.trim(),
                        isfolder, Multiplesigning, csvpath, tsaurl, watermark,true);
                offline.setSignatureProperties(Reason, Location, Pagelevelselection, Verticallocation, Horizontallocation,
                        Leftlocation, Bottomlocation, Signaturewidth, Signatureheight);
                
                offline.open(certdetails,certtype,allowedvalue,selectpage,pagenumber);
                
                // The result has three lines: total.documentcount, signed.documentcount and
                // signed.pagecount.
                response = "total.documentcount="+offline.getTotalCount()+"\nsigned.documentcount="+offline.getDocumentcount()+
                    "\nsigned.pagecount="+offline.getPagecount();
                
                System.out.println(response);
                
            } 
            catch (Exception ex) {
            
                // A failure is only printed, and the method returns whatever response already
                // held.
                ex.printStackTrace();
            }
            
        }
        else {
            
            System.out.println("Mailing details not included");
            
            // Same sequence as the mail branch but without setSMTPRequest, so the signer gets no
            // mail settings.
            try {
                
                Signeroffline offline = new Signeroffline(); 
                offline.setPDFProperties(InputDirectory.trim(), OutputDirectory.trim(), Password, Imagepath.trim(),
                        isfolder, Multiplesigning, csvpath, tsaurl, watermark,true);
                offline.setSignatureProperties(Reason, Location, Pagelevelselection, Verticallocation, Horizontallocation,
                        Leftlocation, Bottomlocation, Signaturewidth, Signatureheight);
                
                offline.open(certdetails,certtype,allowedvalue,selectpage,pagenumber);
                
                response = "total.documentcount="+offline.getTotalCount()+"\nsigned.documentcount="+offline.getDocumentcount()+
                    "\nsigned.pagecount="+offline.getPagecount();
                
                System.out.println(response);
                
            } 
            catch (Exception ex) {
            
                ex.printStackTrace();
            }
            
        }
            
        return response;
    }
    
    /**
     * Method to sign PDF for F16 files
     * @param details
     * @param request
     * @return 
     */
    public String signF16(Properties details, String request) {
        
        // Every key read with trim is required, as in signOffline. The keys here are source1,
        // source2, mergepath, signpath and pagelevel.
        String certdetails = details.getProperty("certdetails").trim();
        String source1 = details.getProperty("source1").trim();
        String source2 = details.getProperty("source2").trim();
        String mergeDestination = details.getProperty("mergepath").trim();
        String signDestination = details.getProperty("signpath").trim();
        String imagePath = details.getProperty("imagepath").trim();
        String csvPath = details.getProperty("csvpath").trim();
        String reason = details.getProperty("reason").trim();
        String location = details.getProperty("location").trim();
        String pagelevelSelection = details.getProperty("pagelevel").trim();
        
        // Unlike signOffline, mail settings are always read here. An absent enable.mail parses to
        // false, but the mail body is still cut from the raw request and smtp.settings is still
        // decrypted.
        boolean sendmail = Boolean.parseBoolean(details.getProperty("enable.mail"));
          
        String smtp = details.getProperty("smtp.settings", "");
        String mailsubject = details.getProperty("mail.subject");

        int startindex = request.indexOf("mail.content =") + "mail.content =".length();
        int lastindex = request.length();
        String mailcontent = request.substring(startindex, lastindex);

        System.out.println("Mail content : \n "+mailcontent);
        String smtp_hostname="", smtp_username="", smtp_password="", smtp_from_id="";
        int smtp_port = 0;
        boolean isnativeMail = false;

        emsignerParser emsignerParseReq =new emsignerParser(); 
        byte[] decryptedRequest = emsignerParseReq.decryptData(smtp);
        request = new String(decryptedRequest);

        // The same tilde-separated, five-field SMTP layout as in signOffline, with the same
        // fallback to empty fields and port 0.
        if(smtp.length()>0) {
            if(request.contains("~")) {

                isnativeMail = true;
                String[] smtp_details = request.split("~");
                smtp_hostname =smtp_details[0];
                smtp_username = smtp_details[1];
                smtp_password = smtp_details[2];
                smtp_from_id = smtp_details[3];
                smtp_port = Integer.parseInt(smtp_details[4]);
            }
        }
        
        try {
        
            Signeroffline offline = new Signeroffline();
            offline.setSMTPRequest(sendmail, isnativeMail, smtp_hostname, smtp_username, smtp_password, smtp_from_id,
                        mailsubject, mailcontent, smtp_port);
            // Merging and signing settings go in one call after the SMTP settings. The status read
            // afterwards becomes the whole response, with no key=value wrapping.
            offline.setF16Request(certdetails,source1.trim(),source2.trim(),mergeDestination.trim(),
                        signDestination.trim(),imagePath.trim(),csvPath.trim(),reason,location,pagelevelSelection);
            
            response = offline.getF16Status();
            System.out.println(response);
        } 
        catch (Exception ex) {
            
            // On failure the previous response text is returned.
            ex.printStackTrace();
        }
           
        return response;
    }
    
    /**
     * Method to browse file and read content from it
     * @param browseOption
     * @param filetype
     * @param isContent
     * @param fileSize
     * @return filepath
     */
    public String browse(String browseOption,String filetype,boolean isContent,int fileSize) {
        
        Browse browse = new Browse();
        
        // The option, file type, content flag and size limit go straight to Browse.open; path and
        // content are read only after it returns.
        browse.open(browseOption, filetype, isContent, fileSize);
        
        System.out.println("Filepath --> "+browse.getPath());
        
        // Content follows the second key, so content containing newlines runs on over further
        // lines of the response.
        response = "filepath="+browse.getPath()+"\nfilecontent="+browse.getContent();
        
        return response;
    }
    
    /**
     * Method to sign PKCS7
     * @param details contains files & option to sign
     * @return 
     */
    public String signPKCS7(Properties details) {
        
        SignPKCS7 signonline = new SignPKCS7();
        
        // Request keys differ from the parameter names: hash supplies tbs, filename supplies tbd,
        // and isFolder is camel case. All nine keys are required, since each is trimmed outside
        // any try.
        String certdetails = details.getProperty("certdetails").trim();
        String tbs = details.getProperty("hash").trim();
        // Each of the three flags is true only for the text true in any letter case.
        boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim());
        String issuername = details.getProperty("issuername").trim();
        String certclass = details.getProperty("certclass").trim();
        String certtype = details.getProperty("certtype").trim();
        String tbd = details.getProperty("filename").trim();
        boolean isfolder = Boolean.parseBoolean(details.getProperty("isFolder").trim());
        boolean crlCheck = Boolean.parseBoolean(details.getProperty("crlcheck").trim());
        
        signonline.open(certdetails, tbs, tbd, isfolder, expirycheck, issuername, certclass, certtype, crlCheck);
        
        // The result has three lines, keyed signature, serial and commonname.
        response = "signature="+signonline.getGeneratedSignature()+"\nserial="+signonline.getSerialNumber()+
                   "\ncommonname="+signonline.getCommonNameOfSigner();
        
        System.out.println("---- > "+signonline.getCommonNameOfSigner());
        
        return response;
    }
    
    /**
     * Method to encrypt or decrypt data
     * @param details
     * @return 
     */
    public String performCipher(Properties details) {
        
        // All reads sit inside the try, so a missing key here is printed and the earlier response
        // is returned instead of an exception.
        try {
            
            EVault evault = new EVault();
            
            String certdetails = details.getProperty("certdetails").trim();
            
            String action = details.getProperty("action").trim();
            String input = details.getProperty("input").trim();
            String output = details.getProperty("output").trim();
            String isfolder = details.getProperty("isfolder").trim();
            String dscpath = "";
            // cer.path is read only for encrypt. For any other action, dscpath stays empty and is
            // still passed to performCipher.
            if(action.equalsIgnoreCase("encrypt")) {
                dscpath = details.getProperty("cer.path").trim(); 
            }
            
            // cer.type is required for every action.
            String certtype = details.getProperty("cer.type").trim();
            
            System.out.println("decoded in "+ input);
            System.out.println("decoded out "+ output);
            System.out.println("decoded dscpath "+ dscpath);
            
            evault.performCipher(certdetails,action,input.trim(), output.trim(), dscpath.trim(), isfolder, certtype);
            
            // The vault's status text is the whole response.
            response = evault.getStatus();
            System.out.println("---> "+evault.getStatus());
        } 
        catch (Exception e) {
        
            e.printStackTrace();
        }
	   
        return response;
    }
    
    /**
     * Method to get data from the device
     * @param details
     * @return 
     */
    public String GetDevice(Properties details) {
        
        // Both device and action are required keys.
        String device = details.getProperty("device").trim();
        String action = details.getProperty("action").trim();
        
        // The device library is looked for under dll in the working directory.
        String dllFile = System.getProperty("user.dir")+"/dll/SigUsb.dll";
        
        getdevice.initiateAction(device,action,dllFile);
        
        // A start action, matched ignoring case, returns the device status. Every other action
        // returns the response the device produced.
        if(action.equalsIgnoreCase("start")) {
            response = getdevice.getStatus();
        }
        else {
            response = getdevice.getResponse();
        }
        
        return response;
    }
    
    public String importImage(Properties details) {
        
        SignPKCS7 signonline = new SignPKCS7();
        System.out.println("handle request importImage");
        String imageData = details.getProperty("imageData").trim();
        // The card library path is built from the working directory, and the call's result is
        // returned unchanged as the response.
        String dllFile = System.getProperty("user.dir")+"/dll/gclib.dll";
        System.out.println("calling signonline.importImage "+dllFile);
        response = signonline.importImage(imageData,dllFile);
        System.out.println("return response handle request importImage");
        
        return response;
    }
    
    
    public String getImage(Properties details) {
        
        String osName = System.getProperty("os.name");
        
        // The card is queried only when os.name starts with Windows. Elsewhere the result is
        // failure - driver error.
        if(osName.startsWith("Windows"))
        {
            SignPKCS7 signonline = new SignPKCS7();
            System.out.println("handle request getImage");
            
            String dllFile = System.getProperty("user.dir")+"/dll/gclib.dll";
        
            String cardStatus = signonline.cardStatus(dllFile);
        
            // Only these two status texts are handled, compared ignoring case. Any other status
            // leaves response as it was before the call.
            if(cardStatus.equalsIgnoreCase("failure - card not connected"))
            {
                response = "failure - card not connected";
            }
            else if(cardStatus.equalsIgnoreCase("card connected"))
            {
                // Fixed default driver location, checked only while the config file records no
                // installation.
                String dllPath = "C:/Program Files (x86)/Gemalto/Classic Client/BIN/gclib.dll";
            
                try
                {
                    Properties prop = new Properties();
                    // cardconfig.prop under lib in the working directory records whether the
                    // driver was confirmed. Its cardstatus key must exist, because trim on a
                    // missing key throws and the catch turns that into failure - driver error.
                    String cardConfigPath = System.getProperty("user.dir")+"/lib/cardconfig.prop";
                    System.out.println("cardConfigPath "+cardConfigPath);
                    FileInputStream propStream = new FileInputStream(cardConfigPath);
                
                    prop.load(propStream);
                    propStream.close();
                
                    String cardPropStatus = prop.getProperty("cardstatus").trim();
                
                    // An empty cardstatus means not yet confirmed. The driver is looked for at the
                    // default path, and if it is absent the user is prompted to browse for it.
                    if(cardPropStatus.isEmpty())
                    {
                        File theDir = new File(dllPath);
                        if(!theDir.exists())
                        {
                            System.out.println("dll not present in default path");
                            JOptionPane.showMessageDialog(null, "Driver not found, Please browse the installation path of smart card driver", "emSigner", JOptionPane.INFORMATION_MESSAGE);
                            Browse browse = new Browse();
                            // Asks for a file of type dll, without reading its content.
                            browse.open("file", "dll", false, 5);
                            String browsedPath = browse.getPath();
                            System.out.println("Filepath --> "+browsedPath);

                            // The browsed path is accepted only by its ending gclib.dll. Writing
                            // cardstatus = installed replaces the whole config file, so later
                            // calls take the installed branch directly.
                            if(browsedPath.endsWith("gclib.dll"))
                            {
                                System.out.println("installed in other location");
                                String finalResult = "cardstatus = installed";
                                FileOutputStream propOut = new FileOutputStream(cardConfigPath);
                                propOut.write(finalResult.getBytes());
                                propOut.close();
                                System.out.println("calling signonline.getImage");
                                // The image is read through the library in the working directory's
                                // dll folder, not the browsed path.
                                response = signonline.getImageData(dllFile);
                            }
                            else
                            {
                                System.out.println("not a valid dll file");
                                response = "failure - driver error";
                            }
                        }
                        else
                        {
                            System.out.println("calling signonline.getImage");
                            response = signonline.getImageData(dllFile);
                        }
                    }
                    else if(cardPropStatus.equalsIgnoreCase("installed"))
                    {
                        System.out.println("calling signonline.getImage");
                        // An installed status skips the driver check. A non-empty status other
                        // than installed assigns nothing.
                        response = signonline.getImageData(dllFile);
                    }
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                    // Any failure while reading the config, browsing, writing the config or
                    // reading the image becomes failure - driver error.
                    response = "failure - driver error";
                }
            }
            System.out.println("return response handle request getImage");
        }
        else 
        {
            response = "failure - driver error";
        }
        
        return response;
    }
    
    //Main method for test purpose only
    public static void main(String[] args) throws IOException {
       
        new HandleRequest();
        
        String request = "C:\\Users\\user01\\Desktop\\f16_prop.txt";
        
        Properties property = new Properties();
        
        // Properties.load parses these bytes as properties text, so the path string itself is the
        // input and no file is opened.
        InputStream is = new ByteArrayInputStream( request.getBytes() );
        
        property.load(is);
    }
}
