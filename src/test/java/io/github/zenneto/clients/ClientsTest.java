/*
 * Runs DriveClient, SheetClient and YouTubeClient against GoogleStandIn. A BeforeAll step signs
 * each client in once, and all tests share those clients and one in-memory server. The server's
 * state starts from stubs/data.json and keeps every file, row and video the tests add, so expected
 * counts and cells include those additions.
 */
package io.github.zenneto.clients;

import static org.junit.jupiter.api.Assertions.*;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.sheets.v4.model.AppendValuesResponse;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import io.github.zenneto.StandInSignIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class ClientsTest {

    /**
     * The tests expect this spreadsheet to have a sheet titled Spotify and a second sheet titled
     * Notes.
     */
    private static final String SPREADSHEET_ID = "1LEDbSMcQjH4XEb5E6HGAqSxX4TvorbMX2z7yQe98d9w";
    private static DriveClient drive;
    private static SheetClient sheets;
    private static YouTubeClient youTube;

    @BeforeAll
    static void signIn() throws Exception {
        // Each client gets its own client-secrets resource and scope, and each sign-in uses a
        // fresh tokens folder.
        drive = new DriveClient(StandInSignIn.signIn("/jdoe_nyu_client_secret.json",
                "https://www.googleapis.com/auth/drive"), "test");
        sheets = new SheetClient(StandInSignIn.signIn("/jdoe-amp9-client-secret.json",
                "https://www.googleapis.com/auth/spreadsheets"), "app");
        youTube = new YouTubeClient(StandInSignIn.signIn("/jdoepsp_client_secret.json",
                "https://www.googleapis.com/auth/youtube.upload"), "test");
    }

    @Test
    void listsFilesAcrossPagesAndSubfoldersLeavingOutTrash() throws Exception {
        String folderId = drive.createFolder("paged", "root").getId();
        // The folder gets 101 children plus a trashed file and a subfolder. The expected count of
        // 101 holds only if getFiles collects every page and leaves out both the trashed file and
        // folders.
        for (int i = 0; i < 101; i++) {
            drive.createFile(new File().setName("file" + i).setParents(ImmutableList.of(folderId)));
        }
        drive.createFile(new File().setName("trashed").setTrashed(true).setParents(ImmutableList.of(folderId)));
        drive.createFolder("sub", folderId, ImmutableMap.of("kind", "test"));

        assertEquals(101, drive.getFiles(folderId).size());
        ImmutableList<File> folders = drive.getSubDirectories(folderId);
        assertEquals(1, folders.size());
        assertEquals(ImmutableMap.of("kind", "test"), folders.get(0).getProperties());
    }

    @Test
    void uploadsInChunksAndExportsOnlyGoogleDocs() throws Exception {
        // Fifteen bytes repeated 700,000 times is 10,500,000 bytes. That is more than the media
        // uploader's default chunk of 10,485,760 bytes, so at that chunk size the upload needs a
        // second chunk and passes through the 308 answer.
        byte[] text = "Drive stand-in\n".repeat(700_000).getBytes(StandardCharsets.UTF_8);
        Path upload = Files.write(Files.createTempFile("notes", ".txt"), text);
        File doc = drive.createFile(new FileContent("text/plain", upload.toFile()),
                new File().setName("notes").setMimeType("application/vnd.google-apps.document"));
        assertEquals("notes", drive.getFile(doc.getId()).getName());
        // GoogleStandIn answers an export with the uploaded bytes for any requested type, so the
        // text must come back byte for byte.
        assertArrayEquals(text, drive.exportFile(doc.getId(), "text/plain").readAllBytes());
        Files.delete(upload);

        String plainId = drive.createFile(new File().setName("plain.txt").setMimeType("text/plain")).getId();
        // A file with a non-Google type cannot be exported and gives 403, while an unknown id
        // fails the lookup and gives 404.
        assertEquals(403, assertThrows(GoogleJsonResponseException.class,
                () -> drive.exportFile(plainId, "text/plain")).getStatusCode());
        assertEquals(404, assertThrows(GoogleJsonResponseException.class,
                () -> drive.getFile("missing")).getStatusCode());
    }

    @Test
    void readsSheetsRowsAndBoxesLessTrailingEmptyCells() throws Exception {
        assertEquals("Notes", sheets.getSheet(SPREADSHEET_ID).getSheets().get(1).getProperties().getTitle());
        assertEquals(404, assertThrows(GoogleJsonResponseException.class,
                () -> sheets.getSheet("missing")).getStatusCode());
        // A whole-sheet read keeps an empty middle row as [] but drops trailing empty cells and
        // rows.
        assertEquals("[[Artist, Song], [Queen, Bohemian Rhapsody], [ABBA, Waterloo], [], [Muse, Uprising]]",
                sheets.getValueRange(SPREADSHEET_ID, "Spotify").getValues().toString());
        assertEquals("[[ABBA, Waterloo]]", sheets.getValueRange(SPREADSHEET_ID, "Spotify!3:3").getValues().toString());
        // B2:C4 spans rows 2 to 4. Those rows have no C cell and row 4 is empty, so one column of
        // two rows is left.
        assertEquals("[[Bohemian Rhapsody], [Waterloo]]",
                sheets.getValueRange(SPREADSHEET_ID, "Spotify!B2:C4").getValues().toString());
    }

    @Test
    void updatesFromTheTopLeftCellAndAppendsAfterTheLastRow() throws Exception {
        ValueRange row = new ValueRange().setValues(List.of(List.of("1", "2", "", "3")));
        UpdateValuesResponse update = sheets.updateRaw(SPREADSHEET_ID, "Notes!B3", row);
        // Four cells written from B3 end at E3. The empty string counts as a cell, giving 1 row, 4
        // columns and 4 cells.
        assertEquals("Notes!B3:E3", update.getUpdatedRange());
        assertEquals(List.of(1, 4, 4),
                List.of(update.getUpdatedRows(), update.getUpdatedColumns(), update.getUpdatedCells()));

        AppendValuesResponse append = sheets.appendRawRow(SPREADSHEET_ID, "Notes", row);
        // After the update the table spans rows 1 to 3 and is five columns wide, so the four
        // appended cells go from A4 to D4. Row 3 also gained an empty A cell as padding.
        assertEquals("Notes!A1:E3", append.getTableRange());
        assertEquals("Notes!A4:D4", append.getUpdates().getUpdatedRange());
        assertEquals("[[Imported], [], [, 1, 2, , 3], [1, 2, , 3]]",
                sheets.getValueRange(SPREADSHEET_ID, "Notes").getValues().toString());
    }

    private static List<String> ids(List<Playlist> playlists) {
        return playlists.stream().map(Playlist::getId).toList();
    }

    @Test
    void findsPlaylistsAndChannelsOrNothing() throws Exception {
        assertEquals("Chess", youTube.getPlaylist("PLchess").get().getSnippet().getTitle());
        assertTrue(youTube.getPlaylist("missing").isEmpty());
        assertEquals("UUpro", youTube.getChannel("UCpro").get().getContentDetails().getRelatedPlaylists().getUploads());
        assertTrue(youTube.getChannel("missing").isEmpty());
        assertEquals(List.of("PLpro"), ids(youTube.getPlayListsFromChannels("UCpro")));
        assertEquals(List.of("UUjdoe", "PLchess"), ids(youTube.getCreatedPlaylists()));
    }

    @Test
    void uploadsPublicVideosIntoTheUploadsPlaylist() throws Exception {
        Path folder = Files.createTempDirectory("videos");
        // 51 uploads are more than one page of 50, the largest maxResults YouTube accepts. The
        // expected total of 52 means one item was already in the playlist, with the newest upload
        // last.
        for (int i = 0; i < 51; i++) {
            youTube.upload(Files.writeString(folder.resolve("clip " + i + ".mp4"), "video " + i).toFile());
        }
        ImmutableList<PlaylistItem> items = youTube.getPlaylistItems("UUjdoe");
        assertEquals(52, items.size());
        // The expected title is the file name without its extension.
        assertEquals("clip 50", items.get(51).getSnippet().getTitle());
        assertEquals("public", items.get(51).getStatus().getPrivacyStatus());
    }
}
