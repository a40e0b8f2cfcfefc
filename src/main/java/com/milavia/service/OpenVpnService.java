/*
 * Runs at most one OpenConnect session through Android's VPN service. onStartCommand connects only
 * when the intent's UUID matches a known profile. startVPN disconnects any earlier session, splits
 * the saved host:port and connects on a new thread, and it records the connect time once the
 * session reports CONNECTED. Screens bind through LocalBinder to read the state and traffic or to
 * stop the session, and the synchronized methods guard the shared connection field. Static helpers
 * turn elapsed times and byte counts into display text.
 */
package com.milavia.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

import org.infradead.libopenconnect.LibOpenConnect;

import java.util.Date;
import java.util.Locale;

/**
 * Connects to the server that DemoActivity stored (host:port) with the saved user name and
 * password, once started with the UUID of a known profile.
 */
public class OpenVpnService extends VpnService {

    /**
     * When the current connection was made.
     */
    public Date startTime;

    private final IBinder binder = new LocalBinder();
    private LibOpenConnect connection;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds from the system with SERVICE_INTERFACE get VpnService's own binder; any other bind
        // gets the local binder for in-process callers.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID");
        for (VpnProfile profile : ProfileManager.getProfiles()) {
            if (profile.getUUID().toString().equals(uuid)) {
                startVPN();
                break;
            }
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private synchronized void startVPN() {
        // Disconnects any earlier session before the new one replaces it in the field.
        stopVPN();
        UserDefaults prefs = new UserDefaults(this);
        String server = prefs.getAnyConnectServer();
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1));
        LibOpenConnect session = new LibOpenConnect() {
            @Override
            protected void onStateChanged(int state) {
                if (state == CONNECTED) {
                    startTime = new Date(System.currentTimeMillis());
                }
            }
        };
        connection = session;
        // Connects off the calling thread; the lambda captures the local session, not the field,
        // so a later startVPN cannot change which session this thread drives.
        new Thread(() -> session.connect(host, port, prefs.getUserName(), prefs.getPassword())).start();
    }

    /**
     * 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
     */
    public synchronized int getConnectionState() {
        // DISCONNECTED when no session has been made yet.
        return connection == null ? LibOpenConnect.DISCONNECTED : connection.getState();
    }

    /**
     * The bytes received and sent by the current connection.
     */
    public synchronized LibOpenConnect.VPNStats getStats() {
        // Zeroed stats stand in when no session exists, so callers never receive null.
        return connection == null ? new LibOpenConnect.VPNStats() : connection.getStats();
    }

    public synchronized void stopVPN() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    public static String formatElapsedTime(long startMillis) {
        // Clamped at zero for start times in the future; 3725 s elapsed formats as 01:02:05.
        long seconds = Math.max(0, (System.currentTimeMillis() - startMillis) / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The count in B, KB, MB or GB; perSecond marks it as a rate.
     */
    public static String humanReadableByteCount(long bytes, boolean perSecond) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int unit = 0;
        // Divides by 1024 up to GB: 1536 gives 1.5 KB and 500 gives "500 B". Larger counts stay in
        // GB, so 2048 GB shows as 2048.0 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
        return perSecond ? text + "/s" : text;
    }
}
