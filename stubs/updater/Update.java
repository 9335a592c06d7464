/*
 * Stand-in for the maker's updater, built as Update.jar beside the program jar. Its update server is
 * the file update.properties in the same folder: version= there is the newest version offered.
 */
package updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarFile;

public class Update {

    /**
     * checkUpdate: compares the program jar's Implementation-Version with the version offered.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !args[0].equals("checkUpdate")) {
            System.out.println("usage: java -jar Update.jar checkUpdate");
            return;
        }
        File folder = new File(Update.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        String installed;
        try (JarFile jar = new JarFile(new File(folder, "emsigner_WS_OMM.jar"))) {
            installed = jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        String newest = offered(new File(folder, "update.properties"));
        System.out.println("installed version: " + installed);
        if (newest != null && isNewer(newest, installed)) {
            System.out.println("updated-emSigner-version: " + newest);
            System.out.println("New updates found");
        } else {
            System.out.println("No updates found");
        }
    }

    static String offered(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties.getProperty("version");
    }

    /**
     * Compares two versions part by part ("1.10" is newer than "1.9").
     */
    static boolean isNewer(String newest, String installed) {
        String[] a = newest.trim().split("\\.");
        String[] b = installed.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
