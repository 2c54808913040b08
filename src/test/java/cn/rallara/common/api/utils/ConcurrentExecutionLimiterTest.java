/*
 * Tests a two-permit limiter: requests past the limit fail instead of waiting, every execute
 * helper gives its permits back even when the task throws, and the available-permit helpers take
 * whatever is free at that moment.
 */
package cn.rallara.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConcurrentExecutionLimiterTest {

    private final ConcurrentExecutionLimiter limiter = new ConcurrentExecutionLimiter(2);

    @Test
    void noPermitPastTheLimit() {
        assertTrue(limiter.acquirePermit());
        // The second permit succeeds within the timeout; with both held, the plain, timed and
        // multi-permit requests all fail, and tryExecute returns false without running its task.
        assertTrue(limiter.acquirePermit(10, TimeUnit.MILLISECONDS));
        assertFalse(limiter.acquirePermit());
        assertFalse(limiter.acquirePermit(1, 10, TimeUnit.MILLISECONDS));
        assertFalse(limiter.tryExecute(() -> { }));
        limiter.releasePermits(2);
        // Asking for 3 of 2 permits fails outright, while 2 of 2 succeeds and leaves none.
        assertFalse(limiter.acquirePermit(3));
        assertTrue(limiter.acquirePermit(2));
        assertEquals(0, limiter.getAvailablePermits());
    }

    @Test
    void tryExecuteReleasesWhenTheTaskThrows() {
        assertThrows(IllegalStateException.class, () -> limiter.tryExecute(() -> {
            assertEquals(1, limiter.getAvailablePermits());
            throw new IllegalStateException("boom");
        }));
        assertEquals(2, limiter.getAvailablePermits());
        assertTrue(limiter.tryExecute(() -> { }));
    }

    @Test
    void executeWithPermitsReleasesWhatTheCallerHeld() throws Exception {
        assertTrue(limiter.acquirePermit(2));
        // The caller already holds both permits; executeWithPermits releases the one named permit
        // even on exception, leaving 1 available, and the callable form returns the other.
        assertThrows(IllegalStateException.class, () -> limiter.executeWithPermits(1, () -> {
            throw new IllegalStateException("boom");
        }));
        assertEquals(1, limiter.getAvailablePermits());
        assertEquals("done", limiter.executeCallableWithPermits(1, () -> "done"));
        assertEquals(2, limiter.getAvailablePermits());
    }

    @Test
    void availablePermitsAreHandedOverAndGivenBack() {
        // Every free permit is taken for the task, passed in as the count and returned afterwards,
        // so the limiter is back at 2.
        assertEquals(2, limiter.tryExecuteWithAvailablePermits(permits -> {
            assertEquals(2, permits);
            assertEquals(0, limiter.getAvailablePermits());
        }));
        assertEquals(2, limiter.getAvailablePermits());

        assertTrue(limiter.acquirePermit());
        // One permit is already held, so only the remaining 1 is taken; with none free,
        // tryExecuteWithAvailablePermits then reports 0.
        assertEquals(1, limiter.acquireAvailablePermits());
        assertEquals(0, limiter.tryExecuteWithAvailablePermits(permits -> { }));
    }
}
