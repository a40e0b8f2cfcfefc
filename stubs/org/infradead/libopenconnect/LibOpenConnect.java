package org.infradead.libopenconnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the OpenConnect library (libopenconnect, not served), in place of the AnyConnect
 * protocol and the tunnel device: a plain TCP session that sends the user name and password, reads
 * the gateway's answer ("OK" lets it in), then counts the bytes that pass both ways until the
 * connection fails or closes.
 */
public class LibOpenConnect {

    public static final int AUTHENTICATING = 1;
    public static final int AUTHENTICATED = 3;
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    public static class VPNStats {
        public long rxBytes;
        public long txBytes;
    }

    private volatile int state = DISCONNECTED;
    private volatile Socket socket;
    private long rxBytes;
    private long txBytes;

    /**
     * Runs the session on the calling thread until it ends.
     */
    public void connect(String host, int port, String user, String password) {
        try (Socket s = new Socket()) {
            socket = s;
            setState(CONNECTING);
            s.connect(new InetSocketAddress(host, port), 10000);
            setState(AUTHENTICATING);
            byte[] login = (user + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(login);
            out.flush();
            count(0, login.length);
            InputStream in = s.getInputStream();
            StringBuilder answer = new StringBuilder();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                answer.append((char) c);
            }
            count(answer.length() + 1, 0);
            if (!answer.toString().equals("OK")) {
                return;
            }
            setState(AUTHENTICATED);
            setState(CONNECTED);
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                count(n, 0);
            }
        } catch (IOException e) {
            // the connection failed or was closed
        } finally {
            setState(DISCONNECTED);
        }
    }

    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int getState() {
        return state;
    }

    public synchronized VPNStats getStats() {
        VPNStats stats = new VPNStats();
        stats.rxBytes = rxBytes;
        stats.txBytes = txBytes;
        return stats;
    }

    private synchronized void count(long received, long sent) {
        rxBytes += received;
        txBytes += sent;
    }

    private void setState(int newState) {
        state = newState;
        onStateChanged(newState);
    }

    /**
     * Called on the session's thread at each change of state.
     */
    protected void onStateChanged(int state) {
    }
}
