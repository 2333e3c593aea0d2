/*
 * Common interface of the EWS and Graph clients, so callers and the shared tests can drive either
 * one the same way.
 */
package com.dorsadex.odf.mail;

import java.util.stream.Stream;

/**
 * A mail client for one mailbox: fetching messages of a folder path, and sending, removing,
 * marking and moving messages.
 */
public interface Odf2EmailClient {

    /**
     * Messages of the folder path, oldest first, as the shared tests expect; the options cap the
     * count, mark messages read and create missing folders.
     */
    Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, FetchOptions fetchOptions);

    Stream<OdfEmailMessage> fetchMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions);

    Stream<OdfEmailMessage> fetchUnreadMessages(EmailFolder folder, FetchOptions fetchOptions);

    /**
     * Unread messages with exactly this subject; a subject with a quote must still match.
     */
    Stream<OdfEmailMessage> fetchUnreadMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions);

    /**
     * The message must have been fetched, since its id picks the server item; with no id, or an
     * item already removed, the shared tests expect an EmailClientException.
     */
    void removeMessage(OdfEmailMessage message);

    void sendMessage(OdfEmailMessage message);

    void markMessageAsRead(OdfEmailMessage message);

    void markMessageAsUnread(OdfEmailMessage message);

    /**
     * Destination folders that are missing are created by the EWS client; the Graph client fails
     * when the top folder is missing.
     */
    void moveMessage(OdfEmailMessage message, EmailFolder destination);
}
