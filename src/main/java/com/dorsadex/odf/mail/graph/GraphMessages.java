package com.dorsadex.odf.mail.graph;

import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;
import com.microsoft.graph.requests.MessageCollectionRequest;
import com.dorsadex.odf.mail.FetchOptions;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * Graph mailbox operations for a single user. Every Graph call goes through the retry strategy
 * with an error message naming the operation.
 */
@RequiredArgsConstructor
public class GraphMessages {

    private static final String NPE_MESSAGE = "Graph API request returned null";

    private final GraphServiceClient<Request> client;
    /**
     * Current user ID.
     */
    private final String userId;

    private final RetryStrategy retryStrategy;

    /**
     * Reads messages from the given folder using {@link FetchOptions} parameters.
     * If the fetch options request it, the returned messages are marked as read.
     *
     * @param folder       Email folder instance
     * @param searchFilter Search criteria string in O-DATA syntax
     * @param fetchOptions {@link FetchOptions} instance
     * @return Stream of messages
     */

    public Stream<Message> fetchMessages(MailFolder folder,
                                         String searchFilter,
                                         FetchOptions fetchOptions) {

        MessageCollectionRequest request = client.users(userId).mailFolders(folder.id).messages().buildRequest();

        // A null or blank filter is not sent, so the whole folder is listed.
        Optional.ofNullable(searchFilter).filter(StringUtils::isNotBlank).ifPresent(request::filter);
        // Only the first page is read, so the batch size, when set, caps how many messages one
        // call returns.
        fetchOptions.getBatchSize().ifPresent(request::top);

        // The non-null variant is used because the page is dereferenced right after.
        MessageCollectionPage messagePage = retryStrategy.applyToNonNull(
                request::get,
                NPE_MESSAGE,
                GraphEmailClientException.withMessage(userId, "Error trying to read emails from folder '%s'", folder.displayName)
        );

        // Marking as read happens lazily inside the filter, so only messages the caller actually
        // consumes get marked. markEmailAsRead never returns false, so no message is filtered out.
        return messagePage.getCurrentPage().stream()
                .filter(email -> !fetchOptions.isMarkAsRead() || markEmailAsRead(email.id));
    }

    /**
     * Marks mail item with given ID as read
     *
     * @param id Item ID
     * @return True if message was marked as read
     */
    public boolean markEmailAsRead(String id) {
        Message requestBody = new Message();
        requestBody.isRead = true;

        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().patch(requestBody),
                GraphEmailClientException.withMessage(userId, "Error trying to mark email '%s' as read", id)
        );

        // Always true so it can serve as a stream filter predicate. Failures come through the
        // retry strategy rather than a false result.
        return true;
    }

    /**
     * Marks mail item with given ID as unread
     *
     * @param id Item ID
     */
    public void markEmailAsUnread(String id) {
        Message requestBody = new Message();
        requestBody.isRead = false;

        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().patch(requestBody),
                GraphEmailClientException.withMessage(userId, "Error trying to mark email '%s' as unread", id)
        );
    }

    /**
     * Deletes mail item with given ID
     *
     * @param id Item ID
     */
    public void deleteMessage(String id) {
        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().delete(),
                GraphEmailClientException.withMessage(userId, "Error trying to delete email '%s'", id)
        );
    }

    /**
     * Moves mail item with given ID to the destination folder
     *
     * @param id          Item ID
     * @param destination Destination folder
     */

    public void moveMessage(String id, MailFolder destination) {
        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).move(
                        MessageMoveParameterSet.newBuilder()
                                .withDestinationId(destination.id)
                                .build()
                ).buildRequest().post(),
                GraphEmailClientException.withMessage(userId, "Error trying to move email '%s' to destination '%s'", id, destination.displayName)
        );
    }

    /**
     * Sends mail to the configured recipient list
     *
     * @param message     Mail message instance
     * @param attachments Message attachments
     */

    public void sendMessage(Message message, List<FileAttachment> attachments) {
        // Without attachments one sendMail call is enough. Otherwise a draft is created first to
        // obtain the id the attachment uploads need. Each attachment is posted, and the draft is
        // sent only after all uploads so it goes out complete.
        if (attachments.isEmpty()) {
            retryStrategy.applyTo(
                    () -> client.users(userId).sendMail(
                            UserSendMailParameterSet.newBuilder()
                                    .withMessage(message)
                                    .build()
                    ).buildRequest().post(),
                    GraphEmailClientException.withMessage(userId, "Error trying to send email")
            );
        } else {
            Message draft = retryStrategy.applyTo(
                    () -> client.users(userId).messages().buildRequest().post(message),
                    GraphEmailClientException.withMessage(userId, "Error trying to create draft email")
            );

            attachments.forEach(fileAttachment -> {
                retryStrategy.applyTo(
                        () -> client.users(userId).messages(draft.id).attachments().buildRequest().post(fileAttachment),
                        GraphEmailClientException.withMessage(userId, "Error trying to upload email attachment '%s'", fileAttachment.name)
                );
            });

            retryStrategy.applyTo(
                    () -> client.users(userId).messages(draft.id).send().buildRequest().post(),
                    GraphEmailClientException.withMessage(userId, "Error trying to send draft email")
            );
        }
    }
}
