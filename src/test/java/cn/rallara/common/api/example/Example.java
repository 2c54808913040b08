/*
 * Runnable demo that drives the library as a caller would and prints each result: status-code
 * exceptions, the three ciphers, the wheel timer, the concurrency limiter, expression extraction,
 * MapBuilder and the validators. The timer section uses latches so main waits for the one-shot,
 * fixed-rate and failing tasks before stopping the timer; each wait gives up after five seconds
 * instead of blocking forever.
 */
package cn.rallara.common.api.example;

import cn.rallara.common.api.core.SystemErrorCode;
import cn.rallara.common.api.crypto.AESEncryption;
import cn.rallara.common.api.crypto.AESWithIVEncryption;
import cn.rallara.common.api.crypto.CryptoUtil;
import cn.rallara.common.api.exception.BusinessException;
import cn.rallara.common.api.utils.ConcurrentExecutionLimiter;
import cn.rallara.common.api.utils.ExpressionExtractor;
import cn.rallara.common.api.utils.MapBuilder;
import cn.rallara.common.api.utils.NettyWheelTimer;
import cn.rallara.common.api.validation.PasswordValidator;
import cn.rallara.common.api.validation.StringValidator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例: 以调用方的方式使用本库的各部分, 并打印结果
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // 状态码与异常构建器
        System.out.println("INVALID_PARAMETER.getCode() = " + SystemErrorCode.INVALID_PARAMETER.getCode());
        // With the default system code 321 the line above prints 3210601, and the thrown
        // BusinessException carries that same code with the custom message.
        try {
            SystemErrorCode.INVALID_PARAMETER.throwBizException("订单号不能为空");
        } catch (BusinessException e) {
            System.out.println("throwBizException -> code " + e.getCode() + ", message " + e.getMessage());
        }

        // 加解密
        String text = "hello, 世界";
        // Each cipher decrypts its own output, so every printed pair ends with the original text.
        var aes = new AESEncryption("secret");
        String aesCipher = aes.encryptToBase64(text);
        System.out.println("AES: " + aesCipher + " -> " + aes.decryptFromBase64(aesCipher));
        var aesIv = new AESWithIVEncryption("secret");
        String ivCipher = aesIv.encryptToBase64(text);
        System.out.println("AES with IV: " + ivCipher + " -> " + aesIv.decryptFromBase64(ivCipher));
        String desCipher = CryptoUtil.encryptAsBase64(text, "12345678");
        System.out.println("DES: " + desCipher + " -> " + CryptoUtil.decryptToString(desCipher, "12345678"));

        // 时间轮定时任务
        var timer = new NettyWheelTimer();
        // The handler counts this latch down so main can wait for the failing task's report before
        // shutting the timer down.
        var failed = new CountDownLatch(1);
        timer.setExceptionHandler((taskId, throwable) -> {
            System.out.println("timer: task " + taskId + " failed: " + throwable.getMessage());
            failed.countDown();
        });
        var once = new CountDownLatch(1);
        timer.scheduleOnce("once", timeout -> {
            System.out.println("timer: once task ran");
            once.countDown();
        }, 100, TimeUnit.MILLISECONDS);
        var ticks = new CountDownLatch(3);
        timer.scheduleAtFixedRate("rate", () -> {
            // getCount falls from 3 to 1 across the three runs, so 3 - count + 1 prints 1, 2 and
            // 3.
            System.out.println("timer: fixed-rate run " + (3 - ticks.getCount() + 1));
            ticks.countDown();
        }, 100, 100, TimeUnit.MILLISECONDS);
        // This task throws on purpose, so the handler above receives id failing and message boom.
        timer.scheduleOnce("failing", timeout -> {
            throw new IllegalStateException("boom");
        }, 100, TimeUnit.MILLISECONDS);
        // A timed await returns false instead of hanging if a task never runs.
        once.await(5, TimeUnit.SECONDS);
        ticks.await(5, TimeUnit.SECONDS);
        // Cancelling stops further fixed-rate runs; cancelTask reports whether a live task with
        // that id was found.
        System.out.println("timer: cancel fixed-rate task -> " + timer.cancelTask("rate"));
        failed.await(5, TimeUnit.SECONDS);
        // stopGracefully cancels what is still pending, so the count printed next is expected to
        // be 0.
        timer.stopGracefully();
        System.out.println("timer: stopped, active tasks " + timer.getActiveTaskCount());

        // 并发限制
        var limiter = new ConcurrentExecutionLimiter(2);
        // Inside the task one of the two permits is held, so it prints 1; after tryExecute returns
        // the permit is back and 2 is printed.
        boolean ran = limiter.tryExecute(() ->
                System.out.println("limiter: running, free permits " + limiter.getAvailablePermits()));
        System.out.println("limiter: tryExecute -> " + ran + ", free permits " + limiter.getAvailablePermits());

        // 表达式提取
        String expression = "${workflow.env.input.order.id ?? '123'}";
        // filterVars keeps the first segment after workflow.env., so this prints [input].
        System.out.println("vars of " + expression + " = "
                + ExpressionExtractor.of(expression).extract().filterVars().getResult());

        // Map构建与校验
        System.out.println("map: " + MapBuilder.newBuilder().put("name", "rallara").put("size", 3).build());
        // abcDE1 mixes lowercase, uppercase and digits and passes; abcDEF has only two classes and
        // fails.
        System.out.println("isStrongPassword(abcDE1) = " + PasswordValidator.isStrongPassword("abcDE1"));
        System.out.println("isStrongPassword(abcDEF) = " + PasswordValidator.isStrongPassword("abcDEF"));
        // order_id-1 passes the default checks, while the space in order id makes validate throw
        // IllegalArgumentException, whose message is printed.
        StringValidator.validate("order_id-1");
        System.out.println("validate(order_id-1): ok");
        try {
            StringValidator.validate("order id");
        } catch (IllegalArgumentException e) {
            System.out.println("validate(order id): " + e.getMessage());
        }
    }
}
