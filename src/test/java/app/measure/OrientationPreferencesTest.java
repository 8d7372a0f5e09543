/*
 * Checks that OrientationPreferences loads NONE when nothing has been saved, and that every
 * Orientation value loads back unchanged after it is saved, each save replacing the one before.
 */
package app.measure;

import static com.dranotia.fentevio.TestDevice.app;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrientationPreferencesTest {

    @Test
    public void aSavedOrientationLoadsBackAndNothingStoredLoadsNone() {
        assertEquals(MeasurementState.Orientation.NONE, OrientationPreferences.loadOrientation(app()));
        for (MeasurementState.Orientation orientation : MeasurementState.Orientation.values()) {
            OrientationPreferences.saveOrientation(app(), orientation);
            assertEquals(orientation, OrientationPreferences.loadOrientation(app()));
        }
    }
}
