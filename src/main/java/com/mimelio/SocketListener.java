/*
 * Runs a background thread that accepts TCP connections on port 3201 and reads one line from each
 * caller. When that line starts with "SYNC_DONE", it replies "ACK\r\n", closes the connection and
 * then calls Main.syncRefresh. The constructor binds the server socket and starts the thread at
 * once. shutdown clears the loop flag and closes the server socket, which unblocks the pending
 * accept with a SocketException.
 */
package com.mimelio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class SocketListener extends Thread {

    private static final Logger _log = Logger.getLogger(SocketListener.class);
    
    private ServerSocket serverSocket;

    private String standardResponse = "ACK\r\n";

    private boolean running = true;

    private int port = 3201;
    
    public SocketListener() throws IOException {
        // Binding here means construction fails with an IOException if the port is already in use,
        // and the thread is started only once the socket is bound.
        serverSocket = new ServerSocket(port);
        start();
    }

    public void shutdown() {
        running = false;
        try {
            serverSocket.close();
        }
        catch(IOException ex) {
            _log.info("Received an io exception closing the server socket.  This is expected");
        }
    }
    
    public void run() {
        while (running) {
            acceptConnection();
        }
    }

    private void acceptConnection() {
        Socket s = null;
        try {
            s = serverSocket.accept();
            // A caller that sends nothing is let go after a while, so the next one is taken.
            s.setSoTimeout(5000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(s.getInputStream()));

            // If the caller closes without sending anything, readLine returns null and startsWith
            // throws, which lands in the generic handler below; a read timeout also lands there.
            String line = reader.readLine();
            if (line.startsWith("SYNC_DONE")) {
                OutputStream os = s.getOutputStream();
                os.write(standardResponse.getBytes());
                os.flush();
                // The caller is answered and released before the refresh runs, and nulling the
                // socket keeps the finally block from closing it a second time.
                s.close();
                s = null;
                Main.syncRefresh();
            }
        }
        catch (SocketException ex) {
            _log.warn("Received an interrupt on socket listener, this is probably intentional");
        }
        catch (Exception ex) {
            _log.error("Error listening for refresh signal", ex);
        }
        finally {
            try {
                // Any line that does not start with SYNC_DONE gets no reply, and its socket is
                // closed here.
                if (s != null) {
                    s.close();
                }
            }
            catch (Throwable t) {
                _log.error("Error closing socket to caller", t);
            }
        }

    }
}
