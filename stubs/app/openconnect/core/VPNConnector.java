/*
 * Each poll compares the service's state and byte counts with the previous reading, stores the
 * difference in deltaStats and calls onUpdate only on a change; statsValid holds only when two
 * readings in a row are both CONNECTED, and a connection that arrives while unbound is ignored.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.milavia.service.OpenVpnService;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * Stand-in for ics-openconnect's VPNConnector (not served): binds to OpenVpnService and calls
 * onUpdate on the main thread once bound and whenever the state or the statistics change, which it
 * reads every second.
 */
public abstract class VPNConnector {

    public OpenVpnService service;
    public boolean statsValid;
    public LibOpenConnect.VPNStats newStats = new LibOpenConnect.VPNStats();
    public LibOpenConnect.VPNStats deltaStats = new LibOpenConnect.VPNStats();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean bound;
    private int lastState = -1;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            int state = service.getConnectionState();
            LibOpenConnect.VPNStats stats = service.getStats();
            boolean changed = state != lastState || stats.rxBytes != newStats.rxBytes || stats.txBytes != newStats.txBytes;
            statsValid = state == LibOpenConnect.CONNECTED && lastState == LibOpenConnect.CONNECTED;
            deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
            deltaStats.txBytes = stats.txBytes - newStats.txBytes;
            newStats = stats;
            lastState = state;
            if (changed) {
                onUpdate(service);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!bound) {
                return;
            }
            service = ((OpenVpnService.LocalBinder) binder).getService();
            handler.removeCallbacks(poll);
            poll.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacks(poll);
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        bind();
    }

    /**
     * Binds again after unbind; does nothing while bound.
     */
    public void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public abstract void onUpdate(OpenVpnService service);

    /**
     * The stand-in shows no dialog.
     */
    public void stopActiveDialog() {
    }

    public void unbind() {
        handler.removeCallbacks(poll);
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }
}
