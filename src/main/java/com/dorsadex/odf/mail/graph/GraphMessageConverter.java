/*
 * Converts mail messages and attachments between the ODF model and the Microsoft Graph SDK model,
 * in both directions. The outbound methods only copy fields into new Graph objects; attachments
 * are converted one at a time through toNativeAttachment rather than being embedded in the
 * message. The inbound toOdfMessage also uses the stored client to fetch the message's file
 * attachments and its raw MIME content for the given user, so it can issue up to two Graph
 * requests per message. The client is the only shared state.
 */
package com.dorsadex.odf.mail.graph;

import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.GraphServiceClient;
import com.dorsadex.odf.mail.OdfEmailAddress;
import com.dorsadex.odf.mail.OdfEmailAttachment;
import com.dorsadex.odf.mail.OdfEmailMessage;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

import org.apache.commons.io.IOUtils;

public class GraphMessageConverter {

    /**
     * Used only by the inbound path, to request attachments and MIME content; the outbound
     * conversions never touch it.
     */
    private final GraphServiceClient<Request> client;

    GraphMessageConverter(GraphServiceClient<Request> client) {
        this.client = client;
    }

    /**
     * {@link OdfEmailMessage}-to-native message conversion function.
     * Does not include attachments in the resulting message.
     *
     * @param odfMessage ODF email message representation
     * @return Internal email message representation
     */
    @SuppressWarnings("java:S3864")
    public Message toNativeMessageWithoutAttachments(OdfEmailMessage odfMessage) {
        Message nativeMessage = new Message();

        // An absent sender leaves from unset rather than assigning null.
        odfMessage.getFrom()
                .map(this::toNativeEmailAddress)
                .ifPresent(from -> nativeMessage.from = from);
        // Absent ODF recipients become empty lists, not null, in each of these four recipient
        // fields.
        nativeMessage.toRecipients = odfMessage.getTo().stream()
                .map(this::toNativeEmailAddress)
                .collect(Collectors.toList());
        nativeMessage.ccRecipients = odfMessage.getCc().stream()
                .map(this::toNativeEmailAddress)
                .collect(Collectors.toList());
        nativeMessage.bccRecipients = odfMessage.getBcc().stream()
                .map(this::toNativeEmailAddress)
                .collect(Collectors.toList());
        nativeMessage.replyTo = odfMessage.getReplyTo().stream()
                .map(this::toNativeEmailAddress)
                .collect(Collectors.toList());

        odfMessage.getSubject().ifPresent(subj -> nativeMessage.subject = subj);
        // An importance name such as "High" that is no Graph Importance fails the conversion.
        odfMessage.getImportance().ifPresent(importance -> nativeMessage.importance = Importance.valueOf(importance.toUpperCase(Locale.ROOT)));
        odfMessage.getText().ifPresent(text -> nativeMessage.body = toBody(text, BodyType.TEXT));
        // Runs after the text step, so when both bodies are present HTML wins: text "hi" plus html
        // "<b>hi</b>" yields an HTML body of "<b>hi</b>".
        odfMessage.getHtml().ifPresent(html -> nativeMessage.body = toBody(html, BodyType.HTML));
        return nativeMessage;
    }

    private Recipient toNativeEmailAddress(OdfEmailAddress odfEmailAddress) {
        Recipient recipient = new Recipient();
        recipient.emailAddress = new EmailAddress();
        // The ODF personal part maps to the Graph display name and the address string maps to
        // address.
        recipient.emailAddress.name = odfEmailAddress.getPersonal();
        recipient.emailAddress.address = odfEmailAddress.getAddress();
        return recipient;
    }

    private ItemBody toBody(String content, BodyType contentType) {
        ItemBody itemBody = new ItemBody();
        itemBody.content = content;
        itemBody.contentType = contentType;
        return itemBody;
    }

    /**
     * {@link OdfEmailAttachment} to native attachment conversion function.
     *
     * @param odfAttachment ODF attachment representation
     * @return Internal attachment representation
     */
    public FileAttachment toNativeAttachment(OdfEmailAttachment odfAttachment) {
        FileAttachment nativeAttachment = new FileAttachment();
        nativeAttachment.name = odfAttachment.getFileName();
        nativeAttachment.isInline = odfAttachment.isInline();
        nativeAttachment.contentId = odfAttachment.getContentId();
        nativeAttachment.contentType = odfAttachment.getMimeType();
        nativeAttachment.contentBytes = odfAttachment.getContent();
        // Graph reads the @odata.type tag to tell which attachment kind a posted object is, so
        // this marks it as a file attachment.
        nativeAttachment.oDataType = "microsoft.graph.FileAttachment";

        return nativeAttachment;
    }

    /**
     * Native-to-ODF message conversion function.
     *
     * @param nativeMessage Internal mail message representation
     * @param userId        Email user id
     * @return ODF email message
     */
    public OdfEmailMessage toOdfMessage(Message nativeMessage, String userId) {
        OdfEmailMessage.EmailMessageBuilder builder = OdfEmailMessage.builder();

        // Id, internet message id, subject and parent folder are copied as-is and may be null,
        // unlike the Optional-guarded fields below.
        builder.id(nativeMessage.id);
        builder.internetMessageId(nativeMessage.internetMessageId);
        builder.subject(nativeMessage.subject);

        // A sender without an emailAddress maps to null, which Optional.map turns into empty, so
        // builder.from is not called.
        Optional.ofNullable(nativeMessage.from).map(this::toOdfEmailAddress).ifPresent(builder::from);
        Optional.ofNullable(nativeMessage.toRecipients).map(this::toOdfEmailAddresses).ifPresent(builder::to);
        Optional.ofNullable(nativeMessage.ccRecipients).map(this::toOdfEmailAddresses).ifPresent(builder::cc);
        Optional.ofNullable(nativeMessage.replyTo).map(this::toOdfEmailAddresses).ifPresent(builder::replyTo);
        // String::valueOf gives the enum constant name, for example "HIGH".
        Optional.ofNullable(nativeMessage.importance).map(String::valueOf).ifPresent(builder::importance);

        Optional.ofNullable(nativeMessage.createdDateTime).map(OffsetDateTime::toZonedDateTime).ifPresent(builder::createdAt);
        Optional.ofNullable(nativeMessage.sentDateTime).map(OffsetDateTime::toZonedDateTime).ifPresent(builder::sentAt);
        Optional.ofNullable(nativeMessage.receivedDateTime).map(OffsetDateTime::toZonedDateTime).ifPresent(builder::receivedAt);

        // html is set only for HTML bodies, while the next step sets text from any body, so an
        // HTML body of "<p>x</p>" fills both html and text with "<p>x</p>".
        Optional.ofNullable(nativeMessage.body)
                .filter(body -> body.contentType == BodyType.HTML)
                .map(body -> body.content)
                .ifPresent(builder::html);
        Optional.ofNullable(nativeMessage.body)
                .map(body -> body.content)
                .ifPresent(builder::text);

        builder.parentFolder(nativeMessage.parentFolderId);
        // Each attachment is passed to the builder separately; the Graph request is made when
        // readOdfAttachments is called.
        readOdfAttachments(nativeMessage, userId).forEach(
                builder::attachments
        );

        // A failed MIME read throws GraphEmailClientException and aborts the whole conversion.
        readMimeContent(nativeMessage, userId).ifPresent(builder::emlFile);

        return builder.build();
    }

    /**
     * Safely reads {@link BaseCollectionPage} data.
     *
     * @param page {@link BaseCollectionPage} instance
     * @param <T>  type of entities inside provided page instance
     * @return List of entities in this page
     */
    public <T> List<T> readPage(BaseCollectionPage<T, ?> page) {
        // Returns only the entries of this page; further pages are not requested. A null page
        // yields an empty list.
        return page != null ? page.getCurrentPage() : Collections.emptyList();
    }

    private OdfEmailAddress toOdfEmailAddress(Recipient nativeAddress) {
        // Returns null when the recipient has no emailAddress, so callers must filter or
        // Optional-wrap the result.
        return Objects.nonNull(nativeAddress.emailAddress) ?
                OdfEmailAddress.of(nativeAddress.emailAddress.address, nativeAddress.emailAddress.name) : null;
    }

    private List<OdfEmailAddress> toOdfEmailAddresses(List<Recipient> addressCollection) {
        // Recipients without an address object are dropped, so a list of three with one missing
        // gives two entries.
        return addressCollection.stream().map(this::toOdfEmailAddress).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Stream<OdfEmailAttachment> readOdfAttachments(Message nativeMessage, String userId) {
        // A null hasAttachments counts as false, and without an id no request can be addressed, so
        // both cases skip the network call.
        if (Boolean.TRUE.equals(nativeMessage.hasAttachments) && (nativeMessage.id != null)) {
            // Only FileAttachment instances are kept; other attachment kinds returned by Graph are
            // dropped silently.
            return readPage(client.users(userId).messages(nativeMessage.id).attachments().buildRequest().get())
                    .stream()
                    .filter(FileAttachment.class::isInstance)
                    .map(FileAttachment.class::cast)
                    .map(this::toOdfAttachment);
        } else {
            return Stream.empty();
        }
    }

    private OdfEmailAttachment toOdfAttachment(FileAttachment nativeAttachment) {
        return new OdfEmailAttachment(
                nativeAttachment.name,
                nativeAttachment.contentBytes,
                nativeAttachment.contentType,
                Boolean.TRUE.equals(nativeAttachment.isInline),
                nativeAttachment.contentId,
                nativeAttachment.id
        );
    }

    private Optional<byte[]> readMimeContent(Message nativeMessage, String userId) {
        // Without a message id no request is made and the result is empty.
        if (nativeMessage.id != null) {
            // try-with-resources closes the response stream whether the read succeeds or throws.
            try (InputStream inputStream = client.users(userId).messages(nativeMessage.id).content().buildRequest().get()) {
                // A null response stream gives an empty result instead of an error.
                return inputStream != null ? Optional.of(IOUtils.toByteArray(inputStream)) : Optional.empty();
            } catch (IOException e) {
                throw new GraphEmailClientException("Unable to read message MIME content", e);
            }
        }
        return Optional.empty();
    }

}
