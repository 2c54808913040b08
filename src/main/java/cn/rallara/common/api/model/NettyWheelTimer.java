/*
 * Runs delayed and repeating jobs on a Netty hashed wheel timer, where each timer tick only
 * submits the job to an executor and any exception from the job goes to a replaceable handler
 * along with its task id. Repeating jobs are kept in taskMap by id, and each tick reschedules
 * itself only while its id is still mapped, so removing the id ends the chain. One-shot jobs are
 * not kept in the map. stopGracefully stops the timer, clears the map and shuts down the executor.
 */
package cn.rallara.common.api.model;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyWheelTimer {
    private final Timer timer = new HashedWheelTimer();
    private static final Logger log = LoggerFactory.getLogger(NettyWheelTimer.class);
    private final ExecutorService executorService;
    /**
     * Holds only fixed-rate tasks; each value is that task's pending tick, and the key's presence
     * is what keeps the chain alive.
     */
    private final Map<String, Timeout> taskMap = new ConcurrentHashMap<>();
    private TimerTaskExceptionHandler exceptionHandler = (taskId, throwable) ->
            log.error("Task " + taskId + " failed with exception: " + throwable.getMessage());

    public NettyWheelTimer() {
        this(Executors.newCachedThreadPool());
    }

    public NettyWheelTimer(ExecutorService executorService) {
        this.executorService = Objects.requireNonNull(executorService, "ExecutorService must not be null");
    }

    public void setExceptionHandler(TimerTaskExceptionHandler exceptionHandler) {
        this.exceptionHandler = Objects.requireNonNull(exceptionHandler);
    }

    /**
     * The returned Timeout is the only way to cancel a one-shot job, since it is never put in
     * taskMap.
     */
    public Timeout scheduleOnce(String taskId, TimerTask task, long delay, TimeUnit unit) {
        return timer.newTimeout(t -> executorService.execute(() -> {
            try {
                task.run(t);
            } catch (Exception e) {
                exceptionHandler.handle(taskId, e);
            }
        }), delay, unit);
    }

    public Timeout scheduleAtFixedRate(String taskId, Runnable task, long initialDelay, long period, TimeUnit unit) {
        // A duplicate taskId returns the existing timeout, and the new task is never scheduled.
        return taskMap.computeIfAbsent(taskId, k -> {
            TimerTask repeatingTask = new TimerTask() {
                @Override
                public void run(Timeout timeout) throws Exception {
                    try {
                        // The next tick is scheduled one period after this tick fires, not after
                        // the job ends, so with a pooled executor a 3-second job every 1 second
                        // can overlap itself up to three times.
                        executorService.execute(() -> {
                            try {
                                task.run();
                            } catch (Exception e) {
                                exceptionHandler.handle(taskId, e);
                            }
                        });
                    } finally {
                        if (taskMap.containsKey(taskId)) {
                            Timeout newTimeout = timer.newTimeout(this, period, unit);
                            // Storing the new timeout lets cancelTask cancel the pending tick
                            // rather than a spent one. It replaces only the timeout that just
                            // fired, so a cancel or a new task under this id in the meantime ends
                            // this chain.
                            if (!taskMap.replace(taskId, timeout, newTimeout)) {
                                newTimeout.cancel();
                            }
                        }
                    }
                }
            };
            // computeIfAbsent stores the returned timeout under taskId
            return timer.newTimeout(repeatingTask, initialDelay, unit);
        });
    }

    public boolean cancelTask(String taskId) {
        // Removing first makes a tick that is already running fail its containsKey or replace
        // check, so the chain stops even when cancel returns false.
        Timeout timeout = taskMap.remove(taskId);
        if (timeout != null) {
            return timeout.cancel();
        }
        return false;
    }

    /**
     * Counts only fixed-rate tasks.
     */
    public int getActiveTaskCount() {
        return taskMap.size();
    }

    public Set<String> getTasks() {
        // A read-only view that tracks later changes to the map, not a copy.
        return Collections.unmodifiableSet(taskMap.keySet());
    }

    public boolean hasTask(String taskId) {
        return taskMap.containsKey(taskId);
    }

    public void stopGracefully() {
        Set<Timeout> set = timer.stop();
        for (Timeout time : set) {
            if (!time.cancel()) {
                log.warn("Failed to cancel timer task");
            }
        }
        // With the ids gone, any tick still running does not reschedule.
        taskMap.clear();
        executorService.shutdown();
        try {
            // Waits up to 5 seconds for an orderly shutdown, then forces it and waits up to 5
            // seconds more.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.error("Thread pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            executorService.shutdownNow();
            // Restores the interrupt flag cleared by the caught exception.
            Thread.currentThread().interrupt();
        }
    }
}
