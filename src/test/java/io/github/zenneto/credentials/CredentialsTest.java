/*
 * Checks that Credentials.create signs in only when the tokens folder holds no credential. The
 * sign-in count rises by one on the first call but not on the second, and both calls give the same
 * refresh token.
 */
package io.github.zenneto.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.client.auth.oauth2.Credential;
import com.google.common.collect.ImmutableSet;
import io.github.zenneto.StandInSignIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

class CredentialsTest {

    @Test
    void signsInOnceThenReturnsTheCredentialStoredInTheTokensFolder(@TempDir Path tokens) throws Exception {
        StandInSignIn.start();
        // This is a baseline, since other test classes in the same JVM may have signed in already.
        int signIns = StandInSignIn.signIns;
        ImmutableSet<String> scopes = ImmutableSet.of("https://www.googleapis.com/auth/drive");
        Credential first = Credentials.create("/jdoe_nyu_client_secret.json", tokens.toString(), scopes);
        assertEquals(signIns + 1, StandInSignIn.signIns);

        Credential second = Credentials.create("/jdoe_nyu_client_secret.json", tokens.toString(), scopes);
        assertEquals(signIns + 1, StandInSignIn.signIns);
        assertEquals(first.getRefreshToken(), second.getRefreshToken());
    }
}
