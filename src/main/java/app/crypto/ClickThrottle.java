/*
 * Flags a call that comes less than 500 ms after the previous one; one static timestamp is shared
 * by all callers and is reset by every call.
 */
package app.crypto;

public class ClickThrottle {
    public static long lastCallTime = 0;

    public static boolean isRapidCall() {
        long currentTime = System.currentTimeMillis();
        boolean isRapidCall = (currentTime - lastCallTime) < 500; // 500毫秒内为快速调用
        lastCallTime = currentTime; // 更新上次调用时间
        return isRapidCall;
    }
}
