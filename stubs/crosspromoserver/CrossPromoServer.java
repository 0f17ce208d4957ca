/*
 * Stand-in for the cross-promo server, which can't be had. It answers GET /crosspromo?app=<id>
 * with a JSON array of the apps in its data file (apps.tsv: id, title, link, icon file) that are
 * not the asking app, and serves their icons from icons/ at /icons/<file>. It listens on loopback.
 * Start: java stubs/crosspromoserver/CrossPromoServer.java [port] [data file]   (port 8731, the
 * app's crosspromo_server_url setting, and stubs/crosspromoserver/apps.tsv by default)
 */
package crosspromoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class CrossPromoServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8731;
        File data = new File(args.length > 1 ? args[1] : "stubs/crosspromoserver/apps.tsv");
        start(port, data);
        System.out.println("cross-promo server on http://localhost:" + port + "/ serving " + data);
    }

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/crosspromo", exchange -> answerApps(exchange, data));
        server.createContext("/icons/", exchange -> {
            File icon = new File(new File(data.getParentFile(), "icons"),
                    new File(exchange.getRequestURI().getPath()).getName());
            if (icon.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                send(exchange, 404, "text/plain", "no such icon".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void answerApps(HttpExchange exchange, File data) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("app=")) {
            send(exchange, 400, "text/plain", "app=<id> wanted".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String asking = URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icons/";
        StringBuilder json = new StringBuilder("[");
        List<String> lines = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] f = line.split("\t");
            if (f.length < 4 || f[0].equals(asking)) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"title\":").append(quote(f[1])).append(",\"url\":").append(quote(f[2]))
                    .append(",\"ico_url\":").append(quote(base + f[3])).append('}');
        }
        send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
