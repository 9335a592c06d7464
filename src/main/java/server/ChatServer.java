/*
 * Runs a WebSocket server that greets each new client with a status block and answers each text
 * message by passing it through a request parser and sending back the parser's output. The latest
 * connection is kept for closeConnection, and a static counter lets other code record and reset
 * whether closeUI has been called. Log lines go to the ServerUI console given to the port-based
 * constructor.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.dalvetix.emsignerParser;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServer extends WebSocketServer {

    ServerUI console;
    int portNumber;
    static String version = "1.8";
    static String ID = "ZW1zaWduZXJTQUFT";
    static int closeIndex = 0;
    WebSocket connection = null;

    /**
     * Only this constructor sets console and portNumber, which the open, close, message and
     * fragment handlers rely on.
     */
    public ChatServer(int port, ServerUI parent) throws UnknownHostException {
        super(new InetSocketAddress(port));
        console = parent;
        portNumber = port;

    }

    public ChatServer(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Four "key = value" lines joined by newlines; on port 8080 they read status = success,
        // port = 8080, version = 1.8, then the Id line.
        String status = "status = success" + "\n" + "port = " + portNumber + "\n" + "version = " + version + "\n" + "Id = " + ID;
        conn.send(status);
        // Each new client replaces the stored connection, so closeConnection acts on the most
        // recent client only.
        this.connection = conn;
        console.println(conn.getRemoteSocketAddress().getAddress().getHostAddress() + " connected to the server");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        console.println(conn + " disconnected from server.");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {

        try {
            emsignerParser parser = new emsignerParser();
            console.println("Request started");
            // The parser's result is logged and returned to the same client; if parsing or sending
            // throws, the trace is printed and the client gets no reply.
            String str = parser.ParseRequest(message);
            console.println(str);
            conn.send(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFragment(WebSocket conn, Framedata fragment) {
        console.println("received fragment: " + fragment);
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        ServerUI.main(args);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn != null) {
            // some errors like port binding failed may not be assignable to a specific websocket
            this.console.println("some errors like port binding failed may not be assignable to a specific websocket");
        }

    }

    public void closeUI() {
        System.out.println("-------------inside closeUI-----------------");
        // closeIndex is static and stops at 1, so repeated calls leave it at 1 until setCloseIndex
        // puts it back to 0.
        if (closeIndex < 1) {
            closeIndex = closeIndex + 1;
        }
    }

    public int getCloseIndex() {
        return closeIndex;
    }

    public void setCloseIndex() {
        closeIndex = 0;
    }

    public void closeConnection() {
        System.out.println("closing connection");
        try {
            this.connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
