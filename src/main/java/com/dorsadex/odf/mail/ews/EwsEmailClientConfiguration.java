/*
 * Holds the settings the EWS client reads once in its constructor: endpoint address, login
 * credentials, Exchange protocol version and the retry strategy shared by the email and folder
 * helpers. Values are stored as given, without validation or null checks.
 */
package com.dorsadex.odf.mail.ews;

import com.dorsadex.odf.mail.util.RetryStrategy;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

public class EwsEmailClientConfiguration {

    /**
     * Must be a full URI string, since the client passes it to URI.create.
     */
    private final String host;
    private final String username;
    private final String password;
    private final ExchangeVersion exchangeVersion;
    private final RetryStrategy retryStrategy;

    public EwsEmailClientConfiguration(String host, String username, String password, ExchangeVersion exchangeVersion, RetryStrategy retryStrategy) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.exchangeVersion = exchangeVersion;
        this.retryStrategy = retryStrategy;

    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public ExchangeVersion getExchangeVersion() {
        return exchangeVersion;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }
}
