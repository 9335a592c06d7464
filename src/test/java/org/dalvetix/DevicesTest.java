/*
 * Checks the browse, esignature and image requests, which open Swing windows or need a card, by
 * playing the user from the test. find walks a window's component tree. The browse test approves
 * the file chooser from a second thread while Requests.call waits, and the pad test draws by
 * dispatching mouse events before asking for the image. The image test changes system properties
 * and restores the ones other tests depend on.
 */
package org.dalvetix;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DevicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Depth-first: a child is tested before its own children, so the first match in component
     * order wins; gives null when the tree holds no component of that type.
     */
    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browseAnswersTheChosenFileAndItsContent() throws Exception {
        File file = folder.newFile("doc.txt");
        Files.writeString(file.toPath(), "content");
        // The answer must carry the chosen path, so Requests.call cannot return before a choice is
        // made; this thread plays the user, polling all windows until a showing one contains a
        // JFileChooser.
        Thread user = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class) : null;
                    if (chooser != null) {
                        // The chooser is changed on the event dispatch thread, as Swing requires,
                        // and the polling thread then ends.
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        });
                        return;
                    }
                }
                Thread.onSpinWait();
            }
        });
        user.start();
        // iscontent=true asks for the content, so the file's seven bytes come back Base64-encoded
        // after the path.
        assertEquals("filepath=" + file.getAbsolutePath() + "\nfilecontent=" + Base64.getEncoder().encodeToString("content".getBytes()),
                Requests.call("emsigneraction=browse\nbrowseoption=file\nfiletype=txt\niscontent=true\nfilesize=1\n"));
    }

    @Test
    public void signaturePadGivesWhatWasDrawn() throws Exception {
        assertEquals("success - device started", Requests.call("emsigneraction=esignature\ndevice=Pad\naction=start\n"));
        JFrame pad = null;
        // The pad window is titled with the device name; isShowing skips frames from earlier runs
        // that were disposed but may still be listed by getFrames.
        for (Frame frame : Frame.getFrames()) {
            if (frame.getTitle().equals("Pad") && frame.isShowing()) {
                pad = (JFrame) frame;
            }
        }
        JPanel canvas = find(pad.getContentPane(), JPanel.class);
        // invokeAndWait makes the stroke finish on the event thread before the stop request reads
        // the image.
        SwingUtilities.invokeAndWait(() -> {
            // Pressing at (20,100) and dragging to (200,100) draws a horizontal line along y=100,
            // so (100,100) is expected to be opaque black and (100,20), above the line, opaque
            // white.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 100, 1, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 200, 100, 1, false));
        });
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(
                Requests.call("emsigneraction=esignature\ndevice=Pad\naction=stop\n"))));
        assertEquals(0xff000000, png.getRGB(100, 100));
        assertEquals(0xffffffff, png.getRGB(100, 20));
    }

    @Test
    public void imageImportedToTheCardIsReadBack() throws Exception {
        // Without card.path the import is expected to report that no card is connected.
        System.clearProperty("card.path");
        assertEquals("failure - card not connected", Requests.call("emsigneraction=importimage\nimageData=aW1hZ2U=\n"));

        System.setProperty("card.path", folder.getRoot() + "/card.dat");
        assertEquals("success", Requests.call("emsigneraction=importimage\nimageData=aW1hZ2U=\n"));
        new File(folder.getRoot(), "lib").mkdir();
        // The getimage request is expected to find a lib/cardconfig.prop marking the card
        // installed under user.dir, and to work only on a system named Windows. Both properties
        // are faked here and restored in finally for later tests in the same JVM.
        Files.writeString(new File(folder.getRoot(), "lib/cardconfig.prop").toPath(), "cardstatus = installed\n");
        String osName = System.getProperty("os.name");
        String userDir = System.getProperty("user.dir");
        System.setProperty("os.name", "Windows 10");
        System.setProperty("user.dir", folder.getRoot().getPath());
        try {
            // The same Base64 image data that was imported comes back unchanged.
            assertEquals("aW1hZ2U=", Requests.call("emsigneraction=getimage\n"));
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("user.dir", userDir);
        }
    }
}
