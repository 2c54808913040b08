package cn.rallara.common.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 与 utils.NettyWheelTimer 不同之处: 单次任务不记录在任务表中, 异常处理器为 model.TimerTaskExceptionHandler
 */
class NettyWheelTimerTest {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final NettyWheelTimer timer = new NettyWheelTimer(executor);

    @AfterEach
    void stop() {
        timer.stopGracefully();
    }

    @Test
    void onceTaskRunsWithoutBeingTracked() throws Exception {
        var ran = new CountDownLatch(2);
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
        assertEquals("once:boom", failures.poll(10, TimeUnit.SECONDS));

        timer.scheduleAtFixedRate("rate", () -> {
            throw new IllegalStateException("again");
        }, 10, 10, TimeUnit.MILLISECONDS);
        assertEquals("rate:again", failures.poll(10, TimeUnit.SECONDS));
        assertEquals("rate:again", failures.poll(10, TimeUnit.SECONDS));
        assertTrue(timer.hasTask("rate"));
        timer.cancelTask("rate");
        assertEquals(0, timer.getActiveTaskCount());
    }

    @Test
    void stopGracefullyShutsTheExecutor() {
        timer.scheduleAtFixedRate("rate", () -> { }, 1, 1, TimeUnit.HOURS);
        timer.stopGracefully();
        assertTrue(timer.getTasks().isEmpty());
        assertTrue(executor.isTerminated());
    }
}
