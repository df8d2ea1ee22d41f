package cn.dralatia.sdk.Handler;

import cn.dralatia.sdk.rpc.returns.ReceiptReturn;

/**
 * Callback of the asynchronous send, deploy and invoke calls; runs on an OkHttp thread.
 * onSuccess gets every reply, RPC errors and polling timeouts included; onFailed only
 * transport and HTTP failures.
 */
public interface AsyncHandler {
    void onSuccess(ReceiptReturn receiptReturn);

    void onFailed(ReceiptReturn receiptReturn);
}
