/*
 * Converts mail messages in both directions between the library's OdfEmailMessage model and the
 * Exchange Web Services EmailMessage type. toNativeMessage copies the body, subject, addresses,
 * attachments, importance and read flag onto a new message bound to the shared ExchangeService.
 * toOdfMessage reads each property into a builder and fetches the message again from the server to
 * get a plain-text body. Each step runs through setOrThrow, getOrThrow or setOptionalOrThrow.
 * These helpers turn any checked or unchecked failure into an EwsEmailClientException whose text
 * names the step that failed, so the first failing property stops the whole conversion.
 */
package com.dorsadex.odf.mail.ews;

import com.dorsadex.odf.mail.MessageConverter;
import com.dorsadex.odf.mail.OdfEmailAddress;
import com.dorsadex.odf.mail.OdfEmailAttachment;
import com.dorsadex.odf.mail.OdfEmailMessage;
import com.dorsadex.odf.mail.util.ThrowingConsumer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

public class EwsMessageConverter implements MessageConverter<EmailMessage> {

    /**
     * The one service is used to create outgoing messages and to bind stored messages again when
     * their text body is read.
     */
    private final ExchangeService service;

    EwsMessageConverter(ExchangeService service) {
        this.service = service;
    }

    @Override
    public EmailMessage toNativeMessage(OdfEmailMessage msg) {
        // The EmailMessage constructor can throw a checked exception, so it goes through
        // getOrThrow like the setters below.
        EmailMessage nativeMsg = getOrThrow(() -> new EmailMessage(service), errorMessage("create new message"));
        // The body is built first, and only one body type is stored; see toNativeMessageBody for
        // how HTML and text are chosen.
        setOrThrow(() -> toNativeMessageBody(msg), nativeMsg::setBody, errorMessage("set message body"));
        setOptionalOrThrow(msg::getSubject, nativeMsg::setSubject, errorMessage("set email subject"));
        // Only the 'from' address goes through toNativeEmailAddress, which strips spaces. The
        // recipient lists below add the raw address string.
        setOptionalOrThrow(() -> msg.getFrom().map(this::toNativeEmailAddress), nativeMsg::setFrom, errorMessage("set 'from' address"));
        msg.getTo().forEach(recipient -> setOrThrow(recipient::getAddress,
                                                    address -> nativeMsg.getToRecipients().add(address),
                                                    errorMessage("set 'to' address")));
        msg.getAttachments().forEach(att -> {
            try {
                // The file name does two jobs: it is the attachment name, and for inline
                // attachments it is also the content id used below.
                FileAttachment nativeAttachment = nativeMsg.getAttachments().addFileAttachment(att.getFileName(), att.getContent());
                nativeAttachment.setIsInline(att.isInline());
                if(att.isInline()) {
                    // For inline attachments the content id is set to the file name and no MIME
                    // type is set. For other attachments the MIME type is set and no content id.
                    nativeAttachment.setContentId(att.getFileName());
                } else {
                    nativeAttachment.setContentType(att.getMimeType());
                }

            } catch (Exception e) {
                // The wrapping function is applied directly here because this lambda has several
                // checked calls and does not go through setOrThrow.
                throw errorMessage("set attachment").apply(e);
            }
        });
        msg.getCc().forEach(recipient -> setOrThrow(recipient::getAddress,
                                                    address -> nativeMsg.getCcRecipients().add(address),
                                                    errorMessage("set 'cc' address")));
        msg.getBcc().forEach(recipient -> setOrThrow(recipient::getAddress,
                                                     address -> nativeMsg.getBccRecipients().add(address),
                                                     errorMessage("set 'bcc' address")));
        msg.getReplyTo().forEach(recipient -> setOrThrow(recipient::getAddress,
                                                         address -> nativeMsg.getReplyTo().add(address),
                                                         errorMessage("set 'replyTo' address")));
        // The importance string must match an Importance constant name exactly, case included, or
        // valueOf throws and the error is wrapped. Strings produced by toOdfMessage, which stores
        // the enum's toString, always match.
        setOptionalOrThrow(msg::getImportance, importance -> nativeMsg.setImportance(Importance.valueOf(importance)), errorMessage("set importance"));
        // The model stores "unread" but EWS stores "read", so the flag is inverted: an unread
        // message of true becomes setIsRead(false).
        setOrThrow(msg::isUnread, unread -> nativeMsg.setIsRead(!unread), errorMessage("set read status"));
        return nativeMsg;
    }

    @Override
    public OdfEmailMessage toOdfMessage(EmailMessage nativeMessage) {
        OdfEmailMessage.EmailMessageBuilder builder = OdfEmailMessage.builder();
        // Each getter may throw when the property was not loaded with the message. The resulting
        // exception names the property, for example "Error while trying to retrieve subject".
        setOrThrow(() -> nativeMessage.getId().toString(), builder::id, errorMessage("retrieve id"));
        setOrThrow(nativeMessage::getInternetMessageId, builder::internetMessageId, errorMessage("retrieve internetMessageId"));
        setOrThrow(nativeMessage::getSubject, builder::subject, errorMessage("retrieve subject"));
        setOrThrow(() -> toOdfEmailAddress(nativeMessage.getFrom()), builder::from, errorMessage("retrieve 'from' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getToRecipients()), builder::to, errorMessage("retrieve 'to' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getCcRecipients()), builder::cc, errorMessage("retrieve 'cc' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getBccRecipients()), builder::bcc, errorMessage("retrieve 'bcc' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getReplyTo()), builder::replyTo, errorMessage("retrieve 'replyTo' address"));
        setOrThrow(() -> nativeMessage.getImportance().toString(), builder::importance, errorMessage("retrieve importance"));
        // The java.util.Date is turned into an instant through its epoch milliseconds and placed
        // in UTC (zone "Z"); getTime() of 0 gives the epoch instant at offset Z.
        setOrThrow(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(nativeMessage.getDateTimeCreated().getTime()), ZoneId.of("Z")), builder::createdAt, errorMessage("retrieve created date"));
        setOrThrow(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(nativeMessage.getDateTimeSent().getTime()), ZoneId.of("Z")), builder::sentAt, errorMessage("retrieve sent date"));
        setOrThrow(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(nativeMessage.getDateTimeReceived().getTime()), ZoneId.of("Z")), builder::receivedAt, errorMessage("retrieve received date"));
        // builder.html is called only when the stored body is HTML. A text-only message leaves the
        // html field unset, and its content comes only from the text step below.
        setOrThrow(nativeMessage::getBody, body -> {
            if(body.getBodyType() == BodyType.HTML) {
                builder.html(body.toString());
            }
        }, errorMessage("retrieve message body as html"));
        // A second request binds the same message id with a property set asking for a Text body,
        // so the server returns a plain-text rendering. This costs one extra server round trip for
        // each converted message, and the message must already have an id.
        setOrThrow(() -> {
            PropertySet textPropertySet = new PropertySet(BasePropertySet.FirstClassProperties);
            textPropertySet.setRequestedBodyType(BodyType.Text);
            EmailMessage textMsg = EmailMessage.bind(service, nativeMessage.getId(), textPropertySet);
            MessageBody body = textMsg.getBody();
            return body.toString();
        }, builder::text, errorMessage("retrieve message body as text"));
        setOrThrow(() -> nativeMessage.getParentFolderId().toString(), builder::parentFolder, errorMessage("retrieve parent folder"));
        // Attachment content is loaded one by one inside toOdfAttachments, which can add one
        // request per file attachment.
        setOrThrow(() -> toOdfAttachments(nativeMessage), builder::attachments, errorMessage("retrieve attechments"));
        setOrThrow(() -> nativeMessage.getMimeContent().getContent(), builder::emlFile, errorMessage("retrieve eml file"));

        return builder.build();
    }

    /**
     * The text is set first, with an empty string when absent. If HTML is present it replaces the
     * text and switches the type to HTML, so a message with both keeps only the HTML.
     */
    private MessageBody toNativeMessageBody(OdfEmailMessage odfEmailMessage) {
        MessageBody messageBody = new MessageBody();
        messageBody.setText(odfEmailMessage.getText().orElse(""));
        odfEmailMessage.getHtml()
                       .ifPresent(html -> {
                           messageBody.setBodyType(BodyType.HTML);
                           messageBody.setText(html);
                       });
        return messageBody;
    }

    private EmailAddress toNativeEmailAddress(OdfEmailAddress odfEmailAddress) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(odfEmailAddress.getAddress()
                                               .replace(" ", ""));
        return emailAddress;
    }

    private List<OdfEmailAddress> toOdfEmailAddresses(EmailAddressCollection addressCollection) {
        return addressCollection.getItems()
                                .stream()
                                .map(this::toOdfEmailAddress)
                                .collect(Collectors.toList());
    }

    private OdfEmailAddress toOdfEmailAddress(EmailAddress nativeAddress) {
        return OdfEmailAddress.of(nativeAddress.getAddress(), nativeAddress.getName());
    }

    /**
     * Attachments keep the message's order. Any failure propagates to the caller, which here is
     * the setOrThrow in toOdfMessage.
     */
    protected List<OdfEmailAttachment> toOdfAttachments(EmailMessage nativeMessage) throws Exception {
        List<OdfEmailAttachment> result = new ArrayList<>();
        for (Attachment attachment : nativeMessage.getAttachments()) {
            result.add(toOdfAttachment(attachment));
        }
        return result;
    }

    private OdfEmailAttachment toOdfAttachment(Attachment nativeAttachment) throws Exception {
        // Defaults for any attachment that is not a FileAttachment: empty content and a null
        // content type, while name, inline flag, content id and id are still copied.
        byte[] content = new byte[0];
        String contentType = null;
        if(nativeAttachment instanceof FileAttachment) {
            FileAttachment fileAttachment = (FileAttachment)nativeAttachment;
            // load() fetches the attachment content from the server; getContent is read only after
            // it.
            fileAttachment.load();
            content = fileAttachment.getContent();
            contentType = fileAttachment.getContentType();
        }
        return new OdfEmailAttachment(nativeAttachment.getName(),
                                      content,
                                      contentType,
                                      nativeAttachment.getIsInline(),
                                      nativeAttachment.getContentId(),
                                      nativeAttachment.getId());
    }

    /**
     * Produces a wrapper rather than an exception so the helpers can wrap whatever failure occurs,
     * for example "Error while trying to set importance" with the cause attached.
     */
    private Function<Exception, EwsEmailClientException> errorMessage(String message) {
        return e -> new EwsEmailClientException("Error while trying to " + message, e);
    }

    /**
     * Failures in both the supplier and the consumer are caught, including runtime exceptions, and
     * rethrown through wrapWith.
     */
    private <T> void setOrThrow(Callable<T> supplier,
                                ThrowingConsumer<T> consumer,
                                Function<? super Exception, ? extends RuntimeException> wrapWith) {
        try {
            consumer.accept(supplier.call());
        } catch (Exception e) {
            throw wrapWith.apply(e);
        }
    }

    private <T> T getOrThrow(Callable<T> supplier, Function<? super Exception, ? extends RuntimeException> wrapWith) {
        try {
            return supplier.call();
        } catch (Exception e) {
            throw wrapWith.apply(e);
        }
    }

    /**
     * Wraps failures from the supplier and the consumer with the same function. An empty Optional
     * skips the consumer, so an absent value leaves the target property unchanged.
     */
    private <T> void setOptionalOrThrow(Callable<Optional<T>> supplier,
                                        ThrowingConsumer<T> consumer,
                                        Function<? super Exception, ? extends RuntimeException> wrapWith) {
        Optional<T> value;
        try {
            value = supplier.call();
        } catch (Exception e) {
            throw wrapWith.apply(e);
        }
        value.ifPresent(t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                // Throwing from inside ifPresent works only because wrapWith returns a
                // RuntimeException.
                throw wrapWith.apply(e);
            }
        });
    }
}
