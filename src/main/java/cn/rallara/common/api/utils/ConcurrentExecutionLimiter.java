/*
 * Caps how many callers run work at once by handing out permits from one Semaphore that every
 * method shares. Callers either take permits through the acquirePermit overloads and later return
 * the same count through releasePermit(s) or the execute*WithPermits wrappers, or let tryExecute
 * and tryExecuteWithAvailablePermits take and return permits around a task. No method waits
 * without a bound: each either tries once or waits up to a timeout.
 */
package cn.rallara.common.api.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentExecutionLimiter {

    // 日志记录器，用于记录程序运行时的日志信息
    static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentExecutionLimiter.class);

    // 信号量，用于控制并发访问
    private final Semaphore semaphore;

    /**
     * 构造函数，初始化并发执行限制器
     *
     * @param maxConcurrent 最大并发数量
     */
    public ConcurrentExecutionLimiter(int maxConcurrent) {
        LOGGER.debug("Initializing execution limiter with {} concurrent slots", maxConcurrent);
        // The single-argument Semaphore constructor is non-fair, so an untimed tryAcquire may take
        // a permit ahead of threads already waiting in a timed acquire.
        this.semaphore = new Semaphore(maxConcurrent);
    }

    /**
     * 尝试获取执行许可证
     *
     * @return 如果成功获取许可证返回true，否则返回false
     */
    public boolean acquirePermit() {
        // Returns at once; false means every permit is currently taken.
        boolean acquired = this.semaphore.tryAcquire();
        LOGGER.debug("Trying to acquire execution permit: {}", acquired);
        return acquired;
    }

    public boolean acquirePermit(long timeout, TimeUnit unit) {
        try {
            boolean acquired = this.semaphore.tryAcquire(timeout, unit);
            LOGGER.debug("Trying to acquire execution permit: {}", acquired);
            return acquired;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, so callers further up
            // still see it, and reports the interrupt as a failed acquire.
            Thread.currentThread().interrupt();
        }
        return false;
    }


    /**
     * 获取指定数量的许可证
     *
     * @param permits 需要获取的许可证数量
     * @return 是否成功获取指定数量的许可证
     */
    public boolean acquirePermit(int permits) {
        // All or nothing: with 2 free and permits = 3 it takes none and returns false.
        boolean acquired = this.semaphore.tryAcquire(permits);
        LOGGER.debug("Trying to acquire execution permit: {}", acquired);
        return acquired;
    }


    public boolean acquirePermit(int permits, long timeout, TimeUnit unit) {
        try {
            boolean acquired = this.semaphore.tryAcquire(permits, timeout, unit);
            LOGGER.debug("Trying to acquire execution permit: {}", acquired);
            return acquired;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * 获取所有可用的许可证(如果有)
     *
     * @return 可用的许可证数量，如果无法获取则为0
     */
    public int acquireAvailablePermits() {
        int available = this.semaphore.availablePermits();
        // Taking every free permit in one tryAcquire fails if another thread took some after the
        // count was read; then, and whenever at most one is free, it falls back to a single
        // permit. Example: 4 free gives 4, but if one is taken in between, tryAcquire(4) fails and
        // the result is 1; 0 free gives 0.
        if (available > 1) {
            if (this.semaphore.tryAcquire(available)) {
                LOGGER.debug("Acquired {} permits", available);
                return available;
            }
        }
        return acquirePermit() ? 1 : 0;
    }

    /**
     * 释放一个执行许可证
     */
    public void releasePermit() {
        LOGGER.debug("Releasing execution permit");
        // The semaphore does not track who acquired, so each release adds a permit; releases must
        // match earlier acquires or the limit grows.
        this.semaphore.release();
    }

    /**
     * 释放指定数量的许可证
     * 此方法用于将之前通过acquirePermit获取的指定数量的许可证返还给信号量
     *
     * @param permits 需要释放的许可证数量
     */
    public void releasePermits(int permits) {
        LOGGER.debug("Releasing {} execution permits", permits);
        this.semaphore.release(permits);
    }

    /**
     * 获取当前可用的许可证数量
     * 此方法提供了一种方式来查询当前信号量中可用的许可证数量
     * 它可以用于监控或调试目的，以了解系统的并发访问情况
     *
     * @return 可用的许可证数量
     */
    public int getAvailablePermits() {
        int available = this.semaphore.availablePermits();
        LOGGER.debug("Current available permits: {}", available);
        return available;
    }

    /**
     * 使用已获取的指定数量的许可证执行任务
     * <p>
     * 本方法执行一个任务（以Runnable的形式提供），
     * 并确保在任务执行完毕后释放相应的许可证，无论任务执行过程中是否发生异常。
     *
     * @param permits 已获取、执行后需要释放的许可证数量
     * @param task    需要执行的任务，以Runnable的形式提供
     */
    public void executeWithPermits(int permits, Runnable task) {
        // Acquires nothing itself: the caller must already hold these permits, and the finally
        // returns them even when the task throws.
        try {
            task.run();
        } finally {
            releasePermits(permits);
        }
    }

    /**
     * 使用已获取的指定数量的许可证执行可调用任务
     * <p>
     * 本方法执行一个可调用任务（Callable），并返回任务执行结果。
     * 无论任务执行过程中是否抛出异常，都会确保释放这些许可证。
     *
     * @param permits 已获取、执行后需要释放的许可证数量
     * @param task    需要执行的可调用任务
     * @param <T>     任务执行结果的数据类型
     * @return 任务执行的结果
     * @throws Exception 任务执行时抛出的异常
     */
    public <T> T executeCallableWithPermits(int permits, Callable<T> task) throws Exception {
        try {
            return task.call();
        } finally {
            releasePermits(permits);
        }
    }

    /**
     * 使用已获取的指定数量的许可证执行任务，不抛出受检异常
     * <p>
     * 本方法执行一个提供者任务（Supplier），并返回任务执行结果。
     * 无论任务执行过程中是否抛出异常，都会确保释放这些许可证。
     *
     * @param permits 已获取、执行后需要释放的许可证数量
     * @param task    需要执行的提供者任务
     * @param <T>     任务执行结果的数据类型
     * @return 任务执行的结果
     */
    public <T> T executeSupplierWithPermits(int permits, Supplier<T> task) {
        try {
            return task.get();
        } finally {
            releasePermits(permits);
        }
    }

    /**
     * 尝试执行任务，如果成功获取一个许可证则执行
     *
     * @param task 要执行的任务
     * @return 如果任务执行成功返回true，否则返回false
     */
    public boolean tryExecute(Runnable task) {
        if (acquirePermit()) {
            try {
                // True only when the task returns normally; an exception propagates after the
                // permit is released.
                task.run();
                return true;
            } finally {
                releasePermit();
            }
        }
        return false;
    }

    /**
     * 尝试执行任务，使用所有可用的许可证
     *
     * @param consumer 要执行的任务，接收获取到的许可证数量作为参数
     * @return 任务执行时获取到的许可证数量
     */
    public int tryExecuteWithAvailablePermits(Consumer<Integer> consumer) {
        int permitsCount = acquireAvailablePermits();
        // With zero permits the consumer is not called and 0 is returned; otherwise the consumer
        // learns how many are held, and all are given back afterwards.
        if (permitsCount > 0) {
            try {
                consumer.accept(permitsCount);
            } finally {
                releasePermits(permitsCount);
            }
        }
        return permitsCount;
    }

}
