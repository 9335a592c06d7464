/*
 * Stand-in for the maker's file chooser: a Swing JFileChooser.
 */
package emsigner_browse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Browse {

    String path = "";
    String content = "";

    /**
     * Lets the user choose a file or a folder.
     * @param browseOption "folder" chooses folders, anything else files
     * @param filetype extension the list is limited to, or empty
     * @param isContent whether the file's content is read
     * @param fileSize largest content read, in megabytes
     */
    public void open(String browseOption, String filetype, boolean isContent, int fileSize) {
        JFileChooser chooser = new JFileChooser();
        if (browseOption.equalsIgnoreCase("folder")) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else if (!filetype.isEmpty()) {
            chooser.setFileFilter(new FileNameExtensionFilter(filetype + " files", filetype));
        }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        path = file.getAbsolutePath();
        if (isContent && file.isFile() && file.length() <= fileSize * 1024L * 1024L) {
            try {
                content = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
            } catch (IOException ex) {
                Logger.getLogger(Browse.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }
}
