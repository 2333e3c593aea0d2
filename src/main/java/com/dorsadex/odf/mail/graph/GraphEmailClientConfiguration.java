/*
 * Holds the settings GraphEmailClient reads when it is built: app credentials (client id, secret,
 * tenant), the token scope endpoint, the mailbox user id, the retry strategy, the debug-logging
 * switch and an optional service root. Values are stored exactly as given, with no validation.
 */
package com.dorsadex.odf.mail.graph;

import com.dorsadex.odf.mail.util.RetryStrategy;

public class GraphEmailClientConfiguration {
    /**
     * Used as the single token scope for the credential-based auth provider.
     */
    private final String endpoint;
    private final String clientId;
    private final String clientSecret;
    private final String tenantId;
    /**
     * Identifies the mailbox that every Graph request targets, and is appended to error messages.
     */
    private String userId;
    private final RetryStrategy retryStrategy;
    private final boolean debugLogging;
    /**
     * The Graph service root the client talks to, e.g. http://localhost:8081/v1.0; null keeps the
     * SDK's default.
     */
    private final String serviceRoot;

    public GraphEmailClientConfiguration(String endpoint, String clientId, String clientSecret, String tenantId, String userId, RetryStrategy retryStrategy, boolean debugLogging) {
        // Delegates with a null service root, so the client keeps the SDK's default.
        this(endpoint, clientId, clientSecret, tenantId, userId, retryStrategy, debugLogging, null);
    }

    public GraphEmailClientConfiguration(String endpoint, String clientId, String clientSecret, String tenantId, String userId, RetryStrategy retryStrategy, boolean debugLogging, String serviceRoot) {
        this.serviceRoot = serviceRoot;
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tenantId = tenantId;
        this.userId = userId;
        this.retryStrategy = retryStrategy;
        this.debugLogging = debugLogging;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public String getServiceRoot() {
        return serviceRoot;
    }
}
