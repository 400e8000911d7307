/*
 * Holds the API base URL and a flag saying whether all TLS certificates are accepted. It offers a
 * production preset, a developer preset that trusts all certificates, and a custom host that is
 * validated first.
 */
package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class NotifyApiConfig {
    @NonNull
    public final String apiHost;
    public final boolean trustAllCertificates;

    public NotifyApiConfig(@NonNull String apiHost, boolean trustAllCertificates) {
        this.apiHost = apiHost;
        this.trustAllCertificates = trustAllCertificates;
    }

    @NonNull
    public static NotifyApiConfig defaultConfig() {
        return new NotifyApiConfig("https://api.example/", false);
    }

    @NonNull
    public static NotifyApiConfig developerConfig() {
        return new NotifyApiConfig("https://dev.example:8080/", true);
    }

    @NonNull
    public static NotifyApiConfig customConfig(@NonNull String apiHost) {
        URL testUrl;
        boolean urlIsValid;
        // new URL rejects unknown or missing protocols, and toURI additionally rejects strings
        // that are not valid URI syntax.
        try {
            testUrl = new URL(apiHost);
            testUrl.toURI();
            urlIsValid = true;
        } catch (MalformedURLException | URISyntaxException | NullPointerException e) {
            urlIsValid = false;
        }
        if (urlIsValid) {
            // Ensures a trailing slash, so a value ending in "/api" becomes one ending in "/api/",
            // while a value already ending in "/" is kept as is.
            if (!apiHost.endsWith("/")) {
                apiHost = String.format("%s/", apiHost);
            }
            // Custom hosts never trust all certificates.
            return new NotifyApiConfig(apiHost, false);
        }
        throw new IllegalArgumentException(apiHost + " is not valid host");
    }

    @NonNull
    public String getApiHost() {
        return apiHost;
    }

    public boolean isTrustAllCertificates() {
        return trustAllCertificates;
    }
}
