/*
 * Produces a Google OAuth 2.0 credential for a desktop program. Client secrets are read from a
 * classpath resource, and an authorization-code flow is built on their own auth and token
 * addresses, with tokens kept in a folder. The installed-app helper then either returns the
 * credential already stored there or runs a browser sign-in that comes back through a local
 * callback server.
 */
package io.github.zenneto.credentials;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Set;

public class Credentials {

    /** Signs in at the client secrets' auth_uri and token_uri, or loads the credential stored before. */
    public static Credential create(String clientSecretsResource, String tokensDirectory, Set<String> scopes)
            throws IOException, GeneralSecurityException {
        final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // A resource name without a leading slash is looked up in this class's package. A missing
        // resource gives a null stream, and the call fails here.
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory, new InputStreamReader(
                Credentials.class.getResourceAsStream(clientSecretsResource), StandardCharsets.UTF_8));
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                GoogleNetHttpTransport.newTrustedTransport(), jsonFactory, clientSecrets, scopes)
                .setAuthorizationServerEncodedUrl(clientSecrets.getDetails().getAuthUri())
                .setTokenServerUrl(new GenericUrl(clientSecrets.getDetails().getTokenUri()))
                .setDataStoreFactory(new FileDataStoreFactory(new File(tokensDirectory)))
                .setAccessType("offline")
                .build();
        // With the fixed user key, one tokens folder holds one credential, and a later call with
        // the same folder reuses it.
        return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver.Builder().build()).authorize("user");
    }
}
