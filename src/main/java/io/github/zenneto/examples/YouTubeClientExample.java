/*
 * Gets an OAuth credential limited to the YouTube upload scope and passes one local video file to
 * YouTubeClient.upload. Because main declares throws Exception, any failure ends the program.
 */
package io.github.zenneto.examples;

import com.google.api.client.auth.oauth2.Credential;
import com.google.common.collect.ImmutableSet;

import io.github.zenneto.clients.YouTubeClient;
import io.github.zenneto.credentials.Credentials;

import java.io.File;

public class YouTubeClientExample {


  public static void main(String[] args) throws Exception {
    Credential credential = Credentials.create("/jdoepsp_client_secret.json", "jdoepsp_tokens",
        ImmutableSet.of("https://www.googleapis.com/auth/youtube.upload"));
    YouTubeClient youTubeClient = new YouTubeClient(credential, "test");

    // The path is absolute and tied to one machine's file system.
    File mediaFile = new File("/Users/jdoe/Desktop/AutoChess/DOTA AUTO CHESS - 3 STAR PUDGE, DRAGON KNIGHT AS 6 UNDEAD VS SHAMANS AND WARLOCKS.mp4");
    youTubeClient.upload(mediaFile);

  }

}
