/*
 * Holds one shared set of three-axis measurement data. It covers the last sample, peak, per-axis
 * min and max, sample lists, raw and filtered series, an elapsed count, a running flag,
 * orientation, threshold, means and timing fields. getInstance creates the object on first use.
 * Getters return the stored arrays and lists themselves, so callers that change them change the
 * shared state. reset() restores part of the fields and drops the shared reference, so the next
 * getInstance builds a fresh object.
 */
package app.measure;

import java.util.ArrayList;
import java.util.LinkedList;

public class MeasurementState {
    /**
     * Created lazily by getInstance and set back to null by reset().
     */
    private static MeasurementState instance;

    /**
     * One slot per axis; all zero at start and after reset.
     */
    private float[] lastSample = new float[3];

    private float peak;
    private long timestamp;

    /**
     * Null until a setter supplies them; reset does not touch them.
     */
    private LinkedList<Float> xSamples;
    private LinkedList<Float> ySamples;
    private LinkedList<Float> zSamples;

    private Orientation orientation;

    /**
     * They start at -9999 and 9999 and keep any value set through setters across reset.
     */
    private float maxX = -9999f, maxY = -9999f, maxZ = -9999f;
    private float minX = 9999f, minY = 9999f, minZ = 9999f;

    /**
     * All true at start and after reset; getAxisEnabled returns this live array.
     */
    private boolean[] axisEnabled = {true, true, true};
    private long elapsed = 0;
    private boolean running = true;

    private ArrayList<Float> rawX = new ArrayList<>();
    private ArrayList<Float> rawY = new ArrayList<>();
    private ArrayList<Float> rawZ = new ArrayList<>();
    private LinkedList<Float> filteredX = new LinkedList<>();
    private LinkedList<Float> filteredY = new LinkedList<>();
    private LinkedList<Float> filteredZ = new LinkedList<>();


    /**
     * After reset(), the next call returns a new object, while code still holding the old
     * reference keeps using that one.
     */
    public static MeasurementState getInstance() {
        if (instance == null) {
            instance = new MeasurementState();
        }
        return instance;
    }


    public void setPeak(float peak) {
        this.peak = peak;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setXSamples(LinkedList<Float> xSamples) {
        this.xSamples = xSamples;
    }

    public void setYSamples(LinkedList<Float> ySamples) {
        this.ySamples = ySamples;
    }

    public void setZSamples(LinkedList<Float> zSamples) {
        this.zSamples = zSamples;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setMaxX(float maxX) {
        this.maxX = maxX;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }

    public void setMaxZ(float maxZ) {
        this.maxZ = maxZ;
    }

    public void setMinX(float minX) {
        this.minX = minX;
    }

    public void setMinY(float minY) {
        this.minY = minY;
    }

    public void setMinZ(float minZ) {
        this.minZ = minZ;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Adds 1000 per call, so three ticks from 0 give 3000; setElapsed and reset are the other
     * writers.
     */
    public void tick() {
        this.elapsed += 1000;
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    // Getters

    public float[] getLastSample() {
        return lastSample;
    }

    public float getPeak() {
        return peak;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LinkedList<Float> getXSamples() {
        return xSamples;
    }

    public LinkedList<Float> getYSamples() {
        return ySamples;
    }

    public LinkedList<Float> getZSamples() {
        return zSamples;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getMaxZ() {
        return maxZ;
    }

    public float getMinX() {
        return minX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMinZ() {
        return minZ;
    }

    public long getElapsed() {
        return elapsed;
    }

    /**
     * These are zero until their setters run; among them, reset() clears only startTime and
     * sampleCount.
     */
    private int notificationMode;
    private long startTime;
    private float threshold;
    private int sampleCount;
    private float xMean;
    private float yMean;
    private long lastUpdate;

    public int getNotificationMode() { return notificationMode; }
    public long getStartTime() { return startTime; }
    public float getThreshold() { return threshold; }
    public float getXMean() { return xMean; }
    public float getYMean() { return yMean; }
    public long getLastUpdate() { return lastUpdate; }

    public void setNotificationMode(int notificationMode) { this.notificationMode = notificationMode; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public void setThreshold(float threshold) { this.threshold = threshold; }
    public void setXMean(float xMean) { this.xMean = xMean; }
    public void setYMean(float yMean) { this.yMean = yMean; }
    public void setLastUpdate(long l) { this.lastUpdate = l; }
    public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }

    /**
     * Only the fields below return to defaults. Peak, samples, min/max, orientation,
     * timestamps, means, notification mode and threshold keep their values.
     */
    public void reset() {
        // New arrays and lists replace the old ones instead of clearing them, so references taken
        // earlier keep their old contents.
        lastSample = new float[3];
        axisEnabled = new boolean[]{true, true, true};
        elapsed = 0;
        running = true;
        rawX = new ArrayList<>();
        rawY = new ArrayList<>();
        rawZ = new ArrayList<>();
        filteredX = new LinkedList<>();
        filteredY = new LinkedList<>();
        filteredZ = new LinkedList<>();
        startTime = 0;
        sampleCount = 0;
        // This object stays usable by whoever holds it, but getInstance no longer returns it.
        instance = null;
    }

    public boolean[] getAxisEnabled() {
        return axisEnabled;
    }

    public ArrayList<Float> getRawX() {
        return rawX;
    }

    public LinkedList<Float> getFilteredX() {
        return filteredX;
    }

    public ArrayList<Float> getRawY() {
        return rawY;
    }

    public LinkedList<Float> getFilteredY() {
        return filteredY;
    }

    public ArrayList<Float> getRawZ() {
        return rawZ;
    }

    public LinkedList<Float> getFilteredZ() {
        return filteredZ;
    }

    /**
     * The int codes are what OrientationPreferences stores and reads back: NONE -1, PORTRAIT 0,
     * LANDSCAPE 1.
     */
    public enum Orientation {
        NONE(-1), PORTRAIT(0), LANDSCAPE(1);

        private final int angle;

        Orientation(int angle) {
            this.angle = angle;
        }

        public int getAngle() {
            return angle;
        }
    }
}
