package com.lorvidex.neurozoid.data.live;

/**
 * Reply of the live server to a command, parsed by Gson from its JSON keys: result ("ok" or
 * "err"), message (the error text) and value.
 */
public class LiveCommandResult {

    private String result;
    private String message;
    private String value;

    public LiveCommandResult() {
    }

    public LiveCommandResult(String result, String message) {
        this.result = result;
        this.message = message;
    }

    public boolean isOk() {
        return "ok".equals(result);
    }

    public boolean isErr() {
        return "err".equals(result);
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }
}
