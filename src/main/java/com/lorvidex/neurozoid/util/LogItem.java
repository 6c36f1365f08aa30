package com.lorvidex.neurozoid.util;

import java.util.Date;

/**
 * One queued log message with the time, calling method and thread captured when it was logged.
 */
public class LogItem {

    private Date time;

    private String methodName;

    private String threadName;

    private String message;

    public LogItem(Date time, String methodName, String threadName, String message) {
        this.time = time;
        this.methodName = methodName;
        this.threadName = threadName;
        this.message = message;
    }

    public Date getTime() {
        return time;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getMessage() {
        return message;
    }
}
