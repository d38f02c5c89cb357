// Stand-in for the app's own server (R.string.server_url): the splash's config, the store and video
// pages, the web banner, and the push registration. Config per package comes from config.json beside this file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>%s</title></head><body>"
            + "<h1>%s</h1><p>%s</p><ul>"
            + "<li><a href=\"mailto:info@example.com?subject=Biblia&amp;body=Hola\">Email</a></li>"
            + "<li><a href=\"tel:+10000000000\">Call</a></li>"
            + "<li><a href=\"sms:+10000000000\">SMS</a></li>"
            + "<li><a href=\"map:Jerusalem\">Map</a></li>"
            + "</ul></body></html>";
    private static final String BANNER = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>"
            + "<body style=\"margin:0\"><a href=\"https://play.google.com/store/apps/details?id=%s\">"
            + "<div style=\"height:50px;line-height:50px;text-align:center;background:#3f51b5;color:#fff\">"
            + "Biblia Reina Valera</div></a></body></html>";

    private final HttpServer server;
    private final String config;
    private final List<String> registrations = new ArrayList<>();

    private AppServer(int port) throws IOException {
        config = readConfig();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServer start(int port) {
        try {
            return new AppServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("AppServer cannot start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    // Each entry is "package|device|token".
    public synchronized List<String> registrations() {
        return new ArrayList<>(registrations);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("AppServer on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = readForm(ex);
        if (path.equals("/register")) {
            synchronized (this) {
                registrations.add(form.get("package") + "|" + form.get("device") + "|" + form.get("token"));
            }
            send(ex, 200, "application/json", "{\"ok\":1}");
        } else if (path.equals("/str/")) {
            send(ex, 200, "text/html; charset=utf-8", String.format(PAGE, "Store", "Store", "Books and apps."));
        } else if (path.equals("/vid/")) {
            send(ex, 200, "text/html; charset=utf-8", String.format(PAGE, "Video", "Video", "Bible videos."));
        } else if (path.startsWith("/a/") && path.endsWith(".banner.html")
                && packageConfig(path.substring(3, path.length() - 12)) != null) {
            send(ex, 200, "text/html; charset=utf-8", String.format(BANNER, path.substring(3, path.length() - 12)));
        } else if (path.endsWith(".json") && path.indexOf('/', 1) < 0
                && packageConfig(path.substring(1, path.length() - 5)) != null) {
            // No charset named: the splash reads the body as ISO-8859-1 and re-decodes it as UTF-8.
            send(ex, 200, "application/json", packageConfig(path.substring(1, path.length() - 5)));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    // The config object of one package: config.json maps each package to a flat object.
    private String packageConfig(String pkg) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(pkg) + "\"\\s*:\\s*(\\{[^{}]*\\})").matcher(config);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readConfig() throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("config.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(new File("stubs/stubserver/config.json").toPath()), StandardCharsets.UTF_8);
    }
}
