/*
 * Wraps a YouTube Data API service client to read playlists, channels and playlist items and to
 * upload a local video file. Single lookups ask for one result by id and return an empty Optional
 * when nothing matches. List methods page through results 50 at a time, starting from an empty
 * page token and stopping when the server returns none, and gather every page into one immutable
 * list. The upload builds its metadata from the file name, marks the video public and streams the
 * file as the request body. As in the other clients, the service is built once in the constructor,
 * and the system property in BaseGoogleClient can replace its root URL.
 */
package io.github.zenneto.clients;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Optional;

public class YouTubeClient extends BaseGoogleClient<YouTube> {

    /**
     * Built once in the constructor and used by every request.
     */
    private final YouTube service;

    public YouTubeClient(Credential credential, String applicationName) {
        super(credential, applicationName);
        try {
            final NetHttpTransport httpTransport = GoogleNetHttpTransport
                    .newTrustedTransport();
            final JsonFactory jsonFactory = JacksonFactory
                    .getDefaultInstance();

            this.service = new YouTube.Builder(httpTransport, jsonFactory, credential)
                    .setRootUrl(rootUrl(YouTube.DEFAULT_ROOT_URL))
                    .setApplicationName(applicationName)
                    .build();
        } catch (Exception e) {
            // Checked setup exceptions are rethrown unchecked, so the constructor declares none.
            throw new RuntimeException(
                    "There was an error initializing " +
                            "io.github.zenneto.clients.YouTubeClient",
                    e);
        }
    }


    public Optional<Playlist> getPlaylist(String playlistId) throws IOException {
        // Only the snippet part is requested, so the returned playlist has title and description
        // data but no status or content details.
        YouTube.Playlists.List listRequest = service.playlists().list("snippet")
                .setMaxResults(1L)
                .setId(playlistId);
        PlaylistListResponse response = listRequest.execute();
        // An id that matches nothing yields an empty item list, which is reported as
        // Optional.empty rather than an exception.
        if (response.getItems().isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(response.getItems().get(0));
        }
    }

    public Optional<Channel> getChannel(String channelId) throws IOException {
        // contentDetails is requested beside snippet because it holds the channel's related
        // playlists, which snippet lacks.
        YouTube.Channels.List listRequest = service.channels()
                .list("snippet,contentDetails").setId(channelId)
                .setMaxResults(1L);

        ChannelListResponse channelListResponse = listRequest.execute();
        // Treats both a response with no data at all and one whose item list is empty as not
        // found.
        if (channelListResponse.isEmpty() || channelListResponse.getItems().isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(channelListResponse.getItems().get(0));
        }
    }

    public ImmutableList<Playlist> getPlayListsFromChannels(String channelId) throws IOException {
        ImmutableList.Builder<Playlist> builder = new ImmutableList.Builder<>();
        // Fifty is the largest page size the API accepts here. A channel with 120 playlists
        // therefore takes three requests returning 50, 50 and 20.
        YouTube.Playlists.List listRequest = service.playlists().list("snippet")
                .setMaxResults(50L)
                .setChannelId(channelId);
        String nextPageToken = "";
        do {
            PlaylistListResponse response = listRequest.setPageToken(nextPageToken).execute();
            builder.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (!Strings.isNullOrEmpty(nextPageToken));
        return builder.build();
    }

    public ImmutableList<Playlist> getCreatedPlaylists() throws IOException {
        ImmutableList.Builder<Playlist> builder = new ImmutableList.Builder<>();
        // setMine selects playlists owned by the authorized account, so no channel id is needed.
        YouTube.Playlists.List listRequest = service.playlists().list("snippet")
                .setMine(true)
                .setMaxResults(50L);
        String nextPageToken = "";
        do {
            PlaylistListResponse response = listRequest.setPageToken(nextPageToken).execute();
            builder.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (!Strings.isNullOrEmpty(nextPageToken));
        return builder.build();
    }

    public ImmutableList<PlaylistItem> getPlaylistItems(String playlistId) throws IOException {
        ImmutableList.Builder<PlaylistItem> builder = new ImmutableList.Builder<>();
        // Requesting status beside snippet lets callers read each item's privacy state.
        YouTube.PlaylistItems.List listRequest = service.playlistItems().list("snippet,status")
                .setMaxResults(50L)
                .setPlaylistId(playlistId);

        String nextPageToken = "";
        do {
            PlaylistItemListResponse response = listRequest.setPageToken(nextPageToken).execute();
            builder.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (!Strings.isNullOrEmpty(nextPageToken));
        return builder.build();
    }

    /**
     * Blocks until the whole file has been sent. The response, including the new video's id, is
     * discarded.
     */
    public void upload(File mediaFile) throws IOException {
        // Create a new Video object to define the video metadata
        Video video = new Video();
        VideoSnippet snippet = new VideoSnippet();

        // Set the video title from the file name
        snippet.setTitle(getNameWithoutExtension(mediaFile.getName()));
        video.setSnippet(snippet);

        // Set the video's privacy status
        VideoStatus status = new VideoStatus();
        // Any viewer can find and play the video once processing ends.
        status.setPrivacyStatus("public");
        video.setStatus(status);

        // Wrap the file contents as upload media
        InputStreamContent mediaContent =
                new InputStreamContent("application/octet-stream",
                        new BufferedInputStream(new FileInputStream(mediaFile)));

        // Taking the length from the file size tells the upload how many bytes to send, which a
        // bare stream cannot report.
        mediaContent.setLength(mediaFile.length());

        // Create the video insertion request
        YouTube.Videos.Insert request = service.videos()
                .insert("snippet,status", video, mediaContent);

        // Execute the upload
        request.execute();
    }

    /**
     * Strips only the last extension, so "talk.final.mp4" gives "talk.final". When lastIndexOf
     * finds no dot it returns -1, and the name is then kept unchanged.
     */
    private static String getNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
    }
}
