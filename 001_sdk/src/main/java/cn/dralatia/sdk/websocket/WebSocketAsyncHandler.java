package cn.dralatia.sdk.websocket;

import java.io.IOException;

/**
 * Callback of DralatiaAPI.eventConnect for the WebSocket's open, close and failure.
 */
public interface WebSocketAsyncHandler {
    void onSuccess();

    void onClose(String reason);

    void onFailed(IOException e);
}
