package com.fennovio.log;

/**
 * One entry of the Debugger: its type ("LOG" or "ERROR"), its text and the time it was made.
 */
public class DebuggerLog {

    private final String type;
    private final String message;
    /**
     * The time is taken when the entry is built, not when it is written or shown.
     */
    private final long timestamp = System.currentTimeMillis();

    public DebuggerLog(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Milliseconds since the epoch at which the entry was made.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
