/*
 * Shows a Swing console window for a local WebSocket server and ties the server's life to that
 * window. main builds and shows the window first. It then creates a ChatServer on the chosen port
 * with the window as its second argument, starts it and stores it in the server field, so the
 * field is null for a short time after the window appears. A daemon timer runs MyTimeTask after 10
 * seconds and then every 24 hours. Closing the window always goes through close, which shuts the
 * server down in three calls and then ends the JVM.
 */
package server;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * The program's window: a console of what the local WebSocket server does.
 */
public class ServerUI extends JFrame {

    static final int DEFAULT_PORT = 8989;

    JTextArea console = new JTextArea(20, 60);
    ChatServer server;

    /**
     * Builds the window, hidden; it starts no server.
     */
    public ServerUI() {
        super("Signer Server");
        console.setEditable(false);
        add(new JScrollPane(console), BorderLayout.CENTER);

        JMenuItem about = new JMenuItem("About");
        about.addActionListener(e -> showAbout());
        JMenu help = new JMenu("Help");
        help.add(about);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(help);
        setJMenuBar(menuBar);

        // With the default close operation the frame would only hide and the JVM would keep
        // running; doing nothing here leaves windowClosing, and so close, as the only way out.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
    }

    /**
     * Appends a line to the console.
     * @param line
     */
    void println(String line) {
        console.append(line + "\n");
    }

    void showAbout() {
        JEditorPane pane = new JEditorPane("text/html",
                "<html>Signs, encrypts and reads devices for web pages on this computer.<br>"
                + "<a href=\"https://www.product-site.example\">https://www.product-site.example</a></html>");
        // A JEditorPane fires hyperlink events only while it is not editable, so without this line
        // the listener added next would get no clicks.
        pane.setEditable(false);
        pane.addHyperlinkListener(new MenuPaneHyperlinkListener());
        JOptionPane.showMessageDialog(this, pane, "About", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows a tray notification that new updates were found.
     * @throws AWTException when there is no system tray
     */
    void addNotification() throws AWTException {
        if (!SystemTray.isSupported()) {
            throw new AWTException("system tray not supported");
        }
        // The icon image is a blank, fully transparent 16x16 ARGB picture; auto-sizing scales it
        // to whatever size the tray uses.
        TrayIcon trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Updates");
        trayIcon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(trayIcon);
        trayIcon.displayMessage("Updates", "New updates found", TrayIcon.MessageType.INFO);
    }

    void close() {
        // server is null when the window is closed before main has assigned it, and then only the
        // exit runs.
        if (server != null) {
            // closeUI, closeConnection and stop are called in this order; a failure in stop is
            // logged and the exit still happens.
            server.closeUI();
            server.closeConnection();
            try {
                server.stop();
            } catch (IOException | InterruptedException ex) {
                Logger.getLogger(ServerUI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Exits with status 0 in every case, which also ends the timer thread and anything else
        // still running.
        System.exit(0);
    }

    /**
     * Starts the program: the window, the server on the port of the first argument, and the update check.
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        // A first argument that is not a decimal integer makes parseInt throw, and main stops
        // before any window is built; with no argument the port is 8989.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ServerUI ui = new ServerUI();
        ui.setVisible(true);
        ui.server = new ChatServer(port, ui);
        ui.server.start();
        ui.println("Server started on port " + port);
        System.out.println("Server started on port " + port);
        // The timer thread is a daemon, so it alone does not keep the JVM alive; the delay is
        // 10,000 ms and the period 86,400,000 ms.
        new Timer(true).schedule(new MyTimeTask(), 10 * 1000L, 24 * 60 * 60 * 1000L);
    }
}
