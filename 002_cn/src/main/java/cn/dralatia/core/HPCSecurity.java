package cn.dralatia.core;

/**
 * 框架专用方法的调用者检查：只有框架及其 VM（cn/dralatia/ 下的类，名字以 '/' 分隔）可以调用。
 * 合约类不会由 cn.dralatia 包加载。
 */
public class HPCSecurity {

    public static void checkAccessAllowed(String callerClass, String key) {
        if (!callerClass.startsWith("cn/dralatia/")) {
            throw new SecurityException(callerClass + " is not allowed to call " + key);
        }
    }
}
