/*
 * Performs the individual Exchange calls on email items, each inside the retry strategy and, once
 * retries give up, rethrown as EwsEmailClientException with the cause attached. The exception is
 * the package-private boolean markEmailAsRead, which reports failure by returning false. The
 * property set built in the constructor is reused by every loadEmail call, so loaded messages
 * carry first-class properties, an HTML body and the raw MIME content. Methods taking a message id
 * bind the item inside the retried block, so each attempt fetches it again before changing it.
 */
package com.dorsadex.odf.mail.ews;

import com.dorsadex.odf.mail.util.RetryStrategy;
import com.dorsadex.odf.mail.util.ThrowingRunnable;

import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

class EwsEmails {

    private final ExchangeService service;
    private final RetryStrategy retryStrategy;
    private final PropertySet emailPropertySet;

    EwsEmails(ExchangeService service, RetryStrategy retryStrategy) {
        this.service = service;
        this.retryStrategy = retryStrategy;

        // First-class properties alone omit the MIME content, so it is added explicitly below; any
        // failure there aborts construction with the client exception.
        emailPropertySet = new PropertySet(BasePropertySet.FirstClassProperties);
        emailPropertySet.setRequestedBodyType(BodyType.HTML);

        try {
            emailPropertySet.add(ItemSchema.MimeContent);
        } catch (Exception e) {
            throw new EwsEmailClientException("Unable to add MimeContent property to email property set", e);
        }
    }

    public List<Item> findItems(FolderId folderId, SearchFilter searchFilter, int batchSize) {
        try {
            // The batch size is the page size of a single request, so no further pages are
            // fetched.
            ItemView itemView = new ItemView(batchSize);
            // Ascending order means a capped page holds the oldest received items.
            itemView.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
            // The filter-less overload is chosen when no filter is given, since the filtered call
            // is only built with a non-null filter.
            return retryStrategy.applyTo(
                    searchFilter == null ?
                            () -> service.findItems(folderId, itemView).getItems() :
                            () -> service.findItems(folderId, searchFilter, itemView).getItems());
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to to find emails", e);
        }
    }

    public void loadEmail(EmailMessage emailMessage) {
        try {
            retryStrategy.applyTo(() -> emailMessage.load(emailPropertySet));
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to load email", e);
        }
    }

    /**
     * Swallows every failure and returns false, so the fetch stream can skip one message without
     * ending the whole stream.
     */
    boolean markEmailAsRead(EmailMessage emailMessage) {
        try {
            retryStrategy.applyTo(() -> {
                emailMessage.setIsRead(true);
                // AlwaysOverwrite writes the flag even if the server copy changed since it was
                // loaded.
                emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
            });
            return true;
        } catch (Exception e) {
            //TODO log exception
            return false;
        }
    }

    /**
     * Unlike the boolean variant, failures here propagate as exceptions to the caller.
     */
    public void markEmailAsRead(String messageId) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage emailMessage = EmailMessage.bind(service, new ItemId(messageId));
                emailMessage.setIsRead(true);
                emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to mark email as read", e);
        }
    }

    public void markEmailAsUnread(String messageId) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage emailMessage = EmailMessage.bind(service, new ItemId(messageId));
                emailMessage.setIsRead(false);
                emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to mark email as unread", e);
        }
    }

    public void deleteMessage(String messageId) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = EmailMessage.bind(service, new ItemId(messageId));
                // HardDelete removes the message permanently rather than moving it to Deleted
                // Items.
                email.delete(DeleteMode.HardDelete);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to delete email message", e);
        }
    }

    public void sendMessage(EmailMessage message) {
        try {
            // The cast fixes the functional type of the method reference passed to applyTo;
            // sendAndSaveCopy also stores a copy in Sent Items.
            retryStrategy.applyTo((ThrowingRunnable) message::sendAndSaveCopy);
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to send email message", e);
        }
    }

    public void moveMessage(String messageId, FolderId to) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = EmailMessage.bind(service, new ItemId(messageId));
                email.move(to);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to move email message", e);
        }
    }
}
