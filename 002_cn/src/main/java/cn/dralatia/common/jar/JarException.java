/*
 * A checked exception with only a message, so callers must declare or catch it.
 */
package cn.dralatia.common.jar;

/**
 * 合约或库合约无法加载、实例化
 */
public class JarException extends Exception {

    public JarException(String message) {
        super(message);
    }
}
