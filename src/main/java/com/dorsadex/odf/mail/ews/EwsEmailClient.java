/*
 * Adapts the generic email client interface to Exchange Web Services: the constructor builds one
 * ExchangeService and shares it with a message helper, a folder helper and a converter. Every
 * fetch variant funnels into the three-argument fetchMessages, which differs only by the search
 * filter it is given. Fetching resolves the folder path to a FolderId, lists items oldest first,
 * keeps only email messages, loads each one fully, optionally marks it read and converts it to the
 * generic message type. Single-message operations need the message id and throw
 * EwsEmailClientException when it is absent.
 */
package com.dorsadex.odf.mail.ews;

import com.dorsadex.odf.mail.EmailFolder;
import com.dorsadex.odf.mail.FetchOptions;
import com.dorsadex.odf.mail.MessageConverter;
import com.dorsadex.odf.mail.Odf2EmailClient;
import com.dorsadex.odf.mail.OdfEmailMessage;

import java.net.URI;
import java.util.List;
import java.util.stream.Stream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

public class EwsEmailClient implements Odf2EmailClient {

    private final ExchangeService service;
    private final EwsEmails ewsEmails;
    private final EwsFolders ewsFolders;
    private final MessageConverter<EmailMessage> messageConverter;

    /**
     * Both helpers receive the same retry strategy instance; the host string must parse as a URI
     * or URI.create throws IllegalArgumentException here.
     */
    public EwsEmailClient(EwsEmailClientConfiguration ewsEmailClientConfiguration) {
        this.service = new ExchangeService(ewsEmailClientConfiguration.getExchangeVersion());
        service.setUrl(URI.create(ewsEmailClientConfiguration.getHost()));
        service.setCredentials(new WebCredentials(ewsEmailClientConfiguration.getUsername(), ewsEmailClientConfiguration.getPassword()));
        this.ewsEmails = new EwsEmails(service, ewsEmailClientConfiguration.getRetryStrategy());
        this.ewsFolders = new EwsFolders(service, ewsEmailClientConfiguration.getRetryStrategy());
        this.messageConverter = new EwsMessageConverter(service);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, FetchOptions fetchOptions) {
        // A null filter makes the item search run without any restriction, so every item in the
        // folder is a candidate.
        return fetchMessages(folder, null, fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        return fetchMessages(folder, new SearchFilter.IsEqualTo(ItemSchema.Subject, subject), fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessages(EmailFolder folder, FetchOptions fetchOptions) {
        // Matches only messages whose IsRead flag is false.
        return fetchMessages(folder, new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false), fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        return fetchMessages(
                folder,
                new SearchFilter.SearchFilterCollection(
                        LogicalOperator.And,
                        new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false),
                        new SearchFilter.IsEqualTo(ItemSchema.Subject, subject)
                ),
                fetchOptions
        );
    }

    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, SearchFilter searchFilter, FetchOptions fetchOptions) {
        // With createPathIfAbsent set, missing folders along the path are created instead of
        // causing an exception.
        FolderId folderId = ewsFolders.resolve(folder, fetchOptions.isCreatePathIfAbsent());

        // Without a batch size, Integer.MAX_VALUE is the page size; with 10, only the 10 oldest
        // matching items come back, since one page is requested sorted by received time.
        List<Item> items = ewsEmails.findItems(folderId, searchFilter, fetchOptions.getBatchSize().orElse(Integer.MAX_VALUE));

        // The item list is fetched eagerly, but loading, marking and converting happen lazily, one
        // element at a time, as the caller consumes the stream.
        return items.stream()
                .filter(EmailMessage.class::isInstance)
                .map(EmailMessage.class::cast)
                .map(this::loadEmail)
                .filter(email -> !fetchOptions.isMarkAsRead() || ewsEmails.markEmailAsRead(email))
                .map(messageConverter::toOdfMessage);
    }

    @Override
    public void removeMessage(OdfEmailMessage message) {
        String messageId = message.getId().orElseThrow(() ->
                new EwsEmailClientException("OdfEmailMessage id is not set"));
        ewsEmails.deleteMessage(messageId);
    }

    @Override
    public void sendMessage(OdfEmailMessage message) {
        ewsEmails.sendMessage(messageConverter.toNativeMessage(message));
    }

    @Override
    public void markMessageAsRead(OdfEmailMessage message) {
        ewsEmails.markEmailAsRead(message.getId().orElseThrow(() ->
                new EwsEmailClientException("OdfEmailMessage id is not set")));
    }

    @Override
    public void markMessageAsUnread(OdfEmailMessage message) {
        ewsEmails.markEmailAsUnread(message.getId().orElseThrow(() ->
                new EwsEmailClientException("OdfEmailMessage id is not set")));
    }

    @Override
    public void moveMessage(OdfEmailMessage message, EmailFolder destination) {
        String messageId = message.getId().orElseThrow(() ->
                new EwsEmailClientException("OdfEmailMessage id is not set"));
        // Unlike fetching, a move always creates the destination path if it is missing.
        FolderId folderId = ewsFolders.resolve(destination, true);
        ewsEmails.moveMessage(messageId, folderId);
    }

    /**
     * Returns its argument so the server-side load can be used as a stream mapping step.
     */
    private EmailMessage loadEmail(EmailMessage emailMessage) {
        ewsEmails.loadEmail(emailMessage);
        return emailMessage;
    }
}
