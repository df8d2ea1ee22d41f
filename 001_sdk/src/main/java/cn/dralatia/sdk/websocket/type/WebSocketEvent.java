package cn.dralatia.sdk.websocket.type;

/**
 * Events one can subscribe to; getEvent is the name sent in sub_subscribe.
 */
public enum WebSocketEvent {
    BLOCK("block"),
    LOGS("logs"),
    SYSTEMSTATUS("systemStatus");
    private String event;

    WebSocketEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
