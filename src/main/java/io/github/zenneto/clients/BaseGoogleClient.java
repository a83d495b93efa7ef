package io.github.zenneto.clients;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

public class BaseGoogleClient<T extends AbstractGoogleJsonClient> {

    /** When set, this system property replaces the root URL of all Google services, such as a stand-in's. */
    static final String ROOT_URL_PROPERTY = "google.api.rootUrl";

    private final Credential credential;
    private final String applicationName;

    BaseGoogleClient(Credential credential, String applicationName) {
        this.credential = credential;
        this.applicationName = applicationName;
    }

    /**
     * The property is read on every call, so it must be set before a client is constructed;
     * otherwise each service keeps its own default root URL.
     */
    static String rootUrl(String defaultRootUrl) {
        return System.getProperty(ROOT_URL_PROPERTY, defaultRootUrl);
    }
}
