// Stand-in for the promotion server that AppListClient asks for the promoted-app list.
package com.prinotor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the promotion server that AppListClient asks for the promoted-app list. It answers
 * GET /applist.php on 127.0.0.1 with the file stubs/promo/applist.json, and the icons it names (relative to the working
 * directory, the project root under Maven).
 */
public final class PromoServer {
    private static HttpServer server;

    private PromoServer() {
    }

    public static synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/applist.php", exchange -> {
            try {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(Paths.get("stubs/promo/applist.json"));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } finally {
                exchange.close();
            }
        });
        server.createContext("/icons/", exchange -> {
            try {
                // The promoted apps' icons, the files in stubs/promo/icons.
                byte[] body = Files.readAllBytes(Paths.get("stubs/promo", exchange.getRequestURI().getPath()));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (IOException e) {
                exchange.sendResponseHeaders(404, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
