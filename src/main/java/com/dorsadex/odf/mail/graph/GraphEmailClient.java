/*
 * Implements the email client on Microsoft Graph for a single user. The constructor builds a
 * client authenticated with a client id, secret and tenant, then shares that client, the user id
 * and the retry strategy with the folder, message and converter helpers. Every fetch variant
 * becomes one OData filter string passed to fetchMessages: the folder is resolved first, matching
 * messages are streamed, and each message is converted to OdfEmailMessage. Delete, mark and move
 * need the message's id and throw GraphEmailClientException before any request when it is absent.
 */
package com.dorsadex.odf.mail.graph;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.dorsadex.odf.mail.EmailFolder;
import com.dorsadex.odf.mail.FetchOptions;
import com.dorsadex.odf.mail.Odf2EmailClient;
import com.dorsadex.odf.mail.OdfEmailMessage;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

public class GraphEmailClient implements Odf2EmailClient {

    private final GraphServiceClient<Request> client;
    private final String userId;
    private final RetryStrategy retryStrategy;

    private final GraphMessageConverter messageConverter;
    private final GraphFolders graphFolders;
    private final GraphMessages graphMessages;
    private final MailFolderResolver mailFolderResolver;

    public GraphEmailClient(GraphEmailClientConfiguration configuration) {

        final ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                .clientId(configuration.getClientId())
                .clientSecret(configuration.getClientSecret())
                .tenantId(configuration.getTenantId())
                .build();

        // The token scope list holds only the configured endpoint.
        final TokenCredentialAuthProvider authProvider =
                new TokenCredentialAuthProvider(Collections.singletonList(configuration.getEndpoint()), credential);

        final DefaultLogger logger = new DefaultLogger();
        // Debug logging enables DEBUG output; otherwise only errors are logged.
        logger.setLoggingLevel(configuration.isDebugLogging() ? LoggerLevel.DEBUG : LoggerLevel.ERROR);

        client = GraphServiceClient.builder().authenticationProvider(authProvider).logger(logger).buildClient();
        // The service root is replaced only when configured; null keeps the SDK default.
        Optional.ofNullable(configuration.getServiceRoot()).ifPresent(client::setServiceRoot);
        userId = configuration.getUserId();
        retryStrategy = configuration.getRetryStrategy();

        messageConverter = new GraphMessageConverter(client);
        graphFolders = new GraphFolders(client, userId, retryStrategy);
        graphMessages = new GraphMessages(client, userId, retryStrategy);
        // The resolver depends on graphFolders, so it has to be built after it.
        mailFolderResolver = new MailFolderResolver(graphFolders);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, FetchOptions fetchOptions) {
        // An empty filter string is passed for the unfiltered fetch.
        return fetchMessages(folder, "", fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        // Quotes in the subject are doubled: "Bob's" produces the filter subject eq 'Bob''s'.
        return fetchMessages(folder, String.format("subject eq '%s'", escapeFilterValue(subject)), fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessages(EmailFolder folder, FetchOptions fetchOptions) {
        return fetchMessages(folder, "isRead ne true", fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        return fetchMessages(folder, String.format("isRead ne true and subject eq '%s'", escapeFilterValue(subject)), fetchOptions);
    }

    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, String searchFilter, FetchOptions fetchOptions) {
        // When the folder cannot be resolved (and is not created), the result is an empty stream
        // rather than an error.
        final Optional<MailFolder> mailFolder = mailFolderResolver.resolve(folder, fetchOptions.isCreatePathIfAbsent());
        return mailFolder
                .map(resolvedFolder -> graphMessages.fetchMessages(resolvedFolder, searchFilter, fetchOptions))
                .orElseGet(Stream::empty)
                .map(message -> messageConverter.toOdfMessage(message, userId));
    }

    @Override
    public void removeMessage(OdfEmailMessage message) {
        final String messageId = message.getId().orElseThrow(() -> new GraphEmailClientException("OdfEmailMessage id is not set"));
        graphMessages.deleteMessage(messageId);
    }

    @Override
    public void sendMessage(OdfEmailMessage message) {
        // The message is converted without attachments, and getAllAttachments is converted
        // separately, so graphMessages receives the two apart.
        graphMessages.sendMessage(messageConverter.toNativeMessageWithoutAttachments(message),
                message.getAllAttachments().stream().map(messageConverter::toNativeAttachment).collect(Collectors.toList()));
    }

    @Override
    public void markMessageAsRead(OdfEmailMessage message) {
        graphMessages.markEmailAsRead(message.getId().orElseThrow(() -> new GraphEmailClientException("OdfEmailMessage id is not set")));
    }

    @Override
    public void markMessageAsUnread(OdfEmailMessage message) {
        graphMessages.markEmailAsUnread(message.getId().orElseThrow(() -> new GraphEmailClientException("OdfEmailMessage id is not set")));
    }

    @Override
    public void moveMessage(OdfEmailMessage message, EmailFolder destination) {
        final String messageId = message.getId().orElseThrow(() -> new GraphEmailClientException("OdfEmailMessage id is not set"));
        // Passing true lets the resolver create the destination path. An exception is thrown only
        // if it still yields no folder.
        MailFolder folder = mailFolderResolver.resolve(destination, true)
                .orElseThrow(() -> new GraphEmailClientException(String.format("Unable to resolve email folder '%s'", destination)));
        graphMessages.moveMessage(messageId, folder);
    }

    // Single quotes inside OData string literals are escaped by doubling them.
    private static String escapeFilterValue(String value) {
        // A null value is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

}
