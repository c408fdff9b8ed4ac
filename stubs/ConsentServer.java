/*
 * Stand-in for the consent server, which cannot be had here: it takes the consent history that
 * ConsentPoster uploads. Run: java stubs/ConsentServer.java PORT API_KEY SECRET_KEY
 * It listens on localhost, answers 401 to a missing or wrong Basic login, else prints each body on
 * one line and answers 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ConsentServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String login = "Basic " + Base64.getEncoder().encodeToString(
                (args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int code = 401;
            if (login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                try (InputStream in = exchange.getRequestBody()) {
                    System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Consent server on http://localhost:" + port + "/");
    }
}
