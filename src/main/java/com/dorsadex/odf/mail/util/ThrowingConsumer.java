/*
 * A Consumer whose accept may throw any checked exception.
 */
package com.dorsadex.odf.mail.util;

@FunctionalInterface
public interface ThrowingConsumer<T> {

    void accept(T t) throws Exception;
}
