package com.obrolio.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the app's REST server on loopback, over HTTPS with the test certificate
 * (loopback.p12, which the JVM's HTTPS connections are set to trust): the SSO login
 * (api/sso/login answers an SsoUser with the ticket "ticket-<name>", or 401 with error "fail") and
 * the AG user (api/ag/user by ticket; a disabled user gets 401 with the server's code 8088).
 */
class AuthServerStandIn {

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> disabled = new HashSet<>();
    /** The AG user's further fields (JSON members), the same for every user. */
    String agUserFields = "\"applications\":[]";
    /** Each request as "METHOD /path body". */
    final List<String> requests = new ArrayList<>();
    private HttpsServer server;

    void addUser(String name, String password, boolean enabled) {
        passwords.put(name, password);
        if (!enabled) {
            disabled.add(name);
        }
    }

    /**
     * Starts on a free loopback port and returns the base URL.
     */
    String start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AuthServerStandIn.class.getResourceAsStream("/loopback.p12")) {
            keyStore.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "loopback".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/sso/login", this::login);
        server.createContext("/api/ag/user", this::agUser);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<?, ?> credentials = new ObjectMapper().readValue(read(exchange), Map.class);
        String name = (String) credentials.get("username");
        if (name != null && credentials.get("password") != null && credentials.get("password").equals(passwords.get(name))) {
            answer(exchange, 200, "{\"ticket\":\"ticket-" + name + "\",\"userId\":7,\"userName\":\"" + name + "\",\"code\":\"0\",\"error\":\"none\"}");
        } else {
            answer(exchange, 401, "{\"code\":\"1013\",\"error\":\"fail\",\"errorDescription\":\"wrong user name or password\"}");
        }
    }

    private void agUser(HttpExchange exchange) throws IOException {
        read(exchange);
        String ticket = exchange.getRequestHeaders().getFirst("Authorization");
        String name = ticket != null && ticket.startsWith("ticket-") ? ticket.substring(7) : null;
        if (name == null || !passwords.containsKey(name)) {
            answer(exchange, 401, "{\"code\":1001,\"message\":\"ticket not valid\"}");
        } else if (disabled.contains(name)) {
            answer(exchange, 401, "{\"code\":8088,\"message\":\"account disabled\"}");
        } else {
            answer(exchange, 200, "{\"userId\":\"7\",\"userName\":\"" + name + "\"," + agUserFields + "}");
        }
    }

    private String read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        }
        return body;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
