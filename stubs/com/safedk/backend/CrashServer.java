/*
 * Stand-in for the crash back end: a small HTTP server on 127.0.0.1 that takes POST
 * /api/v1/reports/crash, keeps each JSON report it receives and answers 200; any other request
 * gets 404.
 */
package com.safedk.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer {
    public static final String REPORT_PATH = "/api/v1/reports/crash";

    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<String>();

    // Port 0 takes any free port.
    public CrashServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && REPORT_PATH.equals(exchange.getRequestURI().getPath())) {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // The bodies received, oldest first.
    public List<String> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }
}
