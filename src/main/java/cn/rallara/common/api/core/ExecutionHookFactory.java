/*
 * Keeps one process-wide map from a hook type to the implementations that ServiceLoader finds for
 * it. A type must be registered before getFirstServiceInstance can return anything; an
 * unregistered type, or one with no providers, gives an empty Optional.
 */
package cn.rallara.common.api.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 执行钩子工厂: 钩子的实现由调用方通过 META-INF/services 提供, 经 ServiceLoader 加载后保存
 */
public final class ExecutionHookFactory {

    /** 已注册的钩子类型及其实现 */
    private static final Map<Class<?>, List<?>> SERVICES = new ConcurrentHashMap<>();

    private ExecutionHookFactory() {
    }

    /**
     * 注册钩子类型, 加载并保存其全部实现; 重复注册时保留首次加载的结果
     */
    public static <T> void register(Class<T> type) {
        // ConcurrentHashMap runs the loader at most once per type, so repeated or concurrent
        // registers share one list.
        SERVICES.computeIfAbsent(type, key -> ServiceLoader.load(type).stream()
                .map(ServiceLoader.Provider::get)
                .collect(Collectors.toList()));
    }

    /**
     * 返回该类型的第一个实现, 类型未注册或没有实现时为空
     */
    public static <T> Optional<T> getFirstServiceInstance(Class<T> type) {
        List<?> instances = SERVICES.getOrDefault(type, List.of());
        return instances.stream().findFirst().map(type::cast);
    }
}
