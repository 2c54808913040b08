/*
 * Tests the model-package wheel timer on a cached thread pool it owns: one-shot tasks run without
 * entering the task table, fixed-rate tasks stay tracked until cancelled and report every failure
 * with their id, and stopGracefully empties the table and terminates the executor. One case holds
 * the hand-off to the executor to check that a cancelled fixed-rate task does not resume when its
 * id is reused.
 */
package cn.rallara.common.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/**
 * 与 utils.NettyWheelTimer 不同之处: 单次任务不记录在任务表中, 异常处理器为 model.TimerTaskExceptionHandler
 */
class NettyWheelTimerTest {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * JUnit creates a new instance per test, so each test gets a fresh timer and executor, and
     * stopGracefully in the AfterEach hook shuts that executor down.
     */
    private final NettyWheelTimer timer = new NettyWheelTimer(executor);

    @AfterEach
    void stop() {
        timer.stopGracefully();
    }

    @Test
    void onceTaskRunsWithoutBeingTracked() throws Exception {
        var ran = new CountDownLatch(2);
        // The same id is scheduled twice and both runs happen, since one-shot tasks are never
        // stored; hasTask and cancelTask therefore find nothing.
        timer.scheduleOnce("once", timeout -> ran.countDown(), 10, TimeUnit.MILLISECONDS);
        timer.scheduleOnce("once", timeout -> ran.countDown(), 10, TimeUnit.MILLISECONDS);
        assertFalse(timer.hasTask("once"));
        assertFalse(timer.cancelTask("once"));
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    void fixedRateIsTrackedAndFailuresReachTheHandler() throws Exception {
        var failures = new LinkedBlockingQueue<String>();
        TimerTaskExceptionHandler handler = (taskId, throwable) -> failures.add(taskId + ":" + throwable.getMessage());
        timer.setExceptionHandler(handler);
        timer.scheduleOnce("once", timeout -> {
            throw new IllegalStateException("boom");
        }, 10, TimeUnit.MILLISECONDS);
        // poll waits up to ten seconds for the handler to enqueue id:message; a null result fails
        // the equality.
        assertEquals("once:boom", failures.poll(10, TimeUnit.SECONDS));

        timer.scheduleAtFixedRate("rate", () -> {
            throw new IllegalStateException("again");
        }, 10, 10, TimeUnit.MILLISECONDS);
        // Two consecutive failures show that a throwing fixed-rate task keeps being rescheduled
        // instead of stopping at the first error.
        assertEquals("rate:again", failures.poll(10, TimeUnit.SECONDS));
        assertEquals("rate:again", failures.poll(10, TimeUnit.SECONDS));
        assertTrue(timer.hasTask("rate"));
        timer.cancelTask("rate");
        // After cancelling the only tracked task the table is empty; the failed one-shot task
        // never counted.
        assertEquals(0, timer.getActiveTaskCount());
    }

    @Test
    void cancelledRateTaskStopsWhenItsIdIsScheduledAgainWhileItFires() throws Exception {
        var firing = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        // 首次交付时阻塞时间轮线程, 让取消与重新调度落在任务触发的过程中
        var blocking = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable command) {
                // firing tells the test a run has begun; the task reaches the real pool only after
                // release, so at most one old run can be counted.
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
        // The id is cancelled and registered again while the first firing is held; the new task is
        // an hour away, so any later increment of oldRuns could only come from the cancelled task
        // rescheduling itself.
        blockingTimer.cancelTask("rate");
        blockingTimer.scheduleAtFixedRate("rate", () -> { }, 1, 1, TimeUnit.HOURS);
        release.countDown();
        // At a 10 ms period, 500 ms would give a revived old task about 50 more runs, so the count
        // must stay at 1.
        Thread.sleep(500);
        blockingTimer.stopGracefully();
        assertEquals(1, oldRuns.get());
    }

    @Test
    void stopGracefullyShutsTheExecutor() {
        // An hour-long task stays pending, so only stopGracefully can clear it from the table.
        timer.scheduleAtFixedRate("rate", () -> { }, 1, 1, TimeUnit.HOURS);
        timer.stopGracefully();
        assertTrue(timer.getTasks().isEmpty());
        assertTrue(executor.isTerminated());
    }
}
