package io.github.zenneto.clients;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

public class BaseGoogleClient<T extends AbstractGoogleJsonClient> {

    private final Credential credential;
    private final String applicationName;

    BaseGoogleClient(Credential credential, String applicationName) {
        this.credential = credential;
        this.applicationName = applicationName;
    }
}
