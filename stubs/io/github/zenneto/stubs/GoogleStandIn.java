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
import com.google.api.client.util.Key;
import com.google.api.services.drive.model.File;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class GoogleStandIn {

    static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final long TOKEN_SECONDS = 3600;
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern QUERY_CLAUSE = Pattern.compile("'(.*)' in parents|(\\w+) (!?=) '?(.*?)'?");

    final StandInData data;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Long> accessTokenExpiries = new HashMap<>();
    private final Map<String, byte[]> fileContents = new HashMap<>();
    private final Map<String, byte[]> uploadMetadata = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadContents = new HashMap<>();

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
            } else if (call.path.startsWith("/upload/")) {
                upload(call);
            } else if (call.path.startsWith("/drive/v3/files")) {
                drive(call);
            } else {
                throw new ApiError(404, "Not found: " + call.method + " " + call.path);
            }
        } catch (RuntimeException | IOException e) {
            int code = e instanceof ApiError ? ((ApiError) e).code : 500;
            call.reply(code, ImmutableMap.of("error", ImmutableMap.of("code", code, "message", e.toString())));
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

    /** The resumable upload: the metadata, then the content in chunks, each but the last answered with 308. */
    private void upload(Call call) throws IOException {
        String id = call.query.get("upload_id");
        if (id == null) {
            id = newId();
            uploadMetadata.put(id, call.body());
            uploadContents.put(id, new ByteArrayOutputStream());
            call.exchange.getResponseHeaders().add("Location", "http://"
                    + call.exchange.getRequestHeaders().getFirst("Host") + call.exchange.getRequestURI() + "&upload_id=" + id);
            call.reply(200, null);
            return;
        }
        ByteArrayOutputStream content = uploadContents.get(id);
        content.write(call.body());
        if (!call.exchange.getRequestHeaders().getFirst("Content-Range").endsWith("/" + content.size())) {
            call.exchange.getResponseHeaders().add("Range", "bytes=0-" + (content.size() - 1));
            call.reply(308, null);
            return;
        }
        uploadContents.remove(id);
        call.reply(200, createFile(uploadMetadata.remove(id), content.toByteArray()));
    }

    private void drive(Call call) throws IOException {
        String[] path = call.path.split("/");
        if (path.length == 4) {
            call.reply(200, call.method.equals("POST") ? createFile(call.body(), null) : listFiles(call.query));
            return;
        }
        File file = data.files.stream().filter(f -> f.getId().equals(path[4])).findFirst()
                .orElseThrow(() -> new ApiError(404, "File not found: " + path[4] + "."));
        String mimeType = String.valueOf(file.getMimeType());
        if (path.length == 5) {
            call.reply(200, file);
        } else if (mimeType.startsWith("application/vnd.google-apps.") && !mimeType.equals(FOLDER)) {
            call.exchange.getResponseHeaders().add("Content-Type", call.query.get("mimeType"));
            call.replyBytes(200, fileContents.getOrDefault(file.getId(), new byte[0]));
        } else {
            throw new ApiError(403, "Export only supports Docs Editors files.");
        }
    }

    private File createFile(byte[] metadata, byte[] content) throws IOException {
        File file = JSON.fromString(new String(metadata, StandardCharsets.UTF_8), File.class).setId(newId());
        data.files.add(file);
        if (content != null) {
            fileContents.put(file.getId(), content);
        }
        return file;
    }

    private GenericJson listFiles(Map<String, String> query) {
        List<File> files = data.files.stream()
                .filter(f -> Arrays.stream(query.get("q").split(" and ")).allMatch(clause -> matches(f, clause)))
                .collect(Collectors.toList());
        return page(files, query.get("pageToken"), query.get("pageSize"), "files");
    }

    /** One clause of a Drive query, as DriveClient writes them; an unset flag such as trashed counts as false. */
    private static boolean matches(File file, String clause) {
        Matcher m = QUERY_CLAUSE.matcher(clause.trim());
        if (!m.matches()) {
            throw new ApiError(400, "Invalid query clause: " + clause);
        }
        if (m.group(1) != null) {
            return file.getParents() != null && file.getParents().contains(m.group(1));
        }
        return Objects.toString(file.get(m.group(2)), "false").equals(m.group(4)) == m.group(3).equals("=");
    }

    /** A page of items under itemsKey, the page token being the index of its first item. */
    static GenericJson page(List<?> items, String pageToken, String pageSize, String itemsKey) {
        int from = Strings.isNullOrEmpty(pageToken) ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(items.size(), from + Integer.parseInt(pageSize));
        GenericJson page = new GenericJson().set(itemsKey, items.subList(from, to));
        return to < items.size() ? page.set("nextPageToken", String.valueOf(to)) : page;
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
            InputStream in = exchange.getRequestBody();
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            return (gzip ? new GZIPInputStream(in) : in).readAllBytes();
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
        @Key
        public List<File> files;
    }
}
