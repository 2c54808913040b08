/*
 * Pulls ${...} expressions out of a text and narrows them through chained steps. of wraps the
 * text, and extract must run before the filters to fill the list. Each filter or map step replaces
 * that list with a new one and returns this, so calls chain. A step on an empty list, or given a
 * null argument, changes nothing. getResult then gives a read-only view of whatever list the last
 * step left.
 */
package cn.rallara.common.api.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 表达式提取器
 * 示例输入: ${workflow.env.input.order.id ?? '123'}
 */
public class ExpressionExtractor {
    /**
     * Group 1 is the body inside ${}: optional leading spaces, a letter, then word characters and
     * dots ending on a word character, so a name needs at least two characters. An optional ?? or
     * ?: with a single-quoted default may follow, right before the closing brace. Leading spaces
     * stay in the group and then fail the startsWith checks below.
     */
    private static final Pattern EXPRESSION_PATTERN = Pattern.compile(
            "\\$\\{(\\s*[a-zA-Z][\\w.]*\\w+(?:\\s*(?:\\?\\?|\\?:)\\s*'[^']*')?)}"
    );
    private final String text;

    public static final String ENV_PREFIX = "workflow.env.";

    // 可变列表（允许后续修改）
    private List<String> expressions;


    private ExpressionExtractor(String text) {
        this.text = text;
        this.expressions = new ArrayList<>(); // 使用可变列表
    }

    /**
     * 静态工厂方法创建实例
     */
    public static ExpressionExtractor of(String text) {
        return new ExpressionExtractor(text);
    }

    /**
     * 执行基础提取
     */
    public ExpressionExtractor extract() {
        if (text == null || text.isEmpty()) {
            return this;
        }

        Matcher matcher = EXPRESSION_PATTERN.matcher(text);
        // Each match is appended in text order, and duplicates are kept.
        while (matcher.find()) {
            expressions.add(matcher.group(1));
        }

        return this;
    }

    /**
     * 仅保留环境变量表达式，并取前缀后的第一段作为变量名
     */
    public ExpressionExtractor filterVars() {
        if (expressions.isEmpty()) {
            return this;
        }
        // "workflow.env.order.id ?? '123'" becomes "order", "workflow.env.id ?? '1.5'" becomes "id".
        this.expressions = expressions.stream()
                .filter(expr -> expr.startsWith(ENV_PREFIX))  // 第一步过滤
                .map(expr -> {
                    // Splitting at the first space or ? cuts off the default, so "x?:'a'" after
                    // the prefix leaves "x".
                    expr = expr.substring(ENV_PREFIX.length()).split("[\\s?]", 2)[0];  // 移除前缀和默认值
                    if (expr.contains(".")) {
                        return expr.substring(0, expr.indexOf("."));
                    }
                    return expr;
                })
                .collect(Collectors.toList());

        return this;
    }

    /**
     * 按前缀过滤（自定义过滤）
     */
    public ExpressionExtractor filterByPrefix(String prefix, boolean removePrefix) {
        if (expressions.isEmpty() || prefix == null) {
            return this;
        }

        this.expressions = expressions.stream()
                .filter(expr -> expr.startsWith(prefix))
                .map(expr -> removePrefix ? expr.substring(prefix.length()) : expr)
                .collect(Collectors.toList());

        return this;
    }

    /**
     * 自定义过滤
     */
    public ExpressionExtractor filter(Predicate<String> predicate) {
        if (expressions.isEmpty() || predicate == null) {
            return this;
        }

        this.expressions = expressions.stream()
                .filter(predicate)
                .collect(Collectors.toList());

        return this;
    }

    /**
     * 自定义转换
     */
    public ExpressionExtractor map(Function<String, String> mapper) {
        if (expressions.isEmpty() || mapper == null) {
            return this;
        }

        this.expressions = expressions.stream()
                .map(mapper)
                .collect(Collectors.toList());

        return this;
    }

    /**
     * 获取最终不可变结果
     */
    public List<String> getResult() {
        // This is a view, not a copy, but each later step assigns a new list, so a view taken
        // earlier keeps showing the old contents.
        return Collections.unmodifiableList(expressions);
    }

    /**
     * 获取原始文本
     */
    public String getText() {
        return text;
    }
}
