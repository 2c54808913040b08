/*
 * Runs delayed and repeating jobs on a Netty HashedWheelTimer whose thread only hands each due job
 * to an ExecutorService, so slow jobs do not hold up the wheel. taskMap holds the pending Timeout
 * for each string id; scheduling, firing, cancelTask and stopGracefully all read or change it, and
 * an id stays there until a one-shot run ends or the job is cancelled. Job failures go to the
 * exception handler.
 */
package cn.rallara.common.api.utils;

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

    private final Map<String, Timeout> taskMap = new ConcurrentHashMap<>();

    // 使用函数式接口简化异常回调
    @FunctionalInterface
    public interface TimerTaskExceptionHandler {
        void handle(String taskId, Throwable throwable);
    }

    // 默认的异常处理器
    private TimerTaskExceptionHandler exceptionHandler =
            (taskId, throwable) -> log.error("Task " + taskId + " failed with exception: " + throwable.getMessage());

    public NettyWheelTimer( ) {
        // A cached pool starts threads as jobs arrive and reuses idle ones, so runs of different
        // ids can execute at the same time.
        this(Executors.newCachedThreadPool());
    }
    public NettyWheelTimer(ExecutorService executorService) {
        this.executorService = Objects.requireNonNull(executorService, "ExecutorService must not be null");
    }

    public void setExceptionHandler(TimerTaskExceptionHandler handler) {
        // Jobs read this field only when they fail, so a new handler also applies to jobs already
        // scheduled.
        this.exceptionHandler = Objects.requireNonNull(handler);
    }

    // 单次定时任务
    public Timeout scheduleOnce(String taskId, TimerTask task, long delay, TimeUnit unit) {
        // If the id is already present, the new task and delay are ignored and the pending Timeout
        // of the earlier job is returned.
        return taskMap.computeIfAbsent(taskId, key -> {
            return timer.newTimeout(timeout ->  {
                executorService.execute(() -> {
                    try {
                        task.run(timeout);
                    } catch (Exception e) {
                        // Only Exception reaches the handler; an Error thrown by the task
                        // propagates on the executor thread.
                        exceptionHandler.handle(taskId, e);
                    } finally {
                        // Runs after success or failure, so the same id can be scheduled again;
                        // a task scheduled again under this id meanwhile keeps its entry.
                        taskMap.remove(taskId, timeout);
                    }
                });
            }, delay, unit);
        });
    }

    // 周期性定时任务
    public Timeout scheduleAtFixedRate(String taskId, Runnable task, long initialDelay, long period, TimeUnit unit) {
        // Each firing hands the task to the executor, then schedules the next firing one period
        // later, so the period runs from firing to firing on the timer thread; a run longer than
        // the period overlaps the next one.
        return taskMap.computeIfAbsent(taskId, key -> {
            TimerTask repeatingTask = new TimerTask() {
                @Override
                public void run(Timeout timeout) throws Exception {
                    // The finally keeps the chain going even if execute throws, for example when
                    // the pool rejects the job.
                    try {
                        // 提交任务到指定的线程池
                        executorService.execute(() -> {
                            try {
                                task.run();
                            } catch (Exception e) {
                                exceptionHandler.handle(taskId, e);
                            }
                        });
                    } finally {
                        // 仅在任务未被取消时重新调度
                        if (taskMap.containsKey(taskId)) {
                            Timeout newTimeout = timer.newTimeout(this, period, unit);
                            // Replaces only the expired Timeout that just fired, so that cancelTask
                            // cancels the pending one and a cancel or a new task under this id in
                            // the meantime ends this chain.
                            if (!taskMap.replace(taskId, timeout, newTimeout)) {
                                newTimeout.cancel();
                            }
                        }
                    }
                }
            };
            return timer.newTimeout(repeatingTask, initialDelay, unit);
        });
    }

    // 取消任务
    public boolean cancelTask(String taskId) {
        // Removing the id first also ends a periodic chain, since its next firing finds the id
        // absent and does not reschedule; cancel returns false when the Timeout already expired or
        // was cancelled.
        Timeout timeout = taskMap.remove(taskId);
        if (timeout != null) {
            return timeout.cancel();
        }
        return false;
    }

    // 获取活动任务数量
    public int getActiveTaskCount() {
        // A one-shot job still counts while it runs, until its finally removes the id.
        return taskMap.size();
    }

    // 获取所有任务ID
    public Set<String> getTasks() {
        // A read-only live view that changes as jobs are scheduled and finish.
        return Collections.unmodifiableSet(taskMap.keySet());
    }

    // 检查任务是否存在
    public boolean hasTask(String taskId) {
        return taskMap.containsKey(taskId);
    }

    // 停止定时器并清理资源
    public void stopGracefully() {
        Set<Timeout> set = timer.stop();
        for(Timeout time : set) {
            if (!time.cancel()) {
                log.warn("Failed to cancel timer task");
            }
        }
        taskMap.clear();

        // Queued and running jobs may finish; after 5 seconds shutdownNow interrupts them, and a
        // second 5-second wait decides whether to log that threads remain.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                // 再次检查
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.error("Thread pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // If this thread is interrupted while waiting, the pool is forced down at once and the
            // interrupt flag is set again for the caller.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
