package cn.dralatia.sdk.rpc.returns;

/**
 * A reply read for its status only (code 0 and message "SUCCESS" mean done).
 */
public class StatusReturn extends StdReturn {
    public StatusReturn(String jsonString) {
        super(jsonString);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
