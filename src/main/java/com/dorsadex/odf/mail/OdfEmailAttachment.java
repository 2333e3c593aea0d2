/*
 * Immutable attachment value; the id is null on attachments built for sending and content holds
 * the raw bytes.
 */
package com.dorsadex.odf.mail;

import lombok.Value;

/**
 * A file attachment with its content. An inline one is referred to from an HTML body by its
 * content id.
 */
@Value
public class OdfEmailAttachment {

    String fileName;
    byte[] content;
    String mimeType;
    boolean inline;
    String contentId;
    String id;
}
