/*
 * Finds and creates mail folders by display name in one user's mailbox. Finds work either at the
 * top level or among a parent's children. Each call goes through retryStrategy.applyToNonNull,
 * which treats a null response as a failure using NPE_MESSAGE and wraps errors with a message
 * naming the folder and the user.
 */
package com.dorsadex.odf.mail.graph;

import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.util.Optional;

import javax.annotation.Nonnull;

import okhttp3.Request;

public class GraphFolders {

    /**
     * Failure message used when a Graph request returns null instead of a page or folder.
     */
    private static final String NPE_MESSAGE = "Graph API request returned null";

    private final GraphServiceClient<Request> client;
    private final String userId;
    private final RetryStrategy retryStrategy;

    public GraphFolders(GraphServiceClient<Request> client, String userId, RetryStrategy retryStrategy) {
        this.client = client;
        this.userId = userId;
        this.retryStrategy = retryStrategy;
    }

    public Optional<MailFolder> getFolder(@Nonnull String name) {
        // Matches the display name exactly through an OData filter, with quotes doubled, so
        // "Bob's" becomes displayName eq 'Bob''s'.
        final MailFolderCollectionPage page = retryStrategy.applyToNonNull(
                () -> client.users(userId).mailFolders().buildRequest().filter(String.format("displayName eq '%s'", escapeFilterValue(name))).get(),
                NPE_MESSAGE,
                GraphEmailClientException.withMessage(userId, "Error trying to find folder '%s'", name));
        // Only the first returned page is examined. If several folders share the name, any one of
        // them is returned. No match gives an empty Optional.
        return page.getCurrentPage().stream().findAny();
    }

    public Optional<MailFolder> getChild(@Nonnull String parentFolderId, @Nonnull String childName) {
        final MailFolderCollectionPage page = retryStrategy.applyToNonNull(
                () -> client.users(userId).mailFolders(parentFolderId).childFolders().buildRequest()
                        .filter(String.format("displayName eq '%s'", escapeFilterValue(childName)))
                        .get(),
                NPE_MESSAGE,
                GraphEmailClientException.withMessage(userId, "Error trying to find folder '%s' inside folder '%s'", childName, parentFolderId));
        // Same rules as getFolder: only the first page is examined, and any one match is returned.
        return page.getCurrentPage().stream().findAny();
    }

    public MailFolder createChild(@Nonnull String parentFolderId, @Nonnull String childName) {
        // The new folder carries only its display name. The server assigns the id, which is read
        // from the returned folder.
        final MailFolder newChild = new MailFolder();
        newChild.displayName = childName;
        return retryStrategy.applyToNonNull(
                () -> client.users(userId).mailFolders(parentFolderId).childFolders().buildRequest().post(newChild),
                NPE_MESSAGE,
                GraphEmailClientException.withMessage(userId, "Error trying to create folder '%s' inside folder '%s'", childName, parentFolderId));
    }

    // Single quotes inside OData string literals are escaped by doubling them.
    private static String escapeFilterValue(String value) {
        // A null value is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

}
