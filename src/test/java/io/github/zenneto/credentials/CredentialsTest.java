package io.github.zenneto.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.Credential;
import io.github.zenneto.StandInSignIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

class CredentialsTest {

    private static final String DRIVE = "https://www.googleapis.com/auth/drive";

    @Test
    void signsInOnceThenReturnsTheStoredCredential(@TempDir Path tokens) throws Exception {
        StandInSignIn.standIn();
        int signIns = StandInSignIn.signIns();
        Credential first = StandInSignIn.signIn("/jdoe_nyu_client_secret.json", tokens, DRIVE);
        assertEquals(signIns + 1, StandInSignIn.signIns());
        assertNotNull(first.getRefreshToken());
        assertTrue(Files.exists(tokens.resolve("StoredCredential")));

        Credential second = StandInSignIn.signIn("/jdoe_nyu_client_secret.json", tokens, DRIVE);
        assertEquals(signIns + 1, StandInSignIn.signIns());
        assertEquals(first.getAccessToken(), second.getAccessToken());
        assertEquals(first.getRefreshToken(), second.getRefreshToken());
    }
}
