package cn.dralatia.sdk.websocket;

/**
 * Receives the events of one subscription: data is the JSON text of the event's data.
 */
public interface EventListener {
    void onMessage(String data);
}
