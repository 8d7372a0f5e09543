/*
 * Checks HelpActivity's texts, table colours, advert area and closing, in both the light and the
 * dark colour scheme. The preferences are written before the activity is built, so it starts with
 * them in place.
 */
package com.dranotia.fentevio.activities;

import static com.dranotia.fentevio.TestDevice.app;
import static com.dranotia.fentevio.TestDevice.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dranotia.fentevio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Colour of a view whose background is a plain ColorDrawable.
     */
    private static int background(HelpActivity help, int id) {
        return ((ColorDrawable) help.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void theHelpShowsItsTextsAndAdvertAndClosesOnTheCloseBroadcast() {
        // Where GDPR does not apply the advert area shows at once.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("IABTCF_gdprApplies", 0).commit();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Pumping runs any work the activity posted while starting.
        pump(0);

        assertEquals("Help", ((Toolbar) help.findViewById(R.id.help_toolbar)).getTitle().toString());
        // The description is HTML, so it is compared as rendered text.
        assertEquals(Html.fromHtml(help.getString(R.string.help_desc)).toString(),
                ((TextView) help.findViewById(R.id.help_desc_tv)).getText().toString());
        assertEquals("Acceleration\n[m/s2]", ((TextView) help.findViewById(R.id.acceleration_a)).getText().toString());
        // In the light scheme the table's title row and body rows use translucent shades of one
        // blue.
        assertEquals(Color.parseColor("#9059a0d8"), background(help, R.id.help_table_title_layout));
        assertEquals(Color.parseColor("#4059a0d8"), background(help, R.id.help_table_2_layout));

        View advert = help.findViewById(R.id.main_advert_layout);
        assertEquals(View.VISIBLE, advert.getVisibility());
        // 470 dp high at mdpi: between 400 and 720 dp the advert is 50 dp.
        assertEquals(50, advert.getLayoutParams().height);

        // The close broadcast is sent app-wide, and the activity finishes once the looper delivers
        // it.
        app().sendBroadcast(new Intent("com.examobile.fentevio.CLOSE_ACTIVITY"));
        pump(0);
        assertTrue(help.isFinishing());
    }

    @Test
    public void theDarkColourSchemeDarkensTheTable() {
        // Colour scheme 1 is the dark one: the table takes translucent dark grey, and the toolbar
        // takes the main text colour.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("color", 1).commit();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        assertEquals(Color.parseColor("#70212121"), background(help, R.id.help_table_title_layout));
        assertEquals(Color.parseColor("#10212121"), background(help, R.id.help_table_1_layout));
        assertEquals(help.getColor(R.color.colorMainText), background(help, R.id.help_toolbar));
    }
}
