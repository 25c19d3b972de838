import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, on this machine only: host.php names this server, the level
 * parts come from a folder of its own, and scores.php answers the place the posted points take
 * among all the scores it was sent. It says on the console what it got.
 * Run: java GameServer [port] [level folder]
 */
public class GameServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/levels"));
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one) and returns it. */
    public static HttpServer start(int port, final File levels) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final List<Integer> points = new ArrayList<Integer>();
        server.createContext("/host.php", exchange -> {
            log(exchange, read(exchange.getRequestBody()));
            reply(exchange, 200, ("ip=127.0.0.1:" + server.getAddress().getPort() + "/|").getBytes());
        });
        server.createContext("/scores.php", exchange -> {
            Map<String, String> form = form(read(exchange.getRequestBody()));
            log(exchange, "name=" + form.get("name") + " points=" + form.get("points"));
            int sent = Integer.parseInt(form.get("points"));
            int place = 1;
            synchronized (points) {
                for (int other : points) {
                    if (other > sent) {
                        place++;
                    }
                }
                points.add(sent);
            }
            reply(exchange, 200, ("code=0|place=" + place + "|").getBytes());
        });
        server.createContext("/", exchange -> {
            log(exchange, "");
            File part = new File(levels, new File(exchange.getRequestURI().getPath()).getName());
            if (part.isFile()) {
                reply(exchange, 200, Files.readAllBytes(part.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("GameServer: listening on 127.0.0.1:" + server.getAddress().getPort() + ", levels from " + levels);
        return server;
    }

    private static void log(HttpExchange exchange, String what) {
        System.out.println("GameServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + what);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
