package io.github.zenneto;

import com.google.api.client.auth.oauth2.Credential;
import com.google.common.collect.ImmutableSet;
import io.github.zenneto.credentials.Credentials;
import io.github.zenneto.stubs.GoogleStandIn;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;

/**
 * Starts the stand-in in stubs/ once for all tests, on the port its client-secrets files name, points the
 * clients at it, and answers each printed sign-in address as a browser would.
 */
public final class StandInSignIn {

    private static final String ROOT_URL = "http://localhost:8765/";
    private static GoogleStandIn standIn;
    private static int signIns;

    public static synchronized GoogleStandIn standIn() throws IOException {
        if (standIn == null) {
            standIn = GoogleStandIn.start(8765, "stubs/data.json");
            System.setProperty("google.api.rootUrl", ROOT_URL);
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    super.println(line);
                    if (line.trim().startsWith(ROOT_URL + "o/oauth2/auth")) {
                        signIns++;
                        try (var page = new URL(line.trim()).openStream()) {
                            page.readAllBytes();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
            });
        }
        return standIn;
    }

    public static int signIns() {
        return signIns;
    }

    public static Credential signIn(String clientSecretsResource, Path tokensDirectory, String scope)
            throws Exception {
        standIn();
        return Credentials.create(clientSecretsResource, tokensDirectory.toString(), ImmutableSet.of(scope));
    }
}
