/*
 * Gets an OAuth credential with the full Drive scope and builds a DriveClient from it. It then
 * prints the name of each file the client returns for one ID, followed by each subdirectory it
 * returns for a second ID.
 */
package io.github.zenneto.examples;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableSet;

import io.github.zenneto.clients.DriveClient;
import io.github.zenneto.credentials.Credentials;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class DriveClientExample {

  public static void main(String[] args) throws GeneralSecurityException, IOException {
    // The arguments are a client-secret resource path, a token location and the set of scopes
    // requested.
    Credential credential = Credentials.create("/jdoe_nyu_client_secret.json", "tokens",
        ImmutableSet.of("https://www.googleapis.com/auth/drive"));
    DriveClient driveClient = new DriveClient(credential, "test");
    for (File file : driveClient.getFiles("1pfi50qVA4t7v6OD7c1QhN-qdza4uE8TC")) {
      System.out.println(file.getName());
    }

    // A second listing call takes a different ID from the one above.
    for (File file : driveClient.getSubDirectories("1R013mHpW_Sn0dlHqFAKC88tVLrHuHi8P")) {
      System.out.println(file.getName());
    }
  }
}
