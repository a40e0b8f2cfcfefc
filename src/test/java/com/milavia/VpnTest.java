package com.milavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.utils.UserDefaults;

import com.milavia.activity.DemoActivity;
import com.milavia.activity.GrantPermissionsActivity;
import com.milavia.model.Constants;
import com.milavia.model.OurUtility;
import com.milavia.service.OpenVpnService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.Backend;

public class VpnTest extends AppHost {

    /**
     * Static, so the listeners, which run on daemon threads and are never closed, start once and
     * are reused by later tests in the same JVM.
     */
    private static String gateway;
    private static String tlsGateway;
    private DemoActivity demo;

    /**
     * A null list means the default one built from both gateways; any other value is used as the
     * JSON server list as it stands.
     */
    private void demoWithGateways(String servers) throws Exception {
        if (gateway == null) {
            Backend backend = new Backend(new File("stubs/accounts.json"));
            ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            ServerSocket tls = Backend.tlsServerSocket(0);
            backend.serveGateway(plain);
            backend.serveGateway(tls);
            gateway = "127.0.0.1:" + plain.getLocalPort();
            tlsGateway = "127.0.0.1:" + tls.getLocalPort();
        }
        demo = demoWith(servers == null ? serverList(gateway, tlsGateway) : servers);
    }

    /**
     * Taps the row's Connect, answers the VPN permission request and returns the request's screen.
     */
    private GrantPermissionsActivity connect(int position, int answer) {
        row(demo, position).findViewById(R.id.sw_connect).performClick();
        GrantPermissionsActivity grant = open(GrantPermissionsActivity.class);
        // Delivers the answer to the request the grant screen started for a result, standing in
        // for the user's reply to the system dialog.
        shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivityForResult().intent, answer, null);
        return grant;
    }

    /**
     * Connects with the permission granted, the host starting the service.
     */
    private void connect(int position) {
        connect(position, Activity.RESULT_OK);
        startServices();
    }

    private String status() {
        return text(demo.getWindow().getDecorView(), R.id.tv_status);
    }

    @Test
    public void connectReachesConnectedAndShowsTheStatistics() throws Exception {
        demoWithGateways(null);
        connect(1);
        waitFor(() -> text(row(demo, 1), R.id.sw_connect).equals("Disconnect"));
        assertEquals("Connected", status());
        assertEquals(R.drawable.circle_background_green, shadowOf(demo.findViewById(R.id.status_view).getBackground()).getCreatedFromResId());

        View stats = demo.findViewById(R.id.result_view);
        waitFor(() -> stats.getVisibility() == View.VISIBLE);
        assertTrue(text(stats, R.id.tv_session_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("18 B", text(stats, R.id.tv_up_vol));
        assertTrue(text(stats, R.id.tv_down_vol).matches("\\d+ B"));
        assertTrue(text(stats, R.id.tv_down_speed).matches("\\d+ B/s"));
        assertTrue(text(stats, R.id.tv_up_speed).endsWith("B/s"));
    }

    @Test
    public void aServerThatDoesNotAnswerStaysAuthenticatingAndAClosedOneEndsDisconnected() throws Exception {
        // Nothing ever accepts on the silent socket, so the client's TCP connect succeeds but no
        // answer line comes; the closed one is bound and closed to get a port that refuses
        // connections.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            demoWithGateways("[" + server("Silent", 2, 1, "127.0.0.1:" + silent.getLocalPort(), "")
                    + "," + server("Closed", 2, 1, "127.0.0.1:" + closed.getLocalPort(), "") + "]");
            connect(0);
            waitFor(() -> status().equals("Authenticating…"));

            connect(1);
            waitFor(() -> status().equals("Disconnected"));
            // 6 is DISCONNECTED in LibOpenConnect's constants.
            assertEquals(6, service.getConnectionState());
            assertEquals("Connect", text(row(demo, 1), R.id.sw_connect));
        }
    }

    @Test
    public void refusingTheVpnPermissionStartsNothing() throws Exception {
        demoWithGateways(null);
        // Canceling finishes the grant screen, and the loop drains every started service intent,
        // none of which may carry the UUID extra.
        assertTrue(connect(1, Activity.RESULT_CANCELED).isFinishing());
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            assertFalse(start.hasExtra(app.getPackageName() + ".UUID"));
        }
    }

    @Test
    public void aConnectionType2ServerGoesThroughTheTunnelThatOurUtilityStops() throws Exception {
        demoWithGateways(null);
        connect(0);
        String server = new UserDefaults(app).getAnyConnectServer();
        int port = Integer.parseInt(server.substring("127.0.0.1:".length()));
        assertTrue(port >= 11999 && port <= 12998);
        waitFor(() -> text(row(demo, 0), R.id.sw_connect).equals("Disconnect"));
        assertTrue(new File(Constants.HOME + Constants.PID).exists());

        // Stopping the tunnel must bring the service to DISCONNECTED, remove the pid file and
        // close the port; a successful connect below fails the test.
        OurUtility.stop();
        waitFor(() -> service.getConnectionState() == 6);
        assertFalse(new File(Constants.HOME + Constants.PID).exists());
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            throw new AssertionError("the tunnel still listens");
        } catch (IOException expected) {
            // stopped
        }
    }

    @Test
    public void disconnectAsksAndYesStopsTheVpn() throws Exception {
        demoWithGateways(null);
        connect(1);
        waitFor(() -> text(row(demo, 1), R.id.sw_connect).equals("Disconnect"));

        click(demo.getWindow().getDecorView(), "Stop");
        // No must leave the connection up; 5 is CONNECTED.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_btn).performClick();
        assertEquals(5, service.getConnectionState());

        // The row's button now reads Disconnect and asks for confirmation; Yes closes the dialog,
        // then the service reaches 6 and the status follows.
        row(demo, 1).findViewById(R.id.sw_connect).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes_btn).performClick();
        assertFalse(confirm.isShowing());
        waitFor(() -> service.getConnectionState() == 6);
        waitFor(() -> status().equals("Disconnected"));
    }

    @Test
    public void tappingTheConnectedRowShowsStatisticsAndGoToListReturns() throws Exception {
        demoWithGateways(null);
        connect(1);
        waitFor(() -> text(row(demo, 1), R.id.sw_connect).equals("Disconnect"));
        View list = demo.findViewById(R.id.recycle_view);
        View stats = demo.findViewById(R.id.result_view);

        // Row 0 is not the connected one, so tapping it keeps the list; only the connected row
        // swaps the list for the statistics.
        row(demo, 0).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        row(demo, 1).performClick();
        assertEquals(View.VISIBLE, stats.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        click(stats, "Servers");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, stats.getVisibility());
    }

    @Test
    public void byteCountsStepThroughTheUnitsAndTimeReadsAsHoursMinutesSeconds() {
        // The expected strings show 1024 per unit with GB as the largest: 1536 gives 1.5 KB, 1023
        // stays in bytes and 2 << 40 reads 2048.0 GB; true appends /s.
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        assertEquals("1.5 KB/s", OpenVpnService.humanReadableByteCount(1536, true));
        assertEquals("1.0 MB", OpenVpnService.humanReadableByteCount(1024 * 1024, false));
        assertEquals("2.0 GB", OpenVpnService.humanReadableByteCount(2L << 30, false));
        assertEquals("2048.0 GB", OpenVpnService.humanReadableByteCount(2L << 40, false));
        // formatElapsedTime takes a start time: 3723 seconds ago is 1 h 2 min 3 s, shown as
        // 01:02:03.
        assertEquals("01:02:03", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 3723_000));
    }
}
