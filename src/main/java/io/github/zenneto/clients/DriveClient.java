/*
 * Wraps a Drive service client and exposes export, listing, creation and lookup of files and
 * folders. Both listing methods build a query for the direct children of one parent that are not
 * trashed, with one keeping only folders and the other excluding them. They page through the
 * results and gather every page into one immutable list. Creation methods send metadata,
 * optionally with file content, and ask the server to return only the new item's id. The service
 * is built once in the constructor and shared by every call.
 */
package io.github.zenneto.clients;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class DriveClient extends BaseGoogleClient<Drive> {

    private final Drive service;

    public DriveClient(Credential credential, String applicationName) {
        super(credential, applicationName);
        try {
            final NetHttpTransport httpTransport = GoogleNetHttpTransport
                    .newTrustedTransport();
            final JsonFactory jsonFactory = JacksonFactory
                    .getDefaultInstance();

            // The root URL is the value of the system property named in BaseGoogleClient when it
            // is set, and Drive's default otherwise, so every request can be pointed at another
            // host without code changes.
            this.service = new Drive.Builder(httpTransport, jsonFactory, credential)
                    .setRootUrl(rootUrl(Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(applicationName)
                    .build();
        } catch (Exception e) {
            // Transport setup can throw checked security and I/O exceptions. Wrapping them keeps
            // the constructor free of checked exceptions, and no client is ever returned without a
            // service.
            throw new RuntimeException("There was an error initializing DriveClient", e);
        }
    }

    public InputStream exportFile(String driveFileId, String mimeType) throws IOException {
        Drive.Files.Export exportRequest = service.files().export(driveFileId, mimeType);
        // The stream yields the file's content converted to the requested MIME type. The caller
        // owns the stream and should close it.
        return exportRequest.executeMediaAsInputStream();
    }

    public ImmutableList<File> getSubDirectories(String parentDriveId)
            throws IOException {
        ImmutableList.Builder<File> builder =
                new ImmutableList.Builder<>();
        // The parent id is placed between single quotes exactly as given.
        String query = String
                .format("'%s' in parents and " +
                                "mimeType = 'application/vnd.google-apps.folder' and " +
                                "explicitlyTrashed = false and " +
                                "trashed = false",
                        parentDriveId);
        // The fields mask must name nextPageToken beside files. Without it the token would be
        // absent and the loop would stop after the first 100 folders.
        Drive.Files.List listRequest = service.files().list()
                .setPageSize(100).setQ(query)
                .setFields("files(id,name,properties),nextPageToken");
        // An empty token asks for the first page, and the loop repeats while the server returns a
        // non-empty token. For example, 250 folders take three requests returning 100, 100 and 50.
        String nextPageToken = "";
        do {
            final FileList response = listRequest.setPageToken(nextPageToken).execute();
            builder.addAll(response.getFiles());
            nextPageToken = response.getNextPageToken();
        } while (!Strings.isNullOrEmpty(nextPageToken));

        return builder.build();
    }

    public ImmutableList<File> getFiles(String parentDriveId) throws IOException {
        ImmutableList.Builder<File> builder =
                new ImmutableList.Builder<>();
        // Same query as getSubDirectories with the folder test negated, so every kind of child
        // except folders is listed.
        String query = String
                .format("'%s' in parents and " +
                                "mimeType != 'application/vnd.google-apps.folder' and " +
                                "explicitlyTrashed = false and " +
                                "trashed = false",
                        parentDriveId);
        Drive.Files.List listRequest = service.files().list()
                .setPageSize(100).setQ(query)
                .setFields("*");
        String nextPageToken = "";
        do {
            final FileList response = listRequest.setPageToken(nextPageToken).execute();
            builder.addAll(response.getFiles());
            nextPageToken = response.getNextPageToken();
        } while (!Strings.isNullOrEmpty(nextPageToken));

        return builder.build();
    }

    public File createFolder(String folderName, String parentFolderId, Map<String, String> properties) throws Exception {
        File fileMetadata = new File();
        fileMetadata.setName(folderName);
        fileMetadata.setParents(ImmutableList.of(parentFolderId));
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        fileMetadata.setProperties(properties);
        // Only the folder MIME type makes the item a folder. The returned File carries just the
        // id, because createFile requests no other field.
        File createdFolder = createFile(fileMetadata);
        System.out.println(String.format("Created Drive folder %s with ID %s.",
                folderName, createdFolder.getId()));
        return createdFolder;
    }

    public File createFolder(String folderName, String parentFolderId) throws Exception {
        // ImmutableMap.of() is an empty map, so the folder gets no custom properties.
        return createFolder(folderName, parentFolderId, ImmutableMap.of());
    }

    public File createFile(File fileMetadata) throws IOException {
        // Creates the item from metadata alone. The "id" mask means the result holds only the new
        // id, not its name or parents.
        return service.files().create(fileMetadata).setFields("id").execute();
    }

    public File createFile(FileContent mediaContent, File fileMetadata) throws IOException {
        // Like the metadata-only create, but mediaContent is uploaded as the file's body.
        return service.files().create(fileMetadata, mediaContent).setFields("id").execute();
    }

    public File getFile(String driveId) throws IOException {
        // No fields mask is set, so only the server's default fields come back.
        return service.files().get(driveId).execute();
    }

}
