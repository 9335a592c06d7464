package org.dalvetix;

import java.io.IOException;
import java.io.StringReader;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.util.Base64;

public class emsignerParser {
    
    HandleRequest handleRequest = new HandleRequest();
    
    /**
     * Method which will parse the encrypted request
     * @param encryptedRequest : AES Encrypted Request
     * @return Response
     */
    public String ParseRequest(String encryptedRequest) {
        
        String request = encryptedRequest;
        //decrypting request using AES CBC PKCS5Padding
        try {   
        
            System.out.println("encrypted Request Data : \n"+encryptedRequest);
            byte[] decryptedRequest = decryptData(encryptedRequest);
            request = new String(decryptedRequest);
            System.out.println("Request Data : \n"+request);
        }
        catch(Exception ex) {
            
            //Failed to decrypt data
            return "error - failed to decrypt request";
        }
        
        if(request == null || request.isEmpty()) {
            
            //If request is null
            return "error - request is null";
        }
        else {
            
            //Response string
            String response = "";

            try {
                
                //Converting string data to property type for parsing
                Properties property = new Properties();

                property.load(new StringReader(request));

                //Getting emSigner Action from the request
                String action = property.getProperty("emsigneraction", "");

                //Checking for different action in the request

                // EmSigner PKCS7 Signing
                if(action.equalsIgnoreCase("onlinesign"))
                {
                    //Performs PKCS7 Signing
                    response = performPKCS7(property);
                }

                //EmSigner Offline Signing
                else if(action.equalsIgnoreCase("offlinesign"))
                {
                    //Performs PDF signing for dirctories or files
                    response = performOfflineSign(property,request);
                }

                //EmSigner f16 files signing 
                else if(action.equalsIgnoreCase("f16sign"))
                {
                    //Performs signing for f16 files
                    response = performF16Sign(property,request);
                }

                //emSigner browse file to get filePath
                else if(action.equalsIgnoreCase("browse"))
                {
                    //Browse file and returns the filepath along with its content
                    response = performBrowse(property);
                }

                //emSigner get CertificateDetails
                else if(action.equalsIgnoreCase("enrollment"))
                {
                    //Gets the certificate details
                    response = performEnrollment(property);
                }

                //Encryption Server(emVault)
                else if(action.equalsIgnoreCase("evault"))
                {
                    //Performs encryption or decryption based on given argument
                    //Action - encrypt / decrypt
                    response = performCipher(property);
                }   

                //Electronic Signature device
                else if(action.equalsIgnoreCase("esignature"))
                {
                    //Tries communication with the signature device
                    response = getElectronicSignature(property);
                }

                //Import image into card
                else if(action.equalsIgnoreCase("importimage"))
                {
                    //Tries to import image into card
                    response = importImage(property);
                }

                //Tries to get image from card
                else if(action.equalsIgnoreCase("getimage"))
                {
                    //Tries to get image from card
                    response = getImage(property);
                }
            } 
            catch (IOException ex) {

                ex.printStackTrace();
            }

            return response;
        }
    }
    
    /**
     * Method used to decrypt the data using AES/CBC/PKCS5Padding
     * @param encryptedData
     * @return 
     */
    public byte[] decryptData(String encryptedData) {
        
        try { 
            
            byte[] encBytes = Base64.decode(encryptedData);
            byte[] key = Base64.decode("+jkIuBzeNhigGYHj1cq+fp7Goj8L1cCJxq20n5L3CRI=");
            byte[] iv = Base64.decode("lvfWIMr3Lc9gSMHcuMIuxw==");
            
            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
            return cipher.doFinal(encBytes);
        } 
        catch(Exception ex) {

            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Method used to encrypt the data using AES/CBC/PKCS5Padding
     * @param data
     * @return 
     */
    public byte[] encryptData(String data) {
        
        try { 
            
            byte[] encBytes = data.getBytes();
            byte[] key = Base64.decode("+jkIuBzeNhigGYHj1cq+fp7Goj8L1cCJxq20n5L3CRI=");
            byte[] iv = Base64.decode("lvfWIMr3Lc9gSMHcuMIuxw==");
            
            SecretKeySpec secret = new SecretKeySpec(key, "AES");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
            return cipher.doFinal(encBytes);
        } 
        catch(Exception ex) { 
            
            ex.printStackTrace();
            return null;
        } 
        
    }
    
    //Methods used for performing differnt action passed through request
    
    public String performEnrollment(Properties details) {
        
        boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim());
        String issuername = details.getProperty("issuername").trim();
        String certclass = details.getProperty("certclass").trim();
        String certtype = details.getProperty("certtype").trim();
        String tbs = details.getProperty("tbs").trim();
        String action = details.getProperty("action").trim();
        
        return handleRequest.getCertificateDetails(expirycheck,issuername,certclass, certtype, tbs, action);
    }
    
    public String performOfflineSign(Properties details,String request) {
        
        return handleRequest.signOffline(details,request);
    }
    
    public String performF16Sign(Properties details,String request) {
        
        return handleRequest.signF16(details,request);
    }
    
    public String performPKCS7(Properties details) {
        
        return handleRequest.signPKCS7(details);
    }
    
    public String performCipher(Properties details) {
        
        return handleRequest.performCipher(details);
    }
    
    public String getElectronicSignature(Properties details) {
        
        return handleRequest.GetDevice(details);
    }
    
    public String importImage(Properties details) {
        
        return handleRequest.importImage(details);
    }
    
    public String getImage(Properties details) {
        
        return handleRequest.getImage(details);
    }
    
    public String performBrowse(Properties details) {
        
        String browseoption = details.getProperty("browseoption").trim();
        String filetype = details.getProperty("filetype").trim();
        boolean iscontent = Boolean.parseBoolean(details.getProperty("iscontent").trim());
        int filesize = Integer.parseInt(details.getProperty("filesize").trim());
        
        return handleRequest.browse(browseoption, filetype, iscontent, filesize).trim();
    }
    
    public static void main(String args[]) {
      
        emsignerParser parser = new emsignerParser();
        parser.ParseRequest("CqFyxnL+cJYSeIS8VoRwbNgxhqgkX11DzHJfOWejYDHEvqwCnQZ542lk7T90c2SKLLx5NrQ715aBPD4NedVEYliiVuuR0OwbtL0l3yblzKsTJzEhsQNgFcEh5RjszZkT9O0NKueDna7nqe08Gm0biAFBrJDUlJ4fvIeYV+PV7yJ5RaNx/4E1X8+446+zpbnFrfAES0Ceij8L7Fg9DuNrj5cW39u8zBuDXFDxlyi3F6xazBXrLE0SqkBJFVGf2wET4qQQpzQcOiYd10ThuYG3qOP8aoOixw3JXhogjvhBWAFyidB1kkwSF+cK2lbS9qe5VAUETMiE3LiqVqsOyc0QhopTGDr7wkKbraj9/oiUQSs=");
    
    }
}
