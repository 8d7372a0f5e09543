/*
 * Shows the premium upgrade screen. onCreate sets the layout and calls setupViews, which fills the
 * texts and wires the price, arrow and close buttons. When BaseActivity reports the product
 * details, the spinner is hidden and a reformatted price appears on the button, and a purchase or
 * restore closes the screen. The scroll position decides which arrow is visible, and the
 * keep-screen-on window flag follows the "keep_screen_on" preference on resume and pause.
 */
package com.dranotia.fentevio.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.consent.SkuDetailsInfo;

import listeners.ScrollViewListener;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.views.ScrollViewExt;

import base.BaseActivity;

public class PremiumActivity extends BaseActivity implements OnClickListener, ScrollViewListener {

	private boolean hasFlash;
	private TextView upgradeTextView;
	private Button priceButton;
	private ProgressBar progressBar;
	private ScrollViewExt scrollView;
	private Button arrowUpButton;
	private Button arrowDownButton;

	private void setupViews() {
		// Defaults to true when the extra is absent, so the no-flash text is used only when a
		// caller passes false.
		hasFlash = getIntent().getBooleanExtra("has_flash", true);
		upgradeTextView = findViewById(R.id.shop_upgrade_to_premium_tv);

		String upgradeString1 = getString(R.string.upgrade_to_premium_version_1);
		String upgradeString2 = getString(R.string.upgrade_to_premium_version_2);
		Spannable sbText = new SpannableStringBuilder(upgradeString1 + " " + upgradeString2);
		// Bold starts at the end of the first string, so it covers the joining space and all of
		// the second string.
		sbText.setSpan(new StyleSpan(Typeface.BOLD), upgradeString1.length(), (upgradeString1 + " " + upgradeString2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		upgradeTextView.setText(sbText);
		
		priceButton = findViewById(R.id.shop_product_price_btn);
		priceButton.setOnClickListener(this);
		// Drops any text transformation, such as all-caps styling, so the price shows exactly as
		// built.
		priceButton.setTransformationMethod(null);
		if (!hasFlash) {
			((TextView) findViewById(R.id.premium_sos_tv)).setText(getString(R.string.premium_text_1_no_flash));
		}
		progressBar = findViewById(R.id.shop_progress_bar);
		scrollView = findViewById(R.id.shop_scroll_view);
		scrollView.setScrollViewListener(this);
		arrowUpButton = findViewById(R.id.shop_arrow_up_btn);
		arrowDownButton = findViewById(R.id.shop_arrow_down_btn);
		arrowUpButton.setOnClickListener(this);
		arrowDownButton.setOnClickListener(this);
		
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed first so the check runs once, on the first layout pass, when the heights
				// are known.
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int height = findViewById(R.id.shop_scroll_content).getHeight();
				// The down arrow stays only if the content plus padding is taller than the view;
				// e.g. a view of 800 with content 700 and padding 50 and 50 gives 800 < 800,
				// false, so the arrow is hidden.
				boolean enabled = scrollView.getHeight() < (height + scrollView.getPaddingTop() + scrollView.getPaddingBottom());
				if (!enabled) {
					arrowDownButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		findViewById(R.id.shop_close_btn).setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void addKeepScreenOnFlag() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Called from a background thread in onResume; it waits one second, then hands the flag change
	 * to the UI thread so the window is touched from there.
	 */
	private void addKeepScreenOnFlagDelayed() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			
		}
		runOnUiThread(() -> addKeepScreenOnFlag());
	}
	
	private void clearKeepScreenOnFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void scrollDown() {
		// Each tap scrolls by half the visible height.
		scrollView.smoothScrollBy(0, scrollView.getHeight() / 2);
	}

	private void scrollUp() {
		scrollView.smoothScrollBy(0, -scrollView.getHeight() / 2);
	}
	
	@Override
	protected void obtainedPremiumVersionSkuDetails(SkuDetailsInfo skuDetailsInfo) {
		super.obtainedPremiumVersionSkuDetails(skuDetailsInfo);
		Log.d("Fentevio", "obtainedPremiumVersionSkuDetails: " + skuDetailsInfo.getDescription());
		progressBar.setVisibility(View.GONE);
		priceButton.setVisibility(View.VISIBLE);
		// Split the price at every boundary between digits and non-digits
		String[] priceTab = skuDetailsInfo.getPrice().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
		for (int i = 0; i < priceTab.length; i ++) {
			// Whitespace inside each token is removed, so the spacing between parts comes only
			// from the rule below.
			priceTab[i] = priceTab[i].replaceAll("\\s+","");
		}
		String realPrice = "";
		for (int i = 0; i < priceTab.length; i++) {
			if (i == 0) {
				realPrice += priceTab[i];
			} else {
				// A space goes between tokens unless the token is a lone comma or dot, or the
				// built string ends in one (as found by indexOf) or in a space; e.g. "$4.99"
				// splits into "$", "4", ".", "99" and is rebuilt as "$ 4.99".
				if (!(priceTab[i].equalsIgnoreCase(",") || priceTab[i].equalsIgnoreCase(".") || 
						(realPrice.indexOf(".") == realPrice.length() - 1) || 
						(realPrice.indexOf(",") == realPrice.length() - 1) || 
						 realPrice.lastIndexOf(" ") == realPrice.length() - 1)) {
					realPrice += " ";
				}
				realPrice += priceTab[i];
			}
		}
		priceButton.setText(realPrice);
	}
	
	@Override
	protected void onPremiumPurchased() {
		super.onPremiumPurchased();
		// Closes the screen once the base class has handled the purchase.
		finish();
	}
	
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
		// diff is how far the last child's bottom lies below the visible bottom; a positive value
		// means more content below.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
		// Uses y from the callback, while diff uses the view's current getScrollY.
		boolean isUpArrowVisible = y > 0;
		if (!isUpArrowVisible) {
			arrowUpButton.setVisibility(View.INVISIBLE);
		} else {
			arrowUpButton.setVisibility(View.VISIBLE);
		}
		
		boolean isDownArrowVisible = diff > 0;
		if (!isDownArrowVisible) {
			arrowDownButton.setVisibility(View.INVISIBLE);
		} else {
			arrowDownButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isPremiumScreen() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks from any other view id fall through and do nothing.
		switch (v.getId()) {
		case R.id.shop_product_price_btn:
			purchasePremium();
			break;
		case R.id.shop_arrow_up_btn:
			scrollUp();
			break;
		case R.id.shop_arrow_down_btn:
			scrollDown();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 852);
		setContentView(R.layout.activity_premium);
		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared under the same preference check that onResume uses to set the flag.
		if (PreferenceManager.getDefaultSharedPreferences(PremiumActivity.this).getBoolean("keep_screen_on", false)) {
			clearKeepScreenOnFlag();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (PreferenceManager.getDefaultSharedPreferences(PremiumActivity.this).getBoolean("keep_screen_on", false)) {
			// The one-second wait runs on a new thread so the UI thread is not blocked.
			new Thread(() -> addKeepScreenOnFlagDelayed()).start();
		}
	}

	@Override
	protected void onPremiumRestored() {
		super.onPremiumRestored();
		// Closes the screen once the base class has handled the restore.
		finish();
	}

}
