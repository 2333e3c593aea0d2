/*
 * A Runnable that may throw checked exceptions; RetryStrategy's void overloads take it.
 */
package com.dorsadex.odf.mail.util;

@FunctionalInterface
public interface ThrowingRunnable {

    void run() throws Exception;
}
