/*
 * An immutable holder of one session's id, name, duration, average and maximum. All five values
 * are set once in the constructor and read through getters.
 */
package model;

/**
 * One saved measuring session as the history lists it: time is its duration in ms.
 */
public class HistoryRecord {
    private final String sessionId;
    private final String sessionName;
    private final long time;
    private final float average;
    private final float max;

    /**
     * Values are stored exactly as given, with no checks, so the id and name may be null.
     */
    public HistoryRecord(String sessionId, String sessionName, long time, float average, float max) {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.time = time;
        this.average = average;
        this.max = max;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public long getTime() {
        return time;
    }

    public float getAverage() {
        return average;
    }

    public float getMax() {
        return max;
    }
}
