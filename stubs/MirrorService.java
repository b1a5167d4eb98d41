// Stand-in for the mirror service that tells the app the site's current address; the real service
// can't be had here. Run: java stubs/MirrorService.java <mirror URL> <country code> [port, 8080]
// GET /app-mirror answers {"mirror": <mirror URL>, "ip": <the caller's address>, "country": <code>}.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MirrorService {

    public static void main(String[] args) throws Exception {
        String mirror = args[0];
        String country = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app-mirror", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = String.format("{\"mirror\": \"%s\", \"ip\": \"%s\", \"country\": \"%s\"}",
                    mirror, ip, country).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Mirror service on http://127.0.0.1:" + port + "/app-mirror");
    }
}
