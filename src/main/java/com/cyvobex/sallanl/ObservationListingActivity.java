/*
 * Lists observations received as a JSON array string in the launching intent and opens a map
 * centred on the one the user taps. onCreate parses the string with json-simple and shows an
 * empty-list message when there is nothing to list. It builds one Observation per array element
 * into listing and hands that list to MyCustomArrayAdapter. The click listener uses the row
 * position to pick the Observation from the same list and passes it, with the unchanged JSON
 * string, to movetoMapPage.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ObservationListingActivity extends Activity {
	
    private static String TAG = "ObservationListingActivity";
    private JSONArray array;
    private Typeface facebold, facethin;
	private TextView headertextview, textview1, textview2;
	private AdapterView.OnItemClickListener listener;
	/**
	 * Raw JSON text from the intent, kept as a string because every click forwards it unparsed to
	 * the map page.
	 */
	private String jsonarray = null;
	private Intent intent;
	
	public static final String INTENT_JSON_EXTRA       = "json";
	public static final String INTENT_JSON_EXTRA_GEOPOINT = "point";
	public static final String BUNDLE_DOUBLE_ARRAY        = "doublearray";
	public static final String
    						JSON_LATITUDE_PROPERTY     = "latitude",
    						JSON_LONGITUDE_PROPERTY    = "longitude", 
    						JSON_LIKEORNOT_PROPERTY    = "likeornot", 
    						JSON_TIMESTAMP_PROPERTY    = "timestamp";
	
	/**
	 * Shared by the adapter and the click listener, so a row position indexes the same Observation
	 * the row displays.
	 */
	private List<Observation> listing = new ArrayList<Observation>();
	
	private JSONParser jParser;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observation_listing);
        Log.i(TAG, "Loaded activity");
        
        facebold  = Typeface.createFromAsset(getAssets(), "fonts/georgiab.ttf");
        facethin  = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
        headertextview = (TextView) findViewById(R.id.secondpageheader);
        textview1 = (TextView) findViewById(R.id.press_tozoom_textView);
        textview2 = (TextView) findViewById(R.id.ten_last_textView);
        headertextview.setTypeface(facebold);
        textview1.setTypeface(facethin);
        textview2.setTypeface(facethin);
        
        jParser = new JSONParser();
        
        intent = getIntent();
        jsonarray = intent.getStringExtra(INTENT_JSON_EXTRA);
        
        if (jsonarray != null) {
	        try {
				// The top level is cast to a JSON array; a parse error leaves array null, which
				// the fallback below replaces with an empty one.
				array = (JSONArray) jParser.parse(jsonarray);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        //Missing or unparsable data is shown as an empty listing
        if (array == null) {
        	array = new JSONArray();
        }
        
        // Also covers unparsable input, since array is then the empty fallback.
        if (array.isEmpty() || jsonarray == null) {
        	RelativeLayout rl = (RelativeLayout) findViewById(R.id.observationlistingMainLayout);
        	TextView t = new TextView(ObservationListingActivity.this);
        	t.setText(getString(R.string.observations_empty));
        	t.setTextColor(Color.WHITE);
        	// The explicit size set next overrides the size from this appearance, and the top
        	// margin below is in pixels.
        	t.setTextAppearance(ObservationListingActivity.this, android.R.attr.textAppearanceLarge);
        	t.setTextSize(16);
        	t.setTypeface(facethin);
        	RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	p.addRule(RelativeLayout.BELOW, R.id.press_tozoom_textView);
        	p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        	p.topMargin = 60;
        	
        	t.setLayoutParams(p);
        	rl.addView(t);
        }
        
        /**
         * Gathers observation properties from parsed JSONArray and creates new Observation Object for ArrayList.
         */
        for (Object o : array) {
        	// Every element must be a JSON object. json-simple returns Double for numbers written
        	// with a fraction or exponent and Long for plain integers, so coordinates are read as
        	// Number.
        	JSONObject point = (JSONObject) o;
        	Double latitude = ((Number) point.get(JSON_LATITUDE_PROPERTY)).doubleValue();
        	Double longitude = ((Number) point.get(JSON_LONGITUDE_PROPERTY)).doubleValue();
        	String timestamp = (String) point.get(JSON_TIMESTAMP_PROPERTY);
        	// likeornot is accepted only as a plain integer, which json-simple returns as Long,
        	// and timestamp only as a string; an absent key gives null.
        	Long likeamount = (Long) point.get(JSON_LIKEORNOT_PROPERTY);
        	
        	//Adds the observation to the listing
        	listing.add(new Observation(timestamp, likeamount, latitude, longitude));
        }
        
        ListView observationListView = (ListView) findViewById(R.id.observationListView);
        
        //Gives objectvalues for 2 textviews on the row
        // 1. Date & Time
        // 2. Likes count
		MyCustomArrayAdapter observationArrayAdapter = new MyCustomArrayAdapter(this, R.layout.observationtextview, listing);
		
        observationListView.setAdapter(observationArrayAdapter);
        
        listener =  new AdapterView.OnItemClickListener() {

             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// position indexes listing directly, which works because the adapter displays that
            	// list in the same order.
            	Observation observationFromList = listing.get(position);
                 movetoMapPage(jsonarray, observationFromList);
             }
        };
		
		observationListView.setOnItemClickListener(listener);
	}
	
	/**
	 * Packs the tapped point as a two-element array, index 0 latitude and index 1 longitude, so
	 * 67.1 and 28.9 give [67.1, 28.9], inside a Bundle under the point extra. The full JSON string
	 * goes alongside, so the next screen gets every observation plus the one to centre on.
	 */
	public void movetoMapPage(String json, Observation observationToCenter) {
		
		double[] doublearray = new double[2];
		doublearray[0] = observationToCenter.getLatitude();
		doublearray[1] = observationToCenter.getLongitude();
		
		Bundle bundle = new Bundle();
		bundle.putDoubleArray(BUNDLE_DOUBLE_ARRAY, doublearray);
		
		Intent moveintent = new Intent(ObservationListingActivity.this, RecentMapViewActivity.class);
		moveintent.putExtra(INTENT_JSON_EXTRA, json);
		moveintent.putExtra(INTENT_JSON_EXTRA_GEOPOINT, bundle);
		startActivity(moveintent);
	}
}
