/*
 * Each request passes through one synchronized handler that dispatches on the path and shares the
 * session map, the device list and the filter state. Login needs a set order: the root page sets a
 * SessionID cookie and csrf_token1, mark_lang issues a one-use rand, and post_login checks both
 * before returning a new logged-in session cookie. Changing the filter runs set_net for
 * csrf_token2, then set_mac to hold the slots and get an apply token, then set_mac_apply to make
 * them live. The status pages need no session, and a failed check answers 403.
 */
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Device stand-in for the hotspot router: a small JDK-only server of the router's web interface as
 * the app uses it, not the router's own software. Its state lives in memory, seeded from a plain
 * properties file (router.properties beside this file is a sample). Tokens and rand values are
 * fresh on each visit, the login checks md5(rand + password) against the admin account, connected
 * time and data totals move with the clock, and an applied MAC filter is what it serves next.
 * It takes the absolute request lines that a client sends to a proxy, so the app's own URLs reach
 * it through http.proxyHost and http.proxyPort.
 */
public class RouterStandIn {

    private final Properties state = new Properties();
    private final long startMillis = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String[]> devices = new ArrayList<>();
    private String filterMode;
    private String[][] filterSlots = new String[10][];
    private HttpServer server;

    /** What the router keeps for one browser session, named by its cookie. */
    private static class Session {
        boolean loggedIn;
        String csrfToken1;
        String rand;
        String csrfToken2;
        String applyToken;
        String[][] heldSlots;
        String heldMode;
    }

    public RouterStandIn(Path stateFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
            state.load(reader);
        }
        for (int i = 1; state.getProperty("device." + i) != null; i++) {
            devices.add(state.getProperty("device." + i).split(",", 5));
        }
        filterMode = state.getProperty("filter.mode", "0");
        for (int i = 0; i < 10; i++) {
            filterSlots[i] = Arrays.copyOf((state.getProperty("filter." + i, "") + ",,").split(",", -1), 3);
        }
    }

    /** Starts serving on 127.0.0.1 and returns the port; 0 takes a free one. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "<error>" + e + "</error>", null);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Session session = sessions.get(cookie(exchange));
        String token = exchange.getRequestHeaders().getFirst("__RequestVerificationToken");
        Map<String, String> form = form(exchange);
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        switch (path) {
            case "/":
                String newCookie = null;
                if (session == null) {
                    newCookie = newSession(false);
                    session = sessions.get(newCookie);
                }
                session.csrfToken1 = token();
                send(exchange, 200, "<html><body><form><input id=\"csrf_token1\" value=\""
                        + session.csrfToken1 + "\"></form></body></html>", newCookie);
                return;
            case "/mark_lang.w.xml":
                if (session == null) {
                    break;
                }
                session.rand = token();
                send(exchange, 200, xml("<rand>" + session.rand + "</rand>"), null);
                return;
            case "/wxml/post_login.xml":
                boolean passed = session != null && session.rand != null && session.rand.equals(form.get("rand"))
                        && session.csrfToken1 != null && session.csrfToken1.equals(token)
                        && state.getProperty("admin.user").equals(form.get("Name"))
                        && md5(session.rand + state.getProperty("admin.password")).equals(form.get("password"));
                if (session != null) {
                    session.rand = null;
                }
                send(exchange, 200, xml("<login_check>" + (passed ? 3 : 0) + "</login_check>"),
                        passed ? newSession(true) : null);
                return;
            case "/set_net.html":
                if (session == null || !session.loggedIn) {
                    break;
                }
                session.csrfToken2 = token();
                send(exchange, 200, "<html><body><form><input id=\"csrf_token2\" value=\""
                        + session.csrfToken2 + "\"></form></body></html>", null);
                return;
            case "/wxml/set_mac.xml":
                if (session == null || !session.loggedIn || token == null || !token.equals(session.csrfToken2)) {
                    break;
                }
                session.heldMode = form.getOrDefault("mode", filterMode);
                session.heldSlots = new String[10][];
                for (int i = 0; i < 10; i++) {
                    session.heldSlots[i] = new String[]{form.getOrDefault("mac" + i, ""),
                            form.getOrDefault("dsc" + i, ""), form.getOrDefault("sw" + i, "")};
                }
                session.applyToken = token();
                send(exchange, 200, xml("<token>" + session.applyToken + "</token>"), null);
                return;
            case "/wxml/set_mac_apply.xml":
                if (session == null || !session.loggedIn || session.heldSlots == null || !session.applyToken.equals(token)) {
                    break;
                }
                filterMode = session.heldMode;
                filterSlots = session.heldSlots;
                session.heldSlots = null;
                send(exchange, 200, xml("<result>0</result>"), null);
                return;
            case "/mark_network.w.xml":
                if (session == null || !session.loggedIn) {
                    break;
                }
                StringBuilder slots = new StringBuilder("<mode>" + filterMode + "</mode>\n");
                for (String[] slot : filterSlots) {
                    slots.append("<mac_addr><mac>").append(escape(slot[0])).append("</mac><comment>")
                            .append(escape(slot[1])).append("</comment><enabled>").append(escape(slot[2]))
                            .append("</enabled></mac_addr>\n");
                }
                send(exchange, 200, xml(slots.toString()), null);
                return;
            case "/st_lte.w.xml":
                long connected = Long.parseLong(state.getProperty("connected.seconds", "0")) + seconds;
                send(exchange, 200, xml(String.format("<time>%02d:%02d:%02d</time><rssi_info>%s</rssi_info>",
                        connected / 3600, connected / 60 % 60, connected % 60, state.getProperty("signal"))), null);
                return;
            case "/st_wan.w.xml":
                send(exchange, 200, xml("<t_tx>" + total("up", seconds) + "</t_tx><t_rx>" + total("down", seconds)
                        + "</t_rx>"), null);
                return;
            case "/st_lan.w.xml":
                StringBuilder users = new StringBuilder();
                for (String[] device : devices) {
                    users.append("<user><name>").append(escape(device[0])).append("</name><ip>").append(device[1])
                            .append("</ip><mac>").append(device[2]).append("</mac><type>").append(device[3])
                            .append("</type><minutes>").append(device[4]).append("</minutes></user>");
                }
                send(exchange, 200, xml("<user_cnt>" + devices.size() + "</user_cnt><channel>"
                        + state.getProperty("channel") + "</channel><ssid>" + escape(state.getProperty("ssid"))
                        + "</ssid><user_list>" + users + "</user_list>"), null);
                return;
            case "/st_dev.w.xml":
                // The charge state goes in the bits above the low byte: 4 charging, 5 full.
                String battery = state.getProperty("battery.state");
                int charge = battery.equals("charging") ? 4 : battery.equals("full") ? 5 : 0;
                send(exchange, 200, xml("<batt_per>" + state.getProperty("battery.percent") + "</batt_per><batt_st>"
                        + (charge << 8) + "</batt_st>"), null);
                return;
            case "/st_per.w.xml":
                send(exchange, 200, xml("<curr_tx>" + state.getProperty("rate.up") + " kbps</curr_tx><curr_rx>"
                        + state.getProperty("rate.down") + " kbps</curr_rx>"), null);
                return;
            default:
                send(exchange, 404, "<error>not found</error>", null);
                return;
        }
        send(exchange, 403, "<error>login required</error>", null);
    }

    /** The data total in MB: the file's starting value plus what the current rate has moved since. */
    private String total(String direction, long seconds) {
        double megabytes = Double.parseDouble(state.getProperty("data." + direction))
                + Double.parseDouble(state.getProperty("rate." + direction)) * seconds / 8 / 1024;
        return String.format("%.2f MB", megabytes);
    }

    private String newSession(boolean loggedIn) {
        String id = token();
        Session session = new Session();
        session.loggedIn = loggedIn;
        sessions.put(id, session);
        return id;
    }

    private String token() {
        return new BigInteger(64, random).toString(16);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n" + body + "</root>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts[0].equals("SessionID") && parts.length == 2) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                }
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body, String sessionCookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<html>") ? "text/html" : "text/xml");
        if (sessionCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", "SessionID=" + sessionCookie + "; Path=/");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the state file (default: the sample beside this file) and the port (default 8080). */
    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/router/router.properties");
        int port = new RouterStandIn(file).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Router stand-in on 127.0.0.1:" + port + "; point http.proxyHost/http.proxyPort at it");
    }
}
