package com.lorvidex.neurozoid.data.live;

/**
 * Command reply of type textMessage; cmd names the command it answers.
 */
public class TextMessageResult extends LiveCommandResult {

    private String cmd;

    public TextMessageResult() {
    }

    public TextMessageResult(String result, String message, String cmd) {
        super(result, message);
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }
}
