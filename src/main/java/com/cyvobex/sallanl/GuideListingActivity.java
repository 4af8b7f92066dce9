/*
 * Lists the five guide topics and, on tap, opens GuideItemActivity with the tapped row's position
 * as an integer extra. Rows are built by GuideCustomArrayAdapter from the string list using the
 * guidetextview layout, and the title view gets the bold Georgia face.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuideListingActivity extends Activity {
	ListView guideListView;
	GuideCustomArrayAdapter adapter;
	List<String> guideobjects = new ArrayList<String>();
	private AdapterView.OnItemClickListener listener;
	private static final String TAG = "GuideActivity";
	private static final String EXTRA_INTENT_ID = "indexid";
	private Typeface facebold;
	private TextView textview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		facebold = Typeface.createFromAsset(getAssets(), "fonts/georgiab.ttf");
		textview = (TextView) findViewById(R.id.textViewAndLogo);
		textview.setTypeface(facebold);
		guideListView = (ListView) findViewById(R.id.guideListView);
		// Entry order fixes the positions 0 to 4 that GuideItemActivity maps to layouts and
		// headers, so both must change together.
		guideobjects.add(getString(R.string.common));
		guideobjects.add(getString(R.string.how_to_send));
		guideobjects.add(getString(R.string.how_to_view_recent_notifications));
		guideobjects.add(getString(R.string.how_to_receive));
		guideobjects.add(getString(R.string.how_to_disable));
		adapter = new GuideCustomArrayAdapter(this, R.layout.guidetextview, guideobjects);
		guideListView.setAdapter(adapter);
		listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter position is forwarded unchanged as the guide index.
				moveToActivity(position);
			}
		};
		guideListView.setOnItemClickListener(listener);
	}

	public void moveToActivity(int indexId) {
		Log.i(TAG, "Moving to guide");
		Intent moveToActivityIntent = new Intent(GuideListingActivity.this, GuideItemActivity.class);
		// The key matches GuideItemActivity's EXTRA_INTENT_ID, which reads it with a default of 0.
		moveToActivityIntent.putExtra(EXTRA_INTENT_ID, indexId);
		startActivity(moveToActivityIntent);
	}
}
