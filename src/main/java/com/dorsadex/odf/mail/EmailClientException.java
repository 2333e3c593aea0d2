/*
 * Base unchecked exception for client failures; the tests expect it, or a subclass, when a message
 * has no id or is already gone.
 */
package com.dorsadex.odf.mail;

/**
 * Parent of the clients' exceptions. Unchecked, since the clients throw it from methods with no
 * throws clause.
 */
public class EmailClientException extends RuntimeException {

    public EmailClientException(String message) {
        super(message);
    }

    public EmailClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
