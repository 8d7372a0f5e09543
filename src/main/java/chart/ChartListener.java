package chart;

/**
 * Hears the measuring service: readings, maxima, elapsed time and when to redraw the chart.
 */
public interface ChartListener {
    void onAccelerationChanged(float x, float y, float z);

    void updateValuesFromService(boolean invalidReading);

    /**
     * Called on a timer thread.
     */
    void updateElapsedTime(long elapsed);

    void refreshChart();
}
