/*
 * Turns each Observation in the given list into one row showing its time and its like count in the
 * Georgia font, reusing recycled rows through a holder stored in the row's tag.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MyCustomArrayAdapter extends ArrayAdapter<Observation> {
	private final Context context;
	private List<Observation>list;
	private int layoutResourceId;
	private Typeface facethin;
	
	public MyCustomArrayAdapter(Context context, int layoutResourceId, List<Observation> list) {
		super(context, layoutResourceId, list);
		this.context = context;
		this.list = list;
		this.layoutResourceId = layoutResourceId;
		facethin = Typeface.createFromAsset(context.getAssets(), "fonts/georgia.ttf");
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;
		
		if (row == null) {
			// The cast requires the context passed to the constructor to be an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new ItemHolder();
			holder.text       = (TextView) row.findViewById(R.id.listTextViewItemDate);
			holder.likestext = (TextView) row.findViewById(R.id.listTextViewItemLikes);
			
			// The holder kept in the tag spares repeated findViewById calls when this row is
			// recycled.
			row.setTag(holder);
		} else 
			holder = (ItemHolder) row.getTag();
		
		Observation obs = list.get(position);
		   
		holder.text.setText(obs.getTime());
		holder.text.setTypeface(facethin);
		// The count is appended to the label text, so 5 likes show the label followed by "5", and
		// a null count shows as "null".
		holder.likestext.setText(context.getText(R.string.likes_text)+obs.getLikesAsString());
		holder.likestext.setTypeface(facethin);
		
		return row;
	}
	
    static class ItemHolder {
        public TextView text;
        public TextView likestext;
    }
}
