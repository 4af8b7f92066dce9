/*
 * Shows one guide page chosen by the integer index passed in the intent: the index selects a
 * layout resource, the layout selects the header string, and the inflated page is placed under the
 * activity's own container. The header gets the bold Georgia face and text views inside the
 * inflated page get the regular face.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The GuideItemActivity class handles the display for a single guide item.
 * 
 * 
 */
public class GuideItemActivity extends Activity {
	private int id;
	private Intent intent;
	private ScrollView scrollview;
	private LinearLayout linearlayout;
	private static final String TAG = "GuideItemActivity";
	private static final String EXTRA_INTENT_ID = "indexid";
	private TextView headerTextView;
	private Typeface facebold;
	private Typeface facethin;

	/**
	 * onCreate sets main layout for the Guide page.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guideitem);
		Log.i(TAG, "Loaded GuideItemActivity");
		facebold = Typeface.createFromAsset(getAssets(), "fonts/georgiab.ttf");
		facethin = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.intent = getIntent();
		// A missing extra defaults to 0, which opens the common guide.
		id = intent.getIntExtra(EXTRA_INTENT_ID, 0);
		Log.i(TAG, "Id from intent: " + id);
		linearlayout = (LinearLayout) findViewById(R.id.guideItemLayout);
		scrollview = new ScrollView(this);
		final int resourcelayout = determineGuideLayoutId(id);
		headerTextView = (TextView) findViewById(R.id.guideHeaderTextView);
		// The header is looked up from the layout id, not from the index, so this must run after
		// determineGuideLayoutId; for example index 2 gives recent_guide, which gives
		// how_to_view_recent_notifications.
		final int headerresourceid = determineGuideTextViewHeaderId(resourcelayout);
		headerTextView.setText(getString(headerresourceid));
		headerTextView.setTypeface(facebold);
		// Inflates correct guide item
		scrollview = (ScrollView) inflater.inflate(resourcelayout, null);
		// Set correct font to all elements of (Nested) LinearLayout
		final int childcount = scrollview.getChildCount();
		// Only two levels are styled: LinearLayout children of the scroll view, and TextViews
		// directly inside them; text views nested deeper keep their default typeface.
		for (int i = 0; i < childcount; i++) {
			final View element = scrollview.getChildAt(i);
			if (element instanceof LinearLayout) {
				LinearLayout layout = (LinearLayout) element;
				int innerChildCount = layout.getChildCount();
				for (int j = 0; j < innerChildCount; j++) {
					final View innerElement = layout.getChildAt(j);
					if (innerElement instanceof TextView) {
						TextView textView = (TextView) innerElement;
						textView.setTypeface(facethin);
					}
				}
			}
		}
		// The inflated page is added as the last child of the container.
		linearlayout.addView(scrollview);
	}

	private int determineGuideLayoutId(int id) {
		int resourcelayout = 0;
		// Index order 0 to 4 matches the entry order of the guide list screen; any other index
		// leaves the result at 0.
		switch (id) {
		case 0:
			resourcelayout = R.layout.common_guide;
			break;
		case 1:
			resourcelayout = R.layout.sending_guide;
			break;
		case 2:
			resourcelayout = R.layout.recent_guide;
			break;
		case 3:
			resourcelayout = R.layout.receive_guide;
			break;
		case 4:
			resourcelayout = R.layout.disable_enable_guide;
			break;
		}
		Log.i(TAG, "Converted ID: " + resourcelayout);
		return resourcelayout;
	}

	private int determineGuideTextViewHeaderId(int layoutid) {
		int resourceheader = 0;
		// Each case pairs a layout with the same header string that the list screen shows at that
		// position.
		switch (layoutid) {
		case R.layout.common_guide:
			resourceheader = R.string.common;
			break;
		case R.layout.sending_guide:
			resourceheader = R.string.how_to_send;
			break;
		case R.layout.recent_guide:
			resourceheader = R.string.how_to_view_recent_notifications;
			break;
		case R.layout.receive_guide:
			resourceheader = R.string.how_to_receive;
			break;
		case R.layout.disable_enable_guide:
			resourceheader = R.string.how_to_disable;
			break;
		}
		Log.i(TAG, "Converted header ID: " + resourceheader);
		return resourceheader;
	}

}
