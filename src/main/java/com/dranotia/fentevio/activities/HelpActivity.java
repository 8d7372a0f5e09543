/*
 * Shows the help screen: a toolbar with back navigation, HTML help text, acceleration-unit labels
 * with shrunken sub- and superscripts, and a table whose row colours follow the "color"
 * preference. A receiver registered in onCreate and unregistered in onDestroy finishes the screen
 * when the close action is broadcast. Before base ad setup, the advert container's height is sized
 * from the screen's height in dp. When "keep_screen_on" is set, the keep-screen-on window flag is
 * cleared in onPause and added again one second after onResume.
 */
package com.dranotia.fentevio.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.views.ReducedLineSpacingTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import base.BaseActivity;
import prefs.AppPrefs;

public class HelpActivity extends BaseActivity {

    /**
     * Action the close receiver is registered for; any broadcast carrying exactly this string
     * finishes the activity, so senders must use the same value.
     */
    private final String closeAction = "com.examobile.fentevio.CLOSE_ACTIVITY";

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(closeAction)) {
                finish();
            }
        }
    };

    private Toolbar toolbar;

    private TextView helpDesc;
    private ReducedLineSpacingTextView accelerationDesc;
    private TextView accelerationDesc2;
    private TextView accelerationA;

    /**
     * Converts the screen height to dp, picks a banner height band, then converts that band back
     * to pixels: above 720 dp gives 90 dp, below 400 dp gives 32 dp, otherwise 50 dp. Example:
     * 1920 px at density 3.0 is 640 dp, so 50 dp, returned as 150 px.
     */
    private int computeAdHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpHeight = Math.round(dm.heightPixels / dm.density);
        int height;
        if (dpHeight > 720) {
            height = 90;
        } else if (dpHeight < 400){
            height = 32;
        } else {
            height = 50;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm));
    }

    private void initViews() {
        // Any exception while setting up the toolbar is printed and skipped, so the text views
        // below are still filled in.
        try {
            toolbar = findViewById(R.id.help_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            toolbar.setTitleTextColor(Color.WHITE);
            getSupportActionBar().setTitle(getString(R.string.help));

        } catch (Exception e) {
            e.printStackTrace();
        }

        helpDesc = findViewById(R.id.help_desc_tv);
        helpDesc.setText(Html.fromHtml(getString(R.string.help_desc)));

        accelerationDesc = findViewById(R.id.help_acceleration_desc);
        accelerationDesc2 = findViewById(R.id.help_acceleration_desc_2);

        // Html.fromHtml removes the tags, so the indexOf lookups below search the rendered plain
        // text "→ a max [m/s2]" rather than the markup.
        SpannableString aDesc = new SpannableString(Html.fromHtml("\u2192<br/>&nbsp;a<sub>max</sub> [m/s<sup>2</sup>] &nbsp;&nbsp;"));
        aDesc.setSpan(new RelativeSizeSpan(0.5f), aDesc.toString().indexOf("max"), aDesc.toString().indexOf("max") + 3, 0);
        // The 6-character span starting at "[m/s" covers all of "[m/s2]", so the unit is drawn at
        // three quarters size; the single "2" then gets the 0.5 span on top of it.
        aDesc.setSpan(new RelativeSizeSpan(0.75f), aDesc.toString().indexOf("[m/s"), aDesc.toString().indexOf("[m/s") + 6, 0);
        // indexOf finds the first "2", which in this fixed string is the superscript exponent.
        aDesc.setSpan(new RelativeSizeSpan(0.5f), aDesc.toString().indexOf("2"), aDesc.toString().indexOf("2") + 1, 0);
        accelerationDesc.setIncludeFontPadding(false);
        accelerationDesc.setText(aDesc, TextView.BufferType.SPANNABLE);

        aDesc = new SpannableString(Html.fromHtml(getString(R.string.highest_temporary_value)));
        accelerationDesc2.setText(aDesc, TextView.BufferType.SPANNABLE);

        accelerationA = findViewById(R.id.acceleration_a);
        // lastIndexOf targets the superscript "2" that is appended at the end, because the
        // resource text placed before it could itself contain a "2".
        SpannableString aString = new SpannableString(Html.fromHtml(getString(R.string.acceleration_g)+ "<br/>[m/s<sup>2</sup>]"));
        aString.setSpan(new RelativeSizeSpan(0.5f), aString.toString().lastIndexOf("2"), aString.toString().lastIndexOf("2") + 1, 0);
        accelerationA.setIncludeFontPadding(false);
        accelerationA.setText(aString, TextView.BufferType.SPANNABLE);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Dark theme: the title row gets the most opaque tint and the six table rows alternate between
     * two lighter tints, giving a striped table.
     */
    private void applyDarkColors() {

        // toolbar stays null if the toolbar block in initViews failed before the lookup finished.
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorMainText));
        }

        findViewById(R.id.help_table_title_layout).setBackgroundColor(Color.parseColor("#70212121"));
        findViewById(R.id.help_table_1_layout).setBackgroundColor(Color.parseColor("#10212121"));
        findViewById(R.id.help_table_2_layout).setBackgroundColor(Color.parseColor("#30212121"));
        findViewById(R.id.help_table_3_layout).setBackgroundColor(Color.parseColor("#10212121"));
        findViewById(R.id.help_table_4_layout).setBackgroundColor(Color.parseColor("#30212121"));
        findViewById(R.id.help_table_5_layout).setBackgroundColor(Color.parseColor("#10212121"));
        findViewById(R.id.help_table_6_layout).setBackgroundColor(Color.parseColor("#30212121"));
    }

    /**
     * Light counterpart of applyDarkColors, with the same title-plus-alternating-rows pattern in a
     * different hue.
     */
    private void applyLightColors() {

        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        findViewById(R.id.help_table_title_layout).setBackgroundColor(Color.parseColor("#9059a0d8"));
        findViewById(R.id.help_table_1_layout).setBackgroundColor(Color.parseColor("#2059a0d8"));
        findViewById(R.id.help_table_2_layout).setBackgroundColor(Color.parseColor("#4059a0d8"));
        findViewById(R.id.help_table_3_layout).setBackgroundColor(Color.parseColor("#2059a0d8"));
        findViewById(R.id.help_table_4_layout).setBackgroundColor(Color.parseColor("#4059a0d8"));
        findViewById(R.id.help_table_5_layout).setBackgroundColor(Color.parseColor("#2059a0d8"));
        findViewById(R.id.help_table_6_layout).setBackgroundColor(Color.parseColor("#4059a0d8"));

    }

    /**
     * A "color" value of 0, or no stored value, selects the light colours; any other integer
     * selects the dark colours.
     */
    private void applyColorTheme() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int colorTheme = sharedPreferences.getInt("color", 0);

        if (colorTheme == 0) {
            applyLightColors();
        } else{
            applyDarkColors();
        }

    }

    @Override
    protected AdRequest buildAdRequest() {
        return super.buildAdRequest();
    }

    @Override
    protected AdRequest buildInterstitialRequest() {
        return super.buildInterstitialRequest();
    }

    /**
     * The new height is written into the container's existing layout params before
     * super.setupAdvert runs, and only when the container exists and ads have not been removed.
     */
    @Override
    protected void setupAdvert() {
        View advertLayout = findViewById(R.id.main_advert_layout);
        if (advertLayout != null && !AppPrefs.isAdsRemoved(this)) {
            ViewGroup.LayoutParams advertLayoutParams = advertLayout.getLayoutParams();
            advertLayoutParams.height = computeAdHeight();
        }
        super.setupAdvert();
    }

    @Override
    protected boolean hasAdvert() {
        return true;
    }

    @Override
    protected boolean shouldSaveState() {
        return false;
    }

    /**
     * Back, including the toolbar arrow, which routes here, simply finishes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * super.onCreate is not called directly here; setup starts with initBase, and the
     * MissingSuperCall lint check is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initBase(savedInstanceState, 1909, 0, 0);
        setContentView(R.layout.activity_help);
        initViews();
        // Must follow initViews, because the colour methods need the toolbar field and the
        // inflated table rows.
        applyColorTheme();
        // Paired with unregisterReceiver in onDestroy; the registration is kept for the whole life
        // of the activity.
        registerReceiver(closeReceiver, new IntentFilter(closeAction));

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag is cleared only when the preference is on, matching onResume, which only sets
        // it in that case.
        boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false);
        if (keepScreenOn) {
            allowScreenOff();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false);
        // A background thread waits one second and then posts keepScreenOn to the UI thread, so
        // the window is changed only on the UI thread; an interrupted sleep is ignored and the
        // flag is still set.
        if (keepScreenOn) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {Thread.sleep(1000);} catch (Exception e) {}
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            keepScreenOn();
                        }
                    });
                }
            })).start();
        }
    }

}
