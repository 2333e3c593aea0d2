/*
 * Exception type for Graph mail failures. withMessage builds wrapping functions for the retry
 * strategy's error handling.
 */
package com.dorsadex.odf.mail.graph;

import com.dorsadex.odf.mail.EmailClientException;

import java.util.function.Function;

public class GraphEmailClientException extends EmailClientException {

    public GraphEmailClientException(String message) {
        super(message);
    }

    public GraphEmailClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The pattern is formatted with args and the user id is appended: ("u1", "find '%s'", "Inbox")
     * produces "find 'Inbox' (u1)".
     */
    public static Function<Exception, GraphEmailClientException> withMessage(String userId, String message, Object... args) {
        return e -> new GraphEmailClientException(String.format(message, args) + String.format(" (%s)", userId), e);
    }

}
