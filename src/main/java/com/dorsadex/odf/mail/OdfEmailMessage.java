/*
 * Message model built with a Lombok builder and read through getters. Fields the server fills in
 * are null on a message built for sending: id, internetMessageId, parentFolder, dates and emlFile.
 * Single values come back as Optionals, while lists are never null. remove, mark and move need the
 * id, so only fetched messages can go to those calls.
 */
package com.dorsadex.odf.mail;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * A mail message as both clients see it: built by a caller to be sent, or read from the server
 * with its id, parent folder, dates and raw MIME (EML).
 */
@Getter
@Builder(builderClassName = "EmailMessageBuilder")
public class OdfEmailMessage {

    private final String id;
    private final String internetMessageId;
    private final String subject;
    private final OdfEmailAddress from;
    /**
     * Builder.Default keeps an unset recipient list empty rather than null, so callers can read
     * getTo().get(0) or stream the lists without null checks.
     */
    @Builder.Default
    private final List<OdfEmailAddress> to = Collections.emptyList();
    @Builder.Default
    private final List<OdfEmailAddress> cc = Collections.emptyList();
    @Builder.Default
    private final List<OdfEmailAddress> bcc = Collections.emptyList();
    @Builder.Default
    private final List<OdfEmailAddress> replyTo = Collections.emptyList();
    /**
     * An importance name such as "High".
     */
    private final String importance;
    private final ZonedDateTime createdAt;
    private final ZonedDateTime sentAt;
    private final ZonedDateTime receivedAt;
    private final String html;
    private final String text;
    private final String parentFolder;
    /**
     * All attachments, inline ones included.
     */
    @Singular("attachments")
    private final List<OdfEmailAttachment> attachments;
    /**
     * The whole message as raw MIME bytes; the shared tests find its Message-ID header in it.
     */
    private final byte[] emlFile;
    /**
     * A primitive boolean, so a message built for sending reads as not unread.
     */
    private final boolean unread;

    /**
     * These Optional getters take the place of the ones Lombok would generate for the same fields.
     * The other fields keep plain getters that may return null.
     */
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public Optional<String> getSubject() {
        return Optional.ofNullable(subject);
    }

    public Optional<OdfEmailAddress> getFrom() {
        return Optional.ofNullable(from);
    }

    public Optional<String> getImportance() {
        return Optional.ofNullable(importance);
    }

    public Optional<String> getHtml() {
        return Optional.ofNullable(html);
    }

    public Optional<String> getText() {
        return Optional.ofNullable(text);
    }

    /**
     * The same list that the Lombok getter getAttachments returns.
     */
    public List<OdfEmailAttachment> getAllAttachments() {
        return attachments;
    }
}
