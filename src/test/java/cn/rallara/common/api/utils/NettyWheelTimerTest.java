/*
 * Tests the utils-package wheel timer, which tracks one-shot and fixed-rate tasks by id until they
 * finish or are cancelled. A single-thread executor lets drain() wait for every earlier delivery,
 * which keeps checks on the task table and run counts deterministic. Cases cover freeing an id
 * after a run, reusing a live id, stopping a fixed-rate task, a cancelled task not reviving when
 * its id is reused mid-fire, failure reporting and graceful shutdown.
 */
package cn.rallara.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NettyWheelTimerTest {

    // 单线程执行器: 提交一个空任务并等待, 即可确认之前交给它的任务已全部结束
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Each test instance gets its own timer and executor; stopGracefully in the AfterEach hook
     * terminates the executor.
     */
    private final NettyWheelTimer timer = new NettyWheelTimer(executor);

    @AfterEach
    void stop() {
        timer.stopGracefully();
    }

    private void drain() throws Exception {
        // The ten-second bound turns a stuck executor into a TimeoutException instead of a hung
        // test.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void onceTaskRunsThenItsIdIsFreed() throws Exception {
        var ran = new CountDownLatch(1);
        timer.scheduleOnce("once", timeout -> ran.countDown(), 10, TimeUnit.MILLISECONDS);
        // Unlike the model-package timer, a one-shot task is listed right after scheduling.
        assertTrue(timer.hasTask("once"));
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The latch opens inside the task, possibly before the timer frees the id, so drain waits
        // for the whole delivery before hasTask is checked.
        drain();
        assertFalse(timer.hasTask("once"));
    }

    @Test
    void liveIdReturnsTheFirstTimeout() {
        var first = timer.scheduleOnce("id", timeout -> { }, 1, TimeUnit.HOURS);
        // While id is live, a later one-shot or fixed-rate request with that id is ignored and
        // returns the first Timeout, leaving one tracked task.
        assertSame(first, timer.scheduleOnce("id", timeout -> { }, 1, TimeUnit.MILLISECONDS));
        assertSame(first, timer.scheduleAtFixedRate("id", () -> { }, 1, 1, TimeUnit.MILLISECONDS));
        assertEquals(1, timer.getActiveTaskCount());
        assertTrue(timer.cancelTask("id"));
        // The second cancel finds no entry and returns false.
        assertFalse(timer.cancelTask("id"));
    }

    @Test
    void fixedRateRunsUntilCancelled() throws Exception {
        var runs = new AtomicInteger();
        var twice = new CountDownLatch(2);
        timer.scheduleAtFixedRate("rate", () -> {
            runs.incrementAndGet();
            twice.countDown();
        }, 10, 10, TimeUnit.MILLISECONDS);
        assertTrue(twice.await(10, TimeUnit.SECONDS));
        timer.cancelTask("rate");
        // cancelTask removes the id at once, but a run already handed to the executor may still
        // finish; draining before reading the count rules that out.
        assertFalse(timer.hasTask("rate"));
        drain();
        int afterCancel = runs.get();
        // Over 500 ms a live 10 ms task would run about 50 more times, so an unchanged count shows
        // the cancellation held.
        Thread.sleep(500);
        drain();
        assertEquals(afterCancel, runs.get());
    }

    @Test
    void cancelledRateTaskStopsWhenItsIdIsScheduledAgainWhileItFires() throws Exception {
        var firing = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        // 首次交付时阻塞时间轮线程, 让取消与重新调度落在任务触发的过程中
        var blocking = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable command) {
                // firing signals that the first delivery reached the executor; it is queued only
                // after release, so at most one old run can be counted.
                firing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                super.execute(command);
            }
        };
        var blockingTimer = new NettyWheelTimer(blocking);
        var oldRuns = new AtomicInteger();
        blockingTimer.scheduleAtFixedRate("rate", oldRuns::incrementAndGet, 10, 10, TimeUnit.MILLISECONDS);
        assertTrue(firing.await(10, TimeUnit.SECONDS));
        // The id is cancelled and rescheduled while the first firing is held; the replacement
        // waits an hour, so any later increment could only come from the cancelled task
        // rescheduling itself.
        blockingTimer.cancelTask("rate");
        blockingTimer.scheduleAtFixedRate("rate", () -> { }, 1, 1, TimeUnit.HOURS);
        release.countDown();
        // At the 10 ms period, 500 ms gives a revived old task about 50 chances to run, so the
        // count must stay at 1.
        Thread.sleep(500);
        blockingTimer.stopGracefully();
        assertEquals(1, oldRuns.get());
    }

    @Test
    void failingTaskReachesTheHandlerWithItsId() throws Exception {
        var failures = new LinkedBlockingQueue<String>();
        timer.setExceptionHandler((taskId, throwable) -> failures.add(taskId + ":" + throwable.getMessage()));
        timer.scheduleOnce("once", timeout -> {
            throw new IllegalStateException("boom");
        }, 10, TimeUnit.MILLISECONDS);
        assertEquals("once:boom", failures.poll(10, TimeUnit.SECONDS));
        // The id is freed after a failing one-shot run as well, so an exception leaves no stale
        // entry.
        drain();
        assertFalse(timer.hasTask("once"));

        timer.scheduleAtFixedRate("rate", () -> {
            throw new IllegalStateException("again");
        }, 10, 10, TimeUnit.MILLISECONDS);
        assertEquals("rate:again", failures.poll(10, TimeUnit.SECONDS));
        // Two failures in a row show the fixed-rate task keeps firing after throwing.
        assertEquals("rate:again", failures.poll(10, TimeUnit.SECONDS));
        timer.cancelTask("rate");
    }

    @Test
    void stopGracefullyCancelsPendingTasksAndShutsTheExecutor() {
        // The one-hour task is still pending when stopGracefully runs, so its Timeout must come
        // back cancelled.
        var pending = timer.scheduleOnce("later", timeout -> { }, 1, TimeUnit.HOURS);
        timer.stopGracefully();
        assertTrue(pending.isCancelled());
        assertEquals(0, timer.getActiveTaskCount());
        assertTrue(executor.isTerminated());
    }
}
