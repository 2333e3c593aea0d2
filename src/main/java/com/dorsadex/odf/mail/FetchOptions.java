/*
 * Immutable fetch settings built with Lombok's builder; a boolean that is not set is false, and a
 * batch size that is not set is null.
 */
package com.dorsadex.odf.mail;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

/**
 * Options of a fetch: batchSize caps how many messages come back (none: no cap), markAsRead marks
 * each message read as the stream is consumed, createPathIfAbsent creates missing folders of the
 * path.
 */
@Getter
@Builder
public class FetchOptions {

    /**
     * Boxed, so that "no cap" (null) differs from any number.
     */
    private final Integer batchSize;
    private final boolean markAsRead;
    private final boolean createPathIfAbsent;

    /**
     * Wraps the field, so callers see an empty Optional rather than null when no cap was set.
     */
    public Optional<Integer> getBatchSize() {
        return Optional.ofNullable(batchSize);
    }
}
