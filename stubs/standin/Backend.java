/*
 * Runs loopback servers that share one accounts object across threads: an HTTP server that routes
 * by path to the config document, login, push and terms handlers, and gateway listeners whose
 * sessions check credentials against the same accounts. All later access to accounts goes through
 * synchronized methods, since HTTP handlers and gateway session threads use it at once. Login
 * binds an account with an empty udid to the device that logs in and points each server's
 * addresses at this host's gateway ports.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, on this machine's loopback: the Firestore document
 * that holds the app's URLs, the account server (login, push id, terms page) and the VPN gateway,
 * plain and behind TLS. Accounts come from stubs/accounts.json, kept in memory with the device and
 * push id each login binds.
 */
public class Backend {

    public static final int HTTP_PORT = 18080;
    public static final int GATEWAY_PORT = 18443;
    public static final int TLS_GATEWAY_PORT = 18444;

    private final JsonObject accounts;

    public Backend(File accountsFile) throws IOException {
        try (FileReader reader = new FileReader(accountsFile)) {
            accounts = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(new File(args.length > 0 ? args[0] : "stubs/accounts.json"));
        backend.serveHttp(HTTP_PORT);
        backend.serveGateway(new ServerSocket(GATEWAY_PORT, 50, InetAddress.getLoopbackAddress()));
        backend.serveGateway(tlsServerSocket(TLS_GATEWAY_PORT));
        System.out.println("Stand-in backend on 127.0.0.1: HTTP " + HTTP_PORT + ", gateway " + GATEWAY_PORT + ", TLS gateway " + TLS_GATEWAY_PORT);
    }

    public void serveHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/v1/projects/") && path.endsWith("/documents/milavia/config")) {
            send(exchange, 200, "application/json", configDocument(path, base).toString());
        } else if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "application/json", login(form(exchange), hostOf(base)).toString());
        } else if (path.equals("/push") && exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "application/json", push(form(exchange)).toString());
        } else if (path.equals("/terms")) {
            send(exchange, 200, "text/html", "<html><body><h1>Terms of service</h1>"
                    + "<p>Use this service lawfully; the key is for one device.</p></body></html>");
        } else {
            send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"" + path + " not found\"}}");
        }
    }

    /**
     * The config document in Firestore's REST shape, its URLs pointing back at this server.
     */
    private JsonObject configDocument(String path, String base) {
        String[][] urls = {{"url", "/login"}, {"reset_url", "/reset"}, {"privacyUrl", "/privacy"},
                {"aboutUrl", "/about"}, {"termUrl", "/terms"}, {"faqUrl", "/faq"},
                {"disclaimerUrl", "/disclaimer"}, {"push_url", "/push"}};
        JsonObject fields = new JsonObject();
        for (String[] url : urls) {
            JsonObject value = new JsonObject();
            value.addProperty("stringValue", base + url[1]);
            fields.add(url[0], value);
        }
        // Unlike Firestore's REST API, which adds createTime and updateTime to every document,
        // this document holds only a name and fields.
        JsonObject document = new JsonObject();
        document.addProperty("name", path.substring("/v1/".length()));
        document.add("fields", fields);
        return document;
    }

    /**
     * The account of this user name when the password is its own, else null.
     */
    private synchronized JsonObject account(String user, String password) {
        JsonObject account = user == null ? null : accounts.getAsJsonObject(user);
        return account != null && account.get("password").getAsString().equals(password) ? account : null;
    }

    private synchronized JsonObject login(Map<String, String> form, String host) {
        JsonObject account = account(form.get("username"), form.get("pass"));
        if (account == null) {
            return reply(0, "Invalid key.");
        }
        String udid = account.get("udid").getAsString();
        if (!udid.isEmpty() && !udid.equals(form.get("udid"))) {
            return reply(2, "This key is registered on another device, you cannot use it here.");
        }
        account.addProperty("udid", form.get("udid"));
        JsonArray servers = new JsonArray();
        for (JsonElement element : account.getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject().deepCopy();
            server.addProperty("ip", host + ":" + GATEWAY_PORT);
            server.addProperty("ssl_ip", host + ":" + TLS_GATEWAY_PORT);
            servers.add(server);
        }
        JsonObject reply = reply(1, "Welcome.");
        reply.addProperty("server_ip", host);
        reply.addProperty("server_ip_du", host);
        reply.add("expire_in_days", account.get("expire_in_days"));
        reply.add("validity_date", account.get("validity_date"));
        reply.add("ip_bundle", servers);
        return reply;
    }

    private synchronized JsonObject push(Map<String, String> form) {
        JsonObject account = accounts.getAsJsonObject(form.getOrDefault("username", ""));
        if (account == null) {
            return reply(0, "Unknown user.");
        }
        account.addProperty("push_id", form.get("player_id"));
        return reply(1, "Push id saved.");
    }

    private static JsonObject reply(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("response_code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static String hostOf(String base) {
        String host = base.substring("http://".length());
        return host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The VPN gateway: reads a user name and password line, answers OK for an account, then sends a
     * line of data each second until the client closes.
     */
    public void serveGateway(ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> gatewaySession(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void gatewaySession(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String user = in.readLine();
            OutputStream out = s.getOutputStream();
            if (account(user, in.readLine()) == null) {
                out.write("DENIED\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            for (int second = 1; ; second++) {
                out.flush();
                Thread.sleep(1000);
                out.write(("data for " + user + ", second " + second + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /**
     * A TLS server socket on the loopback with a self-signed key that the JDK's keytool makes.
     */
    public static ServerSocket tlsServerSocket(int port) throws Exception {
        File keyStore = File.createTempFile("gateway", ".p12");
        keyStore.delete();
        char[] password = "gateway".toCharArray();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "gateway").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }
}
