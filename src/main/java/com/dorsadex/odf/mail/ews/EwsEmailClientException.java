/*
 * Thrown by the EWS client for missing message ids and wrapped Exchange call failures, carrying
 * the cause when known.
 */
package com.dorsadex.odf.mail.ews;

import com.dorsadex.odf.mail.EmailClientException;

public class EwsEmailClientException extends EmailClientException {

    public EwsEmailClientException(String message) {
        super(message);
    }

    public EwsEmailClientException(String message, Throwable cause) {
        super(message, cause);
    }

}
