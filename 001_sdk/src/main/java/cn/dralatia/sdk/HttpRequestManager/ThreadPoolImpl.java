package cn.dralatia.sdk.HttpRequestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs node reconnect loops. Unbounded, so one dead node never holds up another node's
 * reconnect; daemon threads, so a loop never keeps the JVM alive.
 */
public class ThreadPoolImpl {
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "node-reconnect");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
