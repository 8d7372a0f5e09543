package model;

/**
 * One saved chunk of a session's readings: data holds "x,y,z,millis" records joined with ';'.
 */
public class SensorSample {
    private final long id;
    private final String sessionId;
    private final String sessionName;
    private final String data;

    public SensorSample(long id, String sessionId, String sessionName, String data) {
        this.id = id;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.data = data;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getData() {
        return data;
    }
}
