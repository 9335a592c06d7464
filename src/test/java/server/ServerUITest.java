/*
 * Starts the program through ServerUI.main on a free port and talks to it as a WebSocket client,
 * as the web page does. It also checks that the update task finds nothing outside the packaged
 * jar, and how the parser answers requests it cannot read. The window and server started by main
 * are left running; ServerUI.close would exit the JVM.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dalvetix.Requests;
import org.dalvetix.emsignerParser;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

public class ServerUITest {

    @Test
    public void startedServerAnswersStatusAndRequests() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ServerUI.main(new String[] {String.valueOf(port)});
        // The test does not rely on start having bound the port: it retries a plain TCP connection
        // up to 50 times, 100 ms apart, about 5 seconds in all, before going on.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Each message is queued so the test can wait for it with a timeout; poll gives null after
        // 10 seconds, and the assertion then fails.
        WebSocketClient page = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                messages.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(page.connectBlocking());
        // The first message arrives unasked after the handshake and reports the port, version 1.8
        // and an Id.
        assertEquals("status = success\nport = " + port + "\nversion = 1.8\nId = ZW1zaWduZXJTQUFT",
                messages.poll(10, TimeUnit.SECONDS));
        // Other tests leave token.path set JVM-wide; clearing it makes enrollment find no token
        // and answer with empty fields.
        System.clearProperty("token.path");
        page.send(Requests.encrypt("emsigneraction=enrollment\nexpirycheck=false\nissuername=\ncertclass=\ncerttype=\n"
                + "tbs=\naction=\n"));
        assertEquals("commonname=\nserailnumber=\nIssuercommonname=\nIssueddate=\nexpirydate=",
                messages.poll(10, TimeUnit.SECONDS));
        page.close();
    }

    @Test
    public void updateCheckOutsideTheProgramJarFindsNothing() {
        // Run from classes rather than from the jar, the check is expected to find no update.
        assertFalse(new MyTimeTask().checkUpdate());
    }

    @Test
    public void parserAnswersRequestsItCannotRead() {
        emsignerParser parser = new emsignerParser();
        // Input that does not decrypt and an encrypted empty request give two different error
        // answers.
        assertEquals("error - failed to decrypt request", parser.ParseRequest("not encrypted"));
        assertEquals("error - request is null", parser.ParseRequest(Requests.encrypt("")));
    }
}
