package com.zaldarex.vie.comms.recording;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the recording server: a small HTTP endpoint that decodes each posted
 * Proxy.RecordedEvent and prints its headers and JDBC events.
 */
public class RecordingEndpoint {

    private final HttpServer server;
    private final PrintStream out;

    /**
     * @param port the port on this machine to listen on; 0 picks a free one
     */
    public RecordingEndpoint(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void receive(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        try {
            Proxy.RecordedEvent recorded = Proxy.RecordedEvent.parseFrom(body);
            synchronized (out) {
                out.println("Received " + recorded.getType() + " recording at " + recorded.getTimestamp()
                        + " (X-GH-Source: " + exchange.getRequestHeaders().getFirst("X-GH-Source")
                        + ", X-GH-ActivityID: " + exchange.getRequestHeaders().get("X-GH-ActivityID") + ")");
                for (Proxy.JDBCRecordedEvent event : recorded.getJdbcEventList()) {
                    out.println("  " + event.getConnectionUrl() + " | " + event.getSql() + " | " + event.getParameterList());
                }
                out.flush();
            }
            exchange.sendResponseHeaders(200, -1);
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            body.close();
            exchange.close();
        }
    }

    /**
     * Listens on the given port (default 8099) until stopped.
     */
    public static void main(String[] args) throws IOException {
        RecordingEndpoint endpoint = new RecordingEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 8099, System.out);
        endpoint.start();
        System.out.println("Recording endpoint listening on http://localhost:" + endpoint.getPort() + "/");
    }
}
