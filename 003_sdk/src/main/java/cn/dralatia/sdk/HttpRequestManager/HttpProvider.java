package cn.dralatia.sdk.HttpRequestManager;

/**
 * INTERNET sends JSON-RPC over HTTP; PLANTEXT makes Post read canned JSON files instead.
 */
public enum HttpProvider {
    /**
     * http provider
     */
    INTERNET,
    /**
     * plainText provider
     */
    PLANTEXT
}
