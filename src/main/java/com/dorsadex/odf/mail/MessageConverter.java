/*
 * Converts between the shared message model and a client library's own message class, in both
 * directions.
 */
package com.dorsadex.odf.mail;

/**
 * Converts between OdfEmailMessage and a client's native message type T.
 */
public interface MessageConverter<T> {

    T toNativeMessage(OdfEmailMessage message);

    OdfEmailMessage toOdfMessage(T nativeMessage);
}
