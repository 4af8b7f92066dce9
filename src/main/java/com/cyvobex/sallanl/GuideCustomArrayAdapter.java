package com.cyvobex.sallanl;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each guide topic as one row in the thin Georgia face.
 */
public class GuideCustomArrayAdapter extends ArrayAdapter<String> {
	private Typeface facethin;

	public GuideCustomArrayAdapter(Context context, int layoutResourceId, List<String> list) {
		super(context, layoutResourceId, list);
		facethin = Typeface.createFromAsset(context.getAssets(), "fonts/georgia.ttf");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row layout is a single TextView, which ArrayAdapter fills with the topic.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setTypeface(facethin);
		return row;
	}
}
