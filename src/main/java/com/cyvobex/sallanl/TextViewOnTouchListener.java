/*
 * Gives a TextView pressed feedback: touching down enlarges its text by 3 pixels and turns it
 * green, and lifting or cancelling shrinks it back by 3 pixels and turns it light grey.
 */
package com.cyvobex.sallanl;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class TextViewOnTouchListener implements View.OnTouchListener {

	final int colorgreen = Color.argb(255, 138, 250, 129);
	final int colorwhite = Color.argb(255, 237, 237, 237);

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
        final TextView sendbuttontextview = (TextView) view;
        
        float sendbuttontextsize =  sendbuttontextview.getTextSize();
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) 
        {
        	// getTextSize is in pixels, so setting pixel units keeps the step exact: 30 px becomes
        	// 33, then 30 again.
        	sendbuttontextview.setTextSize(TypedValue.COMPLEX_UNIT_PX, sendbuttontextsize + 3);
        	sendbuttontextview.setTextColor(colorgreen);
        	 
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
        {
        	sendbuttontextview.setTextSize(TypedValue.COMPLEX_UNIT_PX, sendbuttontextsize - 3);
        	sendbuttontextview.setTextColor(colorwhite);
        }
        
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}
	
}
