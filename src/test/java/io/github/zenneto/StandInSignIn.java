/*
 * Lets tests sign in without a person. The first start launches GoogleStandIn on port 8765 with
 * stubs/data.json and wraps standard output. Any printed line starting with the root address is
 * counted in signIns and fetched, and its redirect carries the code to the waiting local receiver.
 */
package io.github.zenneto;

import com.google.api.client.auth.oauth2.Credential;
import com.google.common.collect.ImmutableSet;
import io.github.zenneto.credentials.Credentials;
import io.github.zenneto.stubs.GoogleStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;

/** Starts the stand-in once, points the clients at it, and answers sign-in addresses as a browser. */
public final class StandInSignIn {

    private static final String ROOT_URL = "http://localhost:8765/";
    public static int signIns;

    public static void start() throws IOException {
        // setProperty returns the old value, so only the first call in a JVM starts the server.
        if (System.setProperty("google.api.rootUrl", ROOT_URL) != null) {
            return;
        }
        GoogleStandIn.start(8765, "stubs/data.json");
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.trim().startsWith(ROOT_URL)) {
                    signIns++;
                    try (InputStream page = new URL(line.trim()).openStream()) {
                        page.readAllBytes();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        });
    }

    public static Credential signIn(String clientSecretsResource, String scope) throws Exception {
        start();
        // A fresh temporary tokens folder means nothing stored is found, so each call signs in
        // anew.
        return Credentials.create(clientSecretsResource, Files.createTempDirectory("tokens").toString(),
                ImmutableSet.of(scope));
    }
}
