/*
 * Timer task that asks an external updater whether updates exist and, if one reports them, has a
 * ServerUI show a notification. checkUpdate finds the install folder from the location of the
 * loaded ServerUI class, launches the updater with the argument checkUpdate, and scans its merged
 * output for a marker line. The OS name read at construction picks both the folder marker and the
 * launch command.
 */
package server;

import java.awt.AWTException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

class MyTimeTask extends TimerTask {
    /**
     * A new ServerUI is built with each task instance and used only to show the notification.
     */
    ServerUI serverUI = new ServerUI();
    String osName = System.getProperty("os.name");
    
    @Override
    public void run() {
       System.out.println("inside run method");
       boolean status = checkUpdate();
       if(status){
           System.out.println("----------updates found show notification------------");
             try {
                serverUI.addNotification();
            } catch (AWTException ex) {
                Logger.getLogger(MyTimeTask.class.getName()).log(Level.SEVERE, null, ex);
            }
       }
       else{
             System.out.println("----------updates not found------------");
       }
       
    }

    public boolean checkUpdate() {
         boolean checkStatus = false;
        System.out.println("Checking for Updates...");
        String version = "";

        // Resource URL of the class file, with %20 turned back into spaces so the path can go into
        // a command.
        String classURL = ServerUI.class.getResource("ServerUI.class").toString().replaceAll("%20", " ");
        System.out.println("classURL---------- " + classURL);

        int emSignerIndex = 0;
        // Windows uses the last occurrence of the executable name; other systems use the first
        // occurrence of the jar name.
        if (osName.startsWith("Windows")) {
            emSignerIndex = classURL.lastIndexOf("emSigner.exe");
        } else if (osName.startsWith("Mac")) {
            emSignerIndex = classURL.indexOf("emsigner_WS_OMM.jar");
        } else {
            emSignerIndex = classURL.indexOf("emsigner_WS_OMM.jar");
        }

        // If the marker is absent from the URL, for example when running from unpacked class
        // files, no updater is run and false is returned.
        if (emSignerIndex < 0) {
            return checkStatus;
        }
        // Text from index 10 up to the marker, so the path ends just before the file name and
        // "Update.jar" can be appended directly.
        String tempPath = classURL.substring(10, emSignerIndex);
        System.out.println("tempPath " + tempPath);

        try {
           
            ProcessBuilder builder = null;

            if (osName.startsWith("Windows")) {
                 // On Windows the command goes through cmd so it can change into the folder before
                 // launching; elsewhere the jar is given as an absolute path with a leading slash.
                 builder = new ProcessBuilder("cmd.exe", "/c", "cd \"" + tempPath + "\" && java -jar Update.exe checkUpdate");
            } else if (osName.startsWith("Mac")) {
                System.out.println("calling Mac command");
                 builder = new ProcessBuilder(
                    "java", "-jar", "/"+tempPath+"Update.jar", "checkUpdate");
            } else {
                System.out.println("calling linux command");
                 builder = new ProcessBuilder(
                    "java", "-jar", "/"+tempPath+"Update.jar", "checkUpdate");
            }
         
            // Merging stderr into stdout leaves one stream to read, so error text is scanned too
            // and a full error pipe cannot stall the updater.
            builder.redirectErrorStream(true);
            Process p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) {
                System.out.println(line);
                // The version is the rest of the line after the marker text; it is only printed.
                if (line.contains("updated-emSigner-version: ")) 
                    version = line.replace("updated-emSigner-version: ", "");
                if (line.contains("New updates found")) {

                    System.out.println("Updates Found Result: " + line);
                    System.out.println("version--------- " + version);
                    // Any line containing the found message makes the result true, and later lines
                    // cannot reset it.
                    checkStatus = true;
                }
            }
            r.close();
            p.destroy();

        } catch (IOException ex) {
            // If starting or reading the updater fails, the error is logged and the result stays
            // false unless a found line was already seen.
            Logger.getLogger(ServerUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Checking for Updates completed...");
        return checkStatus;
    }

}
