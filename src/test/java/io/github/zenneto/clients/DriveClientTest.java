package io.github.zenneto.clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import io.github.zenneto.StandInSignIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

class DriveClientTest {

    @TempDir
    static Path tokens;
    private static DriveClient drive;

    @BeforeAll
    static void signIn() throws Exception {
        drive = new DriveClient(StandInSignIn.signIn("/jdoe_nyu_client_secret.json", tokens,
                "https://www.googleapis.com/auth/drive"), "test");
    }

    @Test
    void listsFilesAcrossPagesAndSubfoldersLeavingOutTrash() throws Exception {
        String folderId = drive.createFolder("paged", "root").getId();
        for (int i = 0; i < 101; i++) {
            drive.createFile(new File().setName("file" + i).setParents(ImmutableList.of(folderId)));
        }
        drive.createFile(new File().setName("trashed").setTrashed(true).setParents(ImmutableList.of(folderId)));
        drive.createFolder("sub", folderId, ImmutableMap.of("kind", "test"));

        assertEquals(101, drive.getFiles(folderId).size());
        ImmutableList<File> folders = drive.getSubDirectories(folderId);
        assertEquals(1, folders.size());
        assertEquals("sub", folders.get(0).getName());
        assertEquals(ImmutableMap.of("kind", "test"), folders.get(0).getProperties());
    }

    @Test
    void uploadsInChunksAndExportsOnlyGoogleDocs() throws Exception {
        byte[] text = "Drive stand-in\n".repeat(700_000).getBytes(StandardCharsets.UTF_8);
        Path upload = Files.write(tokens.resolve("notes.txt"), text);
        File doc = drive.createFile(new FileContent("text/plain", upload.toFile()),
                new File().setName("notes").setMimeType("application/vnd.google-apps.document"));
        assertEquals("notes", drive.getFile(doc.getId()).getName());
        assertArrayEquals(text, drive.exportFile(doc.getId(), "text/plain").readAllBytes());

        String plainId = drive.createFile(new File().setName("plain.txt").setMimeType("text/plain")).getId();
        assertEquals(403, assertThrows(GoogleJsonResponseException.class,
                () -> drive.exportFile(plainId, "text/plain")).getStatusCode());
        assertEquals(404, assertThrows(GoogleJsonResponseException.class,
                () -> drive.getFile("missing")).getStatusCode());
    }
}
