/*
 * Callback given the task id and exception when a job fails.
 */
package cn.rallara.common.api.model;

/**
 * Timer任务异常处理器
 */
@FunctionalInterface
public interface TimerTaskExceptionHandler {
    void handle(String taskId, Throwable throwable);
}
