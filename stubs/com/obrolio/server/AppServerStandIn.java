package com.obrolio.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's REST server (not to be had here): one HTTPS server on loopback, with the
 * certificate loopback.p12 from the class path (the test JVM trusts it: pom.xml's argLine), serving
 * the users of a users file (a JSON list of users: userId, userName, password, nfc, company,
 * terms {title, content} still to accept, replicationDetails, entryAcls {tableId, appId, actions},
 * blocked: account / obrolio / oldLauncher / launcher). It answers the members the app calls:
 * api/sso/login, loginNfc, resetPassword, checkTicket, updateUser (an SsoUser: code "0" and a
 * ticket, or error "fail" with errorDescription), api/ag/user (by ticket; 401 with 1001 for an
 * unknown ticket or 8088 for a disabled account, 403 with 1017 / 1018 / 1020), api/ping,
 * api/mailSender/sendMail and save_eula.json. State (tickets, changed passwords, accepted terms)
 * lives in memory; sent mails are kept only in the request log (requests).
 */
public class AppServerStandIn {

    private static final ObjectMapper mapper = new ObjectMapper();

    /** The users by lower-case name. */
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** The user name of each ticket handed out. */
    private final Map<String, String> tickets = new HashMap<>();
    /** Each request as "METHOD /path body". */
    public final List<String> requests = new ArrayList<>();
    private HttpsServer server;

    public AppServerStandIn() {
    }

    public AppServerStandIn(File usersFile) throws IOException {
        for (Object user : mapper.readValue(usersFile, List.class)) {
            addUser((Map<String, Object>) user);
        }
    }

    public void addUser(Map<String, Object> user) {
        users.put(((String) user.get("userName")).toLowerCase(), new HashMap<>(user));
    }

    /**
     * Starts on a free loopback port and returns the base URL.
     */
    public String start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AppServerStandIn.class.getResourceAsStream("/loopback.p12")) {
            keyStore.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "loopback".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> ticketUser = users.get(tickets.get(exchange.getRequestHeaders().getFirst("Authorization")));
        switch (path) {
            case "/api/sso/login":
            case "/api/sso/loginNfc": {
                Map<?, ?> credentials = mapper.readValue(body, Map.class);
                Map<String, Object> user = path.endsWith("Nfc") ? findByNfc((String) credentials.get("nfc"))
                        : users.get(String.valueOf(credentials.get("username")).toLowerCase());
                if (user == null || !path.endsWith("Nfc") && !String.valueOf(user.get("password")).equals(credentials.get("password"))) {
                    refuse(exchange, 401, "1013", path.endsWith("Nfc") ? "unknown card" : "wrong user name or password");
                } else {
                    String ticket = UUID.randomUUID().toString();
                    tickets.put(ticket, ((String) user.get("userName")).toLowerCase());
                    answer(exchange, 200, ssoUser(user, ticket));
                }
                break;
            }
            case "/api/sso/resetPassword": {
                Map<String, Object> user = users.get(String.valueOf(mapper.readValue(body, Map.class).get("username")).toLowerCase());
                if (user == null) {
                    refuse(exchange, 404, "1001", "unknown user name");
                } else {
                    // the new password goes to the user by e-mail; here it is printed
                    user.put("password", UUID.randomUUID().toString().substring(0, 8));
                    System.out.println("AppServerStandIn: new password of " + user.get("userName") + ": " + user.get("password"));
                    answer(exchange, 200, ssoUser(user, ""));
                }
                break;
            }
            case "/api/sso/checkTicket":
                if (ticketUser == null) {
                    refuse(exchange, 401, "1001", "ticket not valid");
                } else {
                    answer(exchange, 200, ssoUser(ticketUser, exchange.getRequestHeaders().getFirst("Authorization")));
                }
                break;
            case "/api/sso/updateUser": {
                Object newPassword = mapper.readValue(body, Map.class).get("newPassword");
                if (ticketUser == null) {
                    refuse(exchange, 401, "1001", "ticket not valid");
                } else if (newPassword == null || newPassword.toString().isEmpty()) {
                    refuse(exchange, 400, "1007", "no new password");
                } else {
                    ticketUser.put("password", newPassword);
                    answer(exchange, 200, ssoUser(ticketUser, exchange.getRequestHeaders().getFirst("Authorization")));
                }
                break;
            }
            case "/api/ag/user":
                agUser(exchange, ticketUser);
                break;
            case "/api/ping":
                answer(exchange, 200, "{\"status\":\"ok\"}");
                break;
            case "/api/mailSender/sendMail":
                if (ticketUser == null) {
                    refuse(exchange, 401, "1001", "ticket not valid");
                } else if (!body.contains("\"to\":[\"") || body.contains("\"to\":[\"\"]")) {
                    answer(exchange, 400, "{\"type\":\"error\",\"message\":\"no recipient\"}");
                } else {
                    answer(exchange, 200, "{\"type\":\"success\"}");
                }
                break;
            case "/save_eula.json":
                if (ticketUser == null) {
                    refuse(exchange, 401, "1001", "ticket not valid");
                } else {
                    if (Boolean.TRUE.equals(mapper.readValue(body, Map.class).get("accepted"))) {
                        ticketUser.remove("terms");
                    }
                    answer(exchange, 200, "{}");
                }
                break;
            default:
                answer(exchange, 404, "{}");
        }
    }

    private void agUser(HttpExchange exchange, Map<String, Object> user) throws IOException {
        Object blocked = user == null ? null : user.get("blocked");
        if (user == null) {
            answer(exchange, 401, "{\"code\":1001,\"message\":\"ticket not valid\"}");
        } else if ("account".equals(blocked)) {
            answer(exchange, 401, "{\"code\":8088,\"message\":\"account disabled\"}");
        } else if (blocked != null) {
            String code = "obrolio".equals(blocked) ? "1017" : "oldLauncher".equals(blocked) ? "1018" : "1020";
            answer(exchange, 403, "{\"code\":" + code + ",\"message\":\"" + blocked + " disabled\"}");
        } else {
            Map<String, Object> agUser = new LinkedHashMap<>();
            agUser.put("userId", String.valueOf(user.get("userId")));
            agUser.put("userName", user.get("userName"));
            agUser.put("company", user.get("company"));
            agUser.put("applications", user.getOrDefault("applications", new ArrayList<>()));
            agUser.put("replicationDetails", user.get("replicationDetails"));
            agUser.put("entryAcls", user.getOrDefault("entryAcls", new ArrayList<>()));
            answer(exchange, 200, mapper.writeValueAsString(agUser));
        }
    }

    private Map<String, Object> findByNfc(String nfc) {
        for (Map<String, Object> user : users.values()) {
            if (nfc != null && !nfc.isEmpty() && nfc.equalsIgnoreCase((String) user.get("nfc"))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The SsoUser answer: code "0", the ticket, and the terms while the user has not accepted them.
     */
    private static String ssoUser(Map<String, Object> user, String ticket) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ticket", ticket);
        answer.put("userId", user.get("userId"));
        answer.put("userName", user.get("userName"));
        answer.put("code", "0");
        answer.put("error", "none");
        answer.put("obrolioGtc", user.get("terms"));
        return mapper.writeValueAsString(answer);
    }

    private static void refuse(HttpExchange exchange, int status, String code, String description) throws IOException {
        answer(exchange, status, "{\"code\":\"" + code + "\",\"error\":\"fail\",\"errorDescription\":\"" + description + "\"}");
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
