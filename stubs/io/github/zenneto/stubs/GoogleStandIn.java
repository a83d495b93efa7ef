/*
 * A stand-in for Google's servers, for tests and tries on localhost, not Google's code: its sign-in approves
 * at once, it takes only the bearer tokens it issued, and serves this library's Drive, Sheets and YouTube
 * calls from state in memory, loaded from a JSON data file. Args: PORT [DATA_FILE].
 */
package io.github.zenneto.stubs;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.drive.model.File;
import com.google.api.services.sheets.v4.model.*;
import com.google.api.services.youtube.model.*;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.*;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class GoogleStandIn {

    static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern BOX = Pattern.compile("([A-Z]*)(\\d*):([A-Z]*)(\\d*)");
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
        return new GoogleStandIn(port, JSON.fromString(Files.readString(Path.of(dataFile)), StandInData.class));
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
                String code = newId();
                codes.add(code);
                exchange.getResponseHeaders().add("Location", call.query.get("redirect_uri") + "?code=" + code);
                call.reply(302, null);
            } else if (call.path.equals("/token")) {
                TokenResponse token = issueToken(params(new String(call.body(), StandardCharsets.UTF_8)));
                call.reply(token == null ? 400 : 200,
                        token == null ? ImmutableMap.of("error", "invalid_grant") : token);
            } else if (accessTokenExpiries.getOrDefault(String.valueOf(exchange.getRequestHeaders()
                    .getFirst("Authorization")).replace("Bearer ", ""), 0L) < System.currentTimeMillis()) {
                throw new ApiError(401, "Request had invalid authentication credentials.");
            } else if (call.path.startsWith("/upload/")) {
                upload(call);
            } else if (call.path.startsWith("/drive/v3/files")) {
                drive(call);
            } else if (call.path.startsWith("/v4/spreadsheets/")) {
                sheets(call);
            } else if (call.path.startsWith("/youtube/v3/")) {
                youTube(call);
            } else {
                throw new ApiError(404, "Not found: " + call.path);
            }
        } catch (RuntimeException | IOException e) {
            int code = e instanceof ApiError ? ((ApiError) e).code : 500;
            String message = Objects.toString(e.getMessage(), e.toString());
            call.reply(code, ImmutableMap.of("error", ImmutableMap.of("code", code, "message", message)));
        }
    }

    /** Exchanges a one-time code (grant_type authorization_code) or a refresh token for an access token. */
    private TokenResponse issueToken(Map<String, String> form) {
        String refreshToken = form.getOrDefault("refresh_token", newId());
        // Unlike Google's token endpoint, this stub checks no client id, secret, redirect address
        // or scope. A refresh grant also hands back the same refresh token, where Google's refresh
        // answer carries none.
        if (form.containsKey("code") ? !codes.remove(form.get("code")) : !refreshTokens.contains(refreshToken)) {
            return null;
        }
        refreshTokens.add(refreshToken);
        String accessToken = newId();
        accessTokenExpiries.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return new TokenResponse().setAccessToken(accessToken).setTokenType("Bearer")
                .setExpiresInSeconds(TOKEN_SECONDS).setRefreshToken(refreshToken);
    }

    /** The metadata, then the content in chunks, each but the last answered with 308. */
    private void upload(Call call) throws IOException {
        String id = call.query.get("upload_id");
        if (id == null) {
            id = newId();
            uploadMetadata.put(id, call.body());
            uploadContents.put(id, new ByteArrayOutputStream());
            call.exchange.getResponseHeaders().add("Location", "http://" + call.exchange.getRequestHeaders()
                    .getFirst("Host") + call.exchange.getRequestURI() + "&upload_id=" + id);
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
        byte[] metadata = uploadMetadata.remove(id);
        call.reply(200, call.path.startsWith("/upload/drive/")
                ? createFile(metadata, content.toByteArray()) : uploadVideo(parse(metadata, Video.class)));
    }

    private void drive(Call call) throws IOException {
        String[] path = call.path.split("/");
        if (path.length == 4) {
            call.reply(200, call.query.containsKey("q") ? listFiles(call.query) : createFile(call.body(), null));
            return;
        }
        File file = find(data.files, f -> f.getId().equals(path[4]));
        String mimeType = String.valueOf(file.getMimeType());
        if (path.length == 5) {
            // The whole stored file is returned and the fields parameter is ignored, whereas Drive
            // v3 returns only a few default fields unless fields asks for more.
            call.reply(200, file);
        } else if (mimeType.startsWith("application/vnd.google-apps.") && !mimeType.endsWith("folder")) {
            call.exchange.getResponseHeaders().add("Content-Type", call.query.get("mimeType"));
            // The stored bytes come back unchanged, labelled with the requested type, whereas
            // Drive converts the document to that type.
            call.replyBytes(200, fileContents.getOrDefault(file.getId(), new byte[0]));
        } else {
            throw new ApiError(403, "Export only supports Docs Editors files.");
        }
    }

    private File createFile(byte[] metadata, byte[] content) throws IOException {
        File file = parse(metadata, File.class).setId(newId());
        data.files.add(file);
        if (content != null) {
            fileContents.put(file.getId(), content);
        }
        return file;
    }

    private GenericJson listFiles(Map<String, String> query) {
        // Only clauses joined by and are understood, each either an in-parents test or a field
        // compared with = or !=. Drive's query language also has or, not and contains. Here a
        // clause of another form makes Matcher.group throw, which is answered as 500 rather than
        // Drive's 400.
        List<File> files = data.files.stream().filter(f -> Arrays.stream(query.get("q").split(" and "))
                .allMatch(clause -> matches(f, clause))).toList();
        return page(files, query.get("pageToken"), query.get("pageSize"), "files");
    }

    /** An unset flag, such as trashed, counts as false. */
    private static boolean matches(File file, String clause) {
        Matcher m = QUERY_CLAUSE.matcher(clause.trim());
        m.matches();
        if (m.group(1) != null) {
            return file.getParents() != null && file.getParents().contains(m.group(1));
        }
        return Objects.toString(file.get(m.group(2)), "false").equals(m.group(4)) == m.group(3).equals("=");
    }

    private void sheets(Call call) throws IOException {
        String[] path = call.path.split("/", 6);
        Spreadsheet spreadsheet = find(data.spreadsheets, s -> s.getSpreadsheetId().equals(path[3]));
        if (path.length < 6) {
            call.reply(200, spreadsheet);
            return;
        }
        String range = path[5].replace(":append", "");
        String sheet = range.split("!")[0];
        List<List<Object>> rows = data.values.get(path[3]).get(sheet);
        int[] box = box(range.substring(sheet.length()).replace("!", ""));
        if (call.exchange.getRequestMethod().equals("GET")) {
            call.reply(200, new ValueRange().setRange(range).setMajorDimension("ROWS").setValues(read(rows, box)));
            return;
        }
        // valueInputOption is not read and values are stored exactly as sent, whereas Sheets
        // requires that parameter and, with USER_ENTERED, parses the entries.
        List<List<Object>> values = parse(call.body(), ValueRange.class).getValues();
        if (!path[5].endsWith(":append")) {
            call.reply(200, write(path[3], sheet, rows, box[0], box[1], values));
            return;
        }
        List<List<Object>> table = read(rows, box(""));
        call.reply(200, new AppendValuesResponse().setSpreadsheetId(path[3])
                .setTableRange(table.isEmpty() ? null : a1(sheet, 0, 0, table))
                .setUpdates(write(path[3], sheet, rows, table.size(), 0, values)));
    }

    private void youTube(Call call) throws IOException {
        Map<String, String> query = call.query;
        String channelId = query.containsKey("mine") ? data.myChannelId : query.get("channelId");
        List<? extends GenericJson> all = call.path.endsWith("/channels") ? data.channels
                : call.path.endsWith("/playlists") ? data.playlists : data.playlistItems;
        // The part parameter is ignored and whole items are returned, whereas YouTube returns only
        // the parts asked for.
        List<?> items = all.stream().filter(item -> is(item.get("id"), query.get("id"))
                && is(((GenericJson) item.get("snippet")).get("channelId"), channelId)
                && is(((GenericJson) item.get("snippet")).get("playlistId"), query.get("playlistId"))).toList();
        call.reply(200, page(items, query.get("pageToken"), query.get("maxResults"), "items"));
    }

    private static boolean is(Object value, String wanted) {
        return wanted == null || wanted.equals(value);
    }

    /** As on YouTube, the new video stands in the uploads playlist of the signed-in user's channel. */
    private Video uploadVideo(Video video) {
        Channel channel = find(data.channels, c -> c.getId().equals(data.myChannelId));
        data.playlistItems.add(new PlaylistItem().setId(newId())
                .setSnippet(new PlaylistItemSnippet().setTitle(video.getSnippet().getTitle())
                        .setPlaylistId(channel.getContentDetails().getRelatedPlaylists().getUploads())
                        .setResourceId(new ResourceId().setKind("youtube#video")
                                .setVideoId(video.setId(newId()).getId())))
                .setStatus(new PlaylistItemStatus().setPrivacyStatus(video.getStatus().getPrivacyStatus())));
        return video;
    }

    /** {first row, first column, end row, end column} of A1 cells such as B2:C4 or 3:3, zero-based, ends exclusive. */
    private static int[] box(String cells) {
        Matcher m = BOX.matcher(cells.contains(":") ? cells : cells + ":" + cells);
        m.matches();
        int none = Integer.MAX_VALUE;
        return new int[] {number(m.group(2), 1) - 1, number(m.group(1), 1) - 1, number(m.group(4), none),
                number(m.group(3), none)};
    }

    /** A row's number, or a column's from its letters, or unset. */
    private static int number(String a1, int unset) {
        int number = 0;
        for (char c : a1.toCharArray()) {
            number = Character.isDigit(c) ? number * 10 + c - '0' : number * 26 + c - 'A' + 1;
        }
        return a1.isEmpty() ? unset : number;
    }

    /** The values in the box, less trailing empty cells and rows, as Sheets answers them. */
    private static List<List<Object>> read(List<List<Object>> rows, int[] box) {
        List<List<Object>> values = new ArrayList<>();
        for (int r = box[0]; r < Math.min(box[2], rows.size()); r++) {
            List<Object> row = rows.get(r);
            values.add(trim(row.subList(Math.min(box[1], row.size()), Math.min(box[3], row.size())), ""::equals));
        }
        return trim(values, List::isEmpty);
    }

    private static <T> List<T> trim(List<T> list, Predicate<T> empty) {
        int size = list.size();
        while (size > 0 && empty.test(list.get(size - 1))) {
            size--;
        }
        return new ArrayList<>(list.subList(0, size));
    }

    private static UpdateValuesResponse write(String spreadsheetId, String sheet, List<List<Object>> rows,
                                              int row, int column, List<List<Object>> values) {
        for (int r = 0; r < values.size(); r++) {
            while (rows.size() <= row + r) {
                rows.add(new ArrayList<>());
            }
            List<Object> cells = rows.get(row + r);
            for (int c = 0; c < values.get(r).size(); c++) {
                while (cells.size() <= column + c) {
                    cells.add("");
                }
                cells.set(column + c, values.get(r).get(c));
            }
        }
        return new UpdateValuesResponse().setSpreadsheetId(spreadsheetId)
                .setUpdatedRange(a1(sheet, row, column, values))
                .setUpdatedRows(values.size()).setUpdatedColumns(width(values))
                .setUpdatedCells(values.stream().mapToInt(List::size).sum());
    }

    private static String a1(String sheet, int row, int column, List<List<Object>> values) {
        return sheet + "!" + columnName(column) + (row + 1) + ":"
                + columnName(column + width(values) - 1) + (row + values.size());
    }

    private static int width(List<List<Object>> values) {
        return values.stream().mapToInt(List::size).max().orElse(0);
    }

    private static String columnName(int column) {
        return (column < 26 ? "" : columnName(column / 26 - 1)) + (char) ('A' + column % 26);
    }

    private static <T> T find(List<T> items, Predicate<T> wanted) {
        return items.stream().filter(wanted).findFirst()
                .orElseThrow(() -> new ApiError(404, "Requested entity was not found."));
    }

    static <T> T parse(byte[] json, Class<T> type) throws IOException {
        return JSON.fromString(new String(json, StandardCharsets.UTF_8), type);
    }

    /** The page token is the index of the page's first item. */
    static GenericJson page(List<?> items, String pageToken, String pageSize, String itemsKey) {
        int from = Strings.isNullOrEmpty(pageToken) ? 0 : Integer.parseInt(pageToken);
        // Without pageSize or maxResults, parseInt throws and the call gets a 500, whereas Drive
        // defaults to 100 and YouTube to 5. No upper limit is enforced either, unlike YouTube's
        // 50.
        int to = Math.min(items.size(), from + Integer.parseInt(pageSize));
        GenericJson page = new GenericJson().set(itemsKey, items.subList(from, to));
        return to < items.size() ? page.set("nextPageToken", String.valueOf(to)) : page;
    }

    static Map<String, String> params(String encoded) {
        return URLEncodedUtils.parse(encoded, StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, pair -> Strings.nullToEmpty(pair.getValue())));
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Call {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> query;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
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

    public static class StandInData extends GenericJson {
        @Key
        public List<File> files;
        @Key
        public List<Spreadsheet> spreadsheets;
        /** Each spreadsheet's sheets' rows, by spreadsheet id and sheet title. */
        @Key
        public Map<String, Map<String, List<List<Object>>>> values;
        @Key
        public String myChannelId;
        @Key
        public List<Channel> channels;
        @Key
        public List<Playlist> playlists;
        @Key
        public List<PlaylistItem> playlistItems;
    }
}
