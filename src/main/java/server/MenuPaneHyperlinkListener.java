/*
 * Opens a web page when a hyperlink in a Swing pane is clicked, choosing how by the operating
 * system name. On Windows the first space-separated token of the link description is browsed. On
 * Mac a fixed site is opened through Desktop, and on other systems the same site is opened with
 * xdg-open if that program exists. I/O and URI syntax errors are logged rather than thrown.
 */
package server;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class MenuPaneHyperlinkListener implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
                String osName = System.getProperty("os.name");
                StringTokenizer st;

                
                // Hover events (ENTERED, EXITED) are ignored; only an activated link leads to any
                // action.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        // Only the first token is used, so a description with extra words after
                        // the address yields just the address.
                        st = new StringTokenizer(e.getDescription(), " ");
                        if (st.hasMoreTokens()) {
                                try {
                                        String s = st.nextToken();
                                        System.err.println("token: " +s);
                                        // The token is parsed on every system, so a malformed
                                        // first token stops all branches, even those that never
                                        // use uri, with a logged URISyntaxException.
                                        URI uri = new URI(s);
                                        try {
                                                if (osName.startsWith("Windows")) {
                                                        Desktop.getDesktop().browse(uri);
                                                } else if (osName.startsWith("Mac")) {
                                                        System.out.println("calling emSigner from mac");
                                                        Desktop.getDesktop().browse(new URI("https://www.product-site.example"));
                                                } else {
                                                        System.out.println("calling emSigner from linux");
                                                        // first byte of the "which" output, -1 when xdg-open is not found
                                                        int firstByte = Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream().read();
                                                        if (firstByte != -1){
                                                            System.out.println("calling product-site.example");
                                                            // The xdg-open process is started without waiting
                                                            // for it or reading its output.
                                                            Runtime.getRuntime().exec(new String[]{"xdg-open", "https://www.product-site.example"});
                                                        }
                                                }
                                        } catch (IOException ex) {
                                                Logger.getLogger(MenuPaneHyperlinkListener.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                } catch (URISyntaxException ex) {
                                        Logger.getLogger(MenuPaneHyperlinkListener.class.getName()).log(Level.SEVERE, null, ex);
                                }
                        }

                }
        }
}
