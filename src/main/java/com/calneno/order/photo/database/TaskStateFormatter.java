/*
 * Holds the state codes shared by tasks and segments and turns a code into a readable label that
 * keeps the number, such as 2 into UPLOADING(2).
 */
package com.calneno.order.photo.database;

/**
 * Names of the task and segment states: 0 waiting, 1 failed, 2 uploading, 3 cancelled,
 * 4 succeeded, 5 paused.
 */
public final class TaskStateFormatter {

    public static final int STATE_WAITING = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_UPLOADING = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_SUCCEEDED = 4;
    public static final int STATE_PAUSED = 5;

    private TaskStateFormatter() {
    }

    /**
     * Codes outside 0 to 5 do not throw: 7, for example, gives UNKNOWN(7), so the number is always
     * kept in the text.
     */
    public static String format(int state) {
        switch (state) {
            case STATE_WAITING:
                return "WAITING(0)";
            case STATE_FAILED:
                return "FAILED(1)";
            case STATE_UPLOADING:
                return "UPLOADING(2)";
            case STATE_CANCELLED:
                return "CANCELLED(3)";
            case STATE_SUCCEEDED:
                return "SUCCEEDED(4)";
            case STATE_PAUSED:
                return "PAUSED(5)";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }
}
