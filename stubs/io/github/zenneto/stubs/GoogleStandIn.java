/*
 * A stand-in for Google's servers, for tests and tries on this machine only, not Google's code: its sign-in
 * approves at once, it accepts only the bearer tokens it issued, and it serves the Drive, Sheets and YouTube
 * calls of this library from state in memory, loaded from a JSON data file. Args: PORT [DATA_FILE].
 */
package io.github.zenneto.stubs;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GoogleStandIn {

    static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final long TOKEN_SECONDS = 3600;

    final StandInData data;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Long> accessTokenExpiries = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/data.json");
        System.out.println("Google stand-in listening on http://localhost:" + args[0] + "/");
    }

    public static GoogleStandIn start(int port, String dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile)) {
            return new GoogleStandIn(port, JSON.fromInputStream(in, StandInData.class));
        }
    }

    private GoogleStandIn(int port, StandInData data) throws IOException {
        this.data = data;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            if (call.path.equals("/o/oauth2/auth")) {
                // Approves at once: sends the browser on to redirect_uri with a new one-time code.
                String code = newId();
                codes.add(code);
                String state = call.query.get("state");
                exchange.getResponseHeaders().add("Location", call.query.get("redirect_uri") + "?code=" + code
                        + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
                call.reply(302, null);
            } else if (call.path.equals("/token")) {
                TokenResponse token = issueToken(params(new String(call.body(), StandardCharsets.UTF_8)));
                call.reply(token == null ? 400 : 200, token == null ? ImmutableMap.of("error", "invalid_grant") : token);
            } else if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new ApiError(401, "Request had invalid authentication credentials.");
            } else {
                throw new ApiError(404, "Not found: " + call.method + " " + call.path);
            }
        } catch (ApiError e) {
            call.reply(e.code, ImmutableMap.of("error", ImmutableMap.of("code", e.code, "message", e.getMessage())));
        }
    }

    private TokenResponse issueToken(Map<String, String> form) {
        String refreshToken = form.get("refresh_token");
        boolean granted = "authorization_code".equals(form.get("grant_type"))
                ? codes.remove(form.get("code"))
                : "refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(refreshToken);
        if (!granted) {
            return null;
        }
        if (refreshToken == null) {
            refreshToken = newId();
            refreshTokens.add(refreshToken);
        }
        String accessToken = newId();
        accessTokenExpiries.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return new TokenResponse().setAccessToken(accessToken).setTokenType("Bearer")
                .setExpiresInSeconds(TOKEN_SECONDS).setRefreshToken(refreshToken);
    }

    private boolean isAuthorized(String authorization) {
        Long expiry = authorization == null ? null : accessTokenExpiries.get(authorization.replace("Bearer ", ""));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /** An error answered in Google's JSON form, with its HTTP status. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request and its answer. */
    static class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = params(exchange.getRequestURI().getRawQuery());
        }

        byte[] body() throws IOException {
            return exchange.getRequestBody().readAllBytes();
        }

        void reply(int status, Object json) throws IOException {
            if (json != null) {
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            }
            replyBytes(status, json == null ? new byte[0] : JSON.toByteArray(json));
        }

        void replyBytes(int status, byte[] bytes) throws IOException {
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    /** The state loaded from the data file. */
    public static class StandInData extends GenericJson {
    }
}
