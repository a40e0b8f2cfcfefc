package com.milavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.utils.UserDefaults;

import com.milavia.activity.DemoActivity;
import com.milavia.activity.LoginActivity;
import com.milavia.service.OpenVpnService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric (creating what the app starts or binds); for the
 * tests, a loopback HTTP server on the config URL's port answers each path as a test sets it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    static final String BASE = "http://127.0.0.1:18080";
    static final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Each request as "path body". */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    protected final Application app = (Application) RuntimeEnvironment.getApplication();
    protected OpenVpnService service;

    @Before
    public void startHost() {
        Application.isConnected = false;
        Application.isOpenConnect = false;
        Application.isConnectAttempted = false;
        replies.clear();
        requests.clear();
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    @After
    public void stopConnection() {
        service.stopVPN();
    }

    /**
     * Has the test server answer this path with the body; it answers other paths 404.
     */
    static synchronized void reply(String path, String body) throws IOException {
        replies.put(path, body);
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        server.createContext("/", exchange -> {
            String requested = exchange.getRequestURI().getPath();
            requests.add(requested + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply = replies.get(requested);
            byte[] bytes = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The activity the app started last, created by the host; null when it started none.
     */
    Activity nextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Activity> T open(Class<T> type) {
        Activity activity = nextActivity();
        assertEquals(type, activity == null ? null : activity.getClass());
        return type.cast(activity);
    }

    /**
     * Types the key on a new Login screen that posts to the test server's /login, and taps Login.
     */
    LoginActivity logIn(String key) {
        UserDefaults prefs = new UserDefaults(app);
        prefs.setConfigURL(BASE + "/login");
        prefs.save();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_password)).setText(key);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * DemoActivity for the logged-in account demo-key with this server list.
     */
    DemoActivity demoWith(String servers) {
        UserDefaults prefs = new UserDefaults(app);
        prefs.setLoggedIn(true);
        prefs.setUserName("demo-key");
        prefs.setPassword("demo-key");
        prefs.setConfigURL(BASE + "/login");
        prefs.setRemainingDays("30");
        prefs.setServerList(servers);
        prefs.save();
        return Robolectric.buildActivity(DemoActivity.class).setup().get();
    }

    static View row(DemoActivity demo, int position) {
        RecyclerView list = demo.findViewById(R.id.recycle_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The text views shown under root, in layout order.
     */
    static List<TextView> textViews(View root) {
        List<TextView> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (root instanceof TextView) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * The progress of the progress dialog that the app showed last.
     */
    static int progressShown() {
        TextView label = textViews(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        return ((ProgressBar) ((ViewGroup) label.getParent()).getChildAt(0)).getProgress();
    }

    /**
     * Clicks the view shown under root with this text.
     */
    static void click(View root, String text) {
        for (TextView view : textViews(root)) {
            if (text.equals(view.getText().toString())) {
                view.performClick();
            }
        }
    }

    /**
     * Hands each service start the app made to the bound service.
     */
    void startServices() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * A server list in the ip_bundle shape: networks 0 and 1 keep only connection_type 2.
     */
    static String serverList(String ip, String sslIp) {
        return "[" + server("Everywhere TLS", 0, 2, ip, sslIp) + "," + server("Etisalat plain", 1, 1, ip, sslIp)
                + "," + server("DU plain", 2, 1, ip, sslIp) + "]";
    }

    static String server(String name, int network, int connectionType, String ip, String sslIp) {
        return "{\"ipName\":\"" + name + "\",\"bundleName\":\"b\",\"note\":\"\",\"typeTxt\":\"t\",\"priority\":\"1\","
                + "\"config\":\"\",\"type\":1,\"network\":" + network + ",\"connection_type\":" + connectionType
                + ",\"ip\":\"" + ip + "\",\"ssl_ip\":\"" + sslIp + "\"}";
    }

    static String loginReply(String servers) {
        return "{\"response_code\":1,\"message\":\"Welcome.\",\"server_ip\":\"127.0.0.1\",\"server_ip_du\":\"127.0.0.1\","
                + "\"expire_in_days\":\"30\",\"validity_date\":\"2027-01-31\",\"ip_bundle\":" + servers + "}";
    }
}
