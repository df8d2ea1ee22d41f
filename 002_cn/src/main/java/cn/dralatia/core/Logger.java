/*
 * Wraps a native log sink: each instance keeps a class's simple name, and six level methods turn
 * their argument into text and pass it with a numeric level to the native write. Levels run from 0
 * for critical to 5 for debug. Instances come from getLogger for a given class, or from the public
 * constructor, which uses "default" for both names.
 */
package cn.dralatia.core;

/**
 * 提供日志功能的类。
 */
public class Logger {
    //用于保存日志输出的类名。
    private String fullClazzName;
    /**
     * Only this name, not the full one, goes with each message to write.
     */
    private String simpleClazzName;

    /**
     * 获取特定类名的Logger。
     * @param clazz 类名。
     * @return 获取到的Logger实例。
     */
    public static Logger getLogger(Class clazz) {
        return new Logger(clazz);
    }

    /**
     * 构造方法。
     */
    public Logger() {
        fullClazzName = "default";
        simpleClazzName = "default";
    }

    /**
     * 带参的构造函数。
     * @param clazz 日志所属的类。
     */
    private Logger(Class clazz) {
        // getCanonicalName returns null for local and anonymous classes, so fullClazzName can be
        // null here.
        fullClazzName = clazz.getCanonicalName();
        simpleClazzName = clazz.getSimpleName();
    }

    /**
     * critical优先级的log。
     * @param obj 日志的输出对象，一般是字符串。
     */
    public void critical(Object obj) {
        // A null argument is logged as the text "null" rather than failing on toString; the same
        // check appears in every level method.
        if(obj == null) {
            write(simpleClazzName, "null", 0);
            return;
        }
        write(simpleClazzName, obj.toString(), 0);
    }

    /**
     * error优先级的log。
     * @param obj 日志的输出对象，一般是字符串。
     */
    public void error(Object obj) {
        if(obj == null) {
            write(simpleClazzName, "null", 1);
            return;
        }
        write(simpleClazzName, obj.toString(), 1);
    }

    /**
     * warning优先级的log。
     * @param obj 日志的输出对象，一般是字符串。
     */
    public void warning(Object obj) {
        if(obj == null) {
            write(simpleClazzName, "null", 2);
            return;
        }
        write(simpleClazzName, obj.toString(), 2);
    }

    /**
     * notice优先级的log。
     * @param obj 日志的输出对象，一般是字符串。
     */
    public void notice(Object obj) {
        if(obj == null) {
            write(simpleClazzName, "null", 3);
            return;
        }
        write(simpleClazzName, obj.toString(), 3);
    }

    /**
     * info优先级的log。
     * @param obj 日志的输出对象，一般是字符串。
     */
    public void info(Object obj) {
        if(obj == null) {
            write(simpleClazzName, "null", 4);
            return;
        }
        write(simpleClazzName, obj.toString(), 4);
    }

    /**
     * debug优先级的log。
     * @param obj 日志的输出对象，一般是字符串。
     */
    public void debug(Object obj) {
        if(obj == null) {
            write(simpleClazzName, "null", 5);
            return;
        }
        write(simpleClazzName, obj.toString(), 5);
    }



    /**
     * The level argument follows the methods above, for example error sends 1 and debug sends 5.
     */
    private native void write(String clazzName, String message, int level);
}
