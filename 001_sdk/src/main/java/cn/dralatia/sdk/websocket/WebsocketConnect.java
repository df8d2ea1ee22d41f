/*
 * Opens one websocket to a node, keeps it alive with pings, and routes subscription events to
 * listeners. getConnect builds the call from the node address and optional certificate headers.
 * connect enqueues that call on a new thread and returns a future that completes on open, on
 * failure or after 5 seconds. addListener and removeListener send requests over the socket, then
 * block on listenLock until onMessage stores the reply in oneSubscribeID, so replies are matched
 * to requests by timing alone.
 */
package cn.dralatia.sdk.websocket;

import cn.dralatia.sdk.HttpRequestManager.HttpRequestManager;
import cn.dralatia.sdk.rpc.returns.SingleValueReturn;
import cn.dralatia.sdk.rpc.returns.StdReturn;
import cn.dralatia.sdk.rpc.utils.Utils;
import cn.dralatia.sdk.websocket.returns.SingEventDataReturn;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.log4j.Logger;

public class WebsocketConnect {
    private static Logger logger = Logger.getLogger(WebsocketConnect.class);
    /**
     * Static and single-threaded, so the heartbeat loops of all instances share this thread, and a
     * later connection's loop starts only after an earlier loop's socket has closed.
     */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps subscription ID to listener; it is synchronized because onMessage reads it on the
     * socket's callback thread while add and remove run on callers' threads.
     */
    private Map<String, EventListener> listeners = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the open socket under NAME; addListener takes an empty map to mean the connection is
     * not open yet.
     */
    private HashMap<String, WebSocket> wsList = new HashMap<>();
    /**
     * A single reply slot: onMessage writes the result of the latest reply carrying "code", and
     * addListener and removeListener read it after waiting and then reset it to null.
     */
    private String oneSubscribeID = null;
    private static final String NAME = "event";
    /**
     * Notified when the socket opens and when each reply arrives; every wait on it is bounded at
     * 900 ms.
     */
    private final Object listenLock = new Object();

    /**
     * Runs the open on a new thread and returns its future. get() always yields the handler that
     * was passed in, whether after onOpen, after onFailure or after the 5-second timeout, so the
     * result alone does not tell which of these happened.
     */
    public FutureTask<WebSocketAsyncHandler> connect(final WebSocketCall call, final WebSocketAsyncHandler handler, final int heartbeatInterval) {
        final Callable<WebSocketAsyncHandler> callable = new Callable<WebSocketAsyncHandler>() {
            final Object lock = new Object();
            // Set under lock by onOpen and onFailure, so one that comes before the wait ends it.
            boolean settled = false;

            @Override
            public WebSocketAsyncHandler call() throws Exception {
                call.enqueue(new WebSocketListener() {
                    WebSocket innerWebsocket;

                    volatile boolean isClose = true;
                    @Override
                    public void onOpen(WebSocket webSocket, Request request, Response response) throws IOException {
                        logger.info("webSocket client open !");
                        // The socket is stored before listenLock is notified, so a waiting
                        // addListener finds wsList non-empty.
                        wsList.put(NAME, webSocket);

                        innerWebsocket = webSocket;
                        isClose = false;

                        handler.onSuccess();

                        synchronized (lock) {
                            settled = true;
                            lock.notifyAll();
                        }
                        // Wakes an addListener that is waiting for the connection to open.
                        synchronized (listenLock) {
                            listenLock.notifyAll();
                        }

                        writeExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                Buffer buffer = null;
                                // Pings every heartbeatInterval seconds. A failed ping is only
                                // logged, and the loop continues until the socket closes.
                                while (!isClose) {
                                    try {
                                        // heartbeatInterval is in seconds: 30 gives 30000 ms
                                        // between pings, and 0 pings without pause. isClose is
                                        // checked only after the sleep, so one more ping may be
                                        // attempted after close; it is only logged.
                                        Thread.sleep(1000 * heartbeatInterval);
                                        buffer = new Buffer();
                                        innerWebsocket.sendPing(buffer.write("I am alive".getBytes()));
                                    } catch (Exception e) {
                                        logger.error("send ping error, please check the network");
                                    } finally {
                                        if (buffer != null) {
                                            buffer.close();
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onMessage(final BufferedSource bufferedSource, WebSocket.PayloadType payloadType) throws IOException {
                        String buff = bufferedSource.readUtf8();
                        // A reply to a subscribe or unsubscribe request carries "code"; anything
                        // else is treated as an event.
                        JSONObject jsonObject = JSONObject.fromObject(buff);
                        if (jsonObject.has("code")) {
                            StdReturn stdReturn = new SingleValueReturn(buff);
                            // For a subscribe this is the new subscription ID or "error";
                            // removeListener counts "true" as success.
                            oneSubscribeID = stdReturn.getResult();
                            synchronized (listenLock) {
                                listenLock.notifyAll();
                            }
                            logger.info("subscribeID: " + oneSubscribeID);
                            bufferedSource.close();
                        } else {
                            SingEventDataReturn eventReturn = new SingEventDataReturn(buff);
                            EventListener thisListener = listeners.get(eventReturn.getSubscriptionID());
                            // None for a subscription removed meanwhile (unsubscribed or socket closed)
                            if (thisListener != null) {
                                thisListener.onMessage(eventReturn.getData());
                            }
                            logger.info("event block result: " + eventReturn.getResult());
                            bufferedSource.close();
                        }
                    }

                    @Override
                    public void onPong(Buffer buffer) {
                        logger.debug("Client onPong :" + buffer.readUtf8());
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        // Ends the heartbeat loop after its current sleep; the socket stays in
                        // wsList until closeConnect.
                        isClose = true;
                        logger.info("Client onClose.Message: i :" + code + "   String s:" + reason);
                        handler.onClose("Client onClose.Message: i :" + code + "   String s:" + reason);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        isClose = true;
                        logger.info("Client onFailure, The reason is :" + e);
                        handler.onFailed(e);
                        // Settles the waiting call, so connect's future completes without the
                        // 5-second wait.
                        synchronized (lock) {
                            settled = true;
                            lock.notifyAll();
                        }
                    }
                });
                synchronized (lock) {
                    // Waits at most 5000 ms, unless open or failure came first. The handler is
                    // returned even if neither has happened yet.
                    if (!settled) {
                        lock.wait(5000);
                    }
                }
                return handler;
            }
        };

        FutureTask<WebSocketAsyncHandler> futureTask = new FutureTask<>(callable);
        // A new thread for each call; writeExecutor is not used, since the heartbeat loops occupy
        // it.
        new Thread(futureTask).start();
        return futureTask;
    }


    public static com.squareup.okhttp.Request.Builder getBuilderHead() {
        return new Request.Builder().header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/536.11 (KHTML, like Gecko) Chrome/20.0.1132.11");
    }

    //提供websocket连接
    public static WebSocketCall getConnect(int id, boolean sendTcert, HttpRequestManager httpRm, int readTimeout, int writeTimeout, int connectTimeout) {
        // id is a 1-based index into httpRm's node list, so 1 picks the first node and 0 throws
        // IndexOutOfBoundsException; all three timeouts are in seconds.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
        client.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
        client.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        // The host is the node URL up to its first colon, and the port is the node's websocket
        // port: URL "host:8081" with ws port 11001 gives "host:11001".
        String nodeUrl = httpRm.getNodes().get(id-1).getUrl().split(":")[0] + ":" + httpRm.getNodes().get(id - 1).getWsPort();
        logger.debug("nodeUrl is :" + nodeUrl);
        //定义请求头
        Request.Builder request = getBuilderHead()
                .url("ws://" + nodeUrl)
                .addHeader("origin", "haha");

        // With sendTcert the node also gets a certificate header, a signature over the empty
        // string, and the empty string's transport encoding as msg.
        if (sendTcert) {
            // CFCA mode sends the pool's ECert signed with the ECert key pair; otherwise a TCert
            // is sent, signed with the unique key pair.
            if (httpRm.isUseCFCA()) {
                request = request.addHeader("tcert", httpRm.gettCertPool().getECertTansEncoded())
                        .addHeader("signature", httpRm.gettCertPool().signData("", httpRm.gettCertPool().getEcertKeyPair()))
                        .addHeader("msg", Utils.transportEncode(""));
            } else {
                String tCert = null;
                // A TCert cached for this node's URL is used first; otherwise the pool fetches one
                // using the HTTP prefix plus that URL.
                if (httpRm.getSelfTCert().get(httpRm.getNodes().get(id-1).getUrl()) != null) {
                    tCert = httpRm.getSelfTCert().get(httpRm.getNodes().get(id-1).getUrl());
                } else {
                    tCert =  httpRm.gettCertPool().getTCert(httpRm.getHttpPrefix() + httpRm.getNodes().get(id-1).getUrl());
                }
                request = request.addHeader("tcert", tCert)
                        .addHeader("signature", httpRm.gettCertPool().signData("", httpRm.gettCertPool().getUniqueKeyPair()))
                        .addHeader("msg", Utils.transportEncode(""));
            }
        }
        return WebSocketCall.create(client, request.build());
    }

    /**
     * Closes with status 1000 and reason "ok", then drops the socket and every listener. With no
     * socket, get returns null, and the resulting NullPointerException is logged and gives false.
     */
    public synchronized boolean closeConnect() {
        try {
            this.wsList.get(NAME).close(1000, "ok");
            this.wsList.clear();
            this.listeners.clear();
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Synchronized, so only one request per instance waits on the reply slot at a time. Returns
     * the new subscription ID, "error" if the node refused, null if no reply came within the wait,
     * or "" on an exception.
     */
    public synchronized String addListener(String subscribeString, EventListener eventListener){
        Buffer buffer = null;
        try {
            if (wsList.isEmpty()) {
                synchronized (listenLock) {
                    listenLock.wait(900);
                }
            }
            if (wsList.isEmpty()) {
                logger.error("Connect not open, please check.");
            } else {
                logger.debug("[REQUEST] " + subscribeString);
                buffer = new Buffer();
                wsList.get(NAME).sendMessage(WebSocket.PayloadType.TEXT, buffer.writeUtf8(subscribeString));
            }
            // Waits up to 900 ms for onMessage's notify. A reply that lands before this wait
            // starts is still seen, because the slot is read afterwards; it only costs the full
            // 900 ms. The wait also runs when nothing was sent.
            synchronized (listenLock) {
                listenLock.wait(900);
            }

            if (oneSubscribeID == null) {
                logger.error("Subscribe filed, please check the network.");
                return oneSubscribeID;
            }
            if (oneSubscribeID.equals("error")) {
                oneSubscribeID = null;
                return "error";
            }
            // The listener is keyed by the ID the node returned, so later events carrying that ID
            // reach it.
            listeners.put(oneSubscribeID, eventListener);
            String mid = oneSubscribeID;
            oneSubscribeID = null;
            return mid;
        } catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        } finally {
            if (buffer != null) {
                buffer.close();
            }
            // Reset on every exit path, so the next request starts with an empty slot.
            oneSubscribeID = null;
        }
    }

    /**
     * Sends the unsubscribe request and removes listener id only if the reply's result is "true";
     * any other reply, no reply within 900 ms, or no socket gives false.
     */
    public synchronized boolean removeListener(String subscribeString, String id) {
        Buffer buffer = null;
        try {
            logger.debug("[REQUEST] " + subscribeString);
            buffer = new Buffer();
            wsList.get(NAME).sendMessage(WebSocket.PayloadType.TEXT, buffer.writeUtf8(subscribeString));
            synchronized (listenLock) {
                listenLock.wait(900);
            }
            if ("true".equals(oneSubscribeID)) {
                listeners.remove(id);
                return true;
            } else {
                logger.error(oneSubscribeID + " or SubscribeID has bean unSubscribed");
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            if (buffer != null) {
                buffer.close();
            }
            oneSubscribeID = null;
        }
        return false;
    }
}
