package app.listener;

public interface IntensityListener {
    /**
     * index is the chosen intensity's place in the list, 0 (II-III) to 4 (IX-X+).
     */
    void onIntensitySelected(int index);
}
