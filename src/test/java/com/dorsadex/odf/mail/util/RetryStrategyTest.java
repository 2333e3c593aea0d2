/*
 * Checks RetryStrategy with three attempts and no delay: success on the last attempt, rethrowing
 * or mapping the last failure, and a null result counted as a failure.
 */
package com.dorsadex.odf.mail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryStrategyTest {

    /**
     * Duration.ZERO keeps the retries from sleeping during the tests.
     */
    private final RetryStrategy retryStrategy = new RetryStrategy(3, Duration.ZERO);

    @Test
    void retriesUntilTheCallSucceeds() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Calls 1 and 2 throw and call 3 returns, so the result comes after exactly three calls.
        String result = retryStrategy.applyTo(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("attempt " + calls.get());
            }
            return "done";
        });
        assertEquals("done", result);
        assertEquals(3, calls.get());
    }

    @Test
    void givesUpAfterTheLastAttemptWithTheLastFailure() {
        AtomicInteger calls = new AtomicInteger();
        ThrowingRunnable failing = () -> {
            throw new IOException("attempt " + calls.incrementAndGet());
        };

        // Three failing attempts, and the third one's exception is rethrown as it was.
        Exception rethrown = assertThrows(IOException.class, () -> retryStrategy.applyTo(failing));
        assertEquals("attempt 3", rethrown.getMessage());

        // The counter is shared, so this run makes calls 4 to 6; the mapped exception wraps the
        // sixth failure.
        IllegalStateException mapped = assertThrows(IllegalStateException.class,
                () -> retryStrategy.applyTo(failing, e -> new IllegalStateException("mapped", e)));
        assertEquals("attempt 6", mapped.getCause().getMessage());
    }

    @Test
    void aNullResultIsAFailureOfApplyToNonNull() {
        AtomicInteger calls = new AtomicInteger();
        // Null counts as a failure, so all three attempts are made. The mapped exception wraps the
        // NullPointerException that carries the given message.
        IllegalStateException mapped = assertThrows(IllegalStateException.class,
                () -> retryStrategy.applyToNonNull(() -> {
                    calls.incrementAndGet();
                    return null;
                }, "returned null", e -> new IllegalStateException(e)));
        assertEquals(3, calls.get());
        assertSame(NullPointerException.class, mapped.getCause().getClass());
        assertEquals("returned null", mapped.getCause().getMessage());
    }
}
