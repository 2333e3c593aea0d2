/*
 * Retries a call a fixed number of times with a fixed pause in between. The checked variants
 * rethrow the last failure. The variants that take onFailure turn it into an unchecked exception,
 * so the clients can call them from methods with no throws clause. applyToNonNull also counts a
 * null result as a failure.
 */
package com.dorsadex.odf.mail.util;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Runs a call up to maxAttempts times, waiting delay between attempts, until it succeeds. When the
 * last attempt fails, its failure is rethrown, or mapped by the given function.
 */
public class RetryStrategy {

    private final int maxAttempts;
    private final Duration delay;

    /**
     * Neither value is checked. A maxAttempts of 0 or less still makes one attempt, because the
     * limit is tested only after a failure.
     */
    public RetryStrategy(int maxAttempts, Duration delay) {
        this.maxAttempts = maxAttempts;
        this.delay = delay;
    }

    public <T> T applyTo(Callable<T> supplier) throws Exception {
        // Endless loop: it ends only by returning a result or throwing. With maxAttempts 3,
        // attempts 1 and 2 sleep after failing and attempt 3 rethrows its own failure.
        for (int attempt = 1; ; attempt++) {
            try {
                return supplier.call();
            } catch (Exception e) {
                // Any Exception triggers a retry, unchecked ones included. Errors pass straight
                // through without a retry.
                if (attempt >= maxAttempts) {
                    throw e;
                }
                try {
                    // toMillis drops any part below a millisecond; Duration.ZERO gives no wait.
                    Thread.sleep(delay.toMillis());
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that sleep cleared, then gives up with the
                    // call's failure rather than the InterruptedException.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * Runs a void call through the Callable version by returning null.
     */
    public void applyTo(ThrowingRunnable runnable) throws Exception {
        applyTo(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Every failure reaches onFailure, runtime exceptions included, and whatever it returns is
     * thrown.
     */
    public <T> T applyTo(Callable<T> supplier, Function<Exception, ? extends RuntimeException> onFailure) {
        try {
            return applyTo(supplier);
        } catch (Exception e) {
            throw onFailure.apply(e);
        }
    }

    public void applyTo(ThrowingRunnable runnable, Function<Exception, ? extends RuntimeException> onFailure) {
        applyTo(() -> {
            runnable.run();
            return null;
        }, onFailure);
    }

    /**
     * A null result counts as a failed attempt, carrying npeMessage.
     */
    public <T> T applyToNonNull(Callable<T> supplier, String npeMessage, Function<Exception, ? extends RuntimeException> onFailure) {
        // requireNonNull throws a NullPointerException carrying npeMessage inside the retried
        // call, so a null result is retried like any failure.
        return applyTo(() -> Objects.requireNonNull(supplier.call(), npeMessage), onFailure);
    }
}
