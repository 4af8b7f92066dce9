/*
 * Shows a map of observations passed in by the starting Intent: onCreate fetches the map from its
 * fragment, centres the camera on a given point, then parses a JSON array string and adds one
 * marker per entry. The Intent must carry a JSON array string under INTENT_JSON_EXTRA and a Bundle
 * under INTENT_JSON_EXTRA_GEOPOINT whose BUNDLE_DOUBLE_ARRAY holds latitude then longitude. The
 * map handle is shared through recentmap, and the camera and marker helpers do nothing while it is
 * null. Only the marker whose position equals the centre point opens its info window.
 */
package com.cyvobex.sallanl;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RecentMapViewActivity extends FragmentActivity {
	private static String TAG = "RecentMapViewActivity";
	
	private TextView textview;
	
	private Intent recentintent;
	private String jsonarray = null;

	
	/**
	 * Set once by setUpMap; while it is null, checkIsMapReady reports false and all camera moves
	 * and markers are skipped.
	 */
	private GoogleMap recentmap;
	private final int ZOOM_LEVEL = 15;
	private CameraUpdate cameraUpdate;
	/**
	 * Point the camera is centred on; createMarker compares every observation against it to decide
	 * which info window to open.
	 */
	private LatLng zoomLatLng;
	
	private JSONArray array;
	
	private Typeface facebold;
	
    /**
     * Keys read from each object in the JSON array.
     */
    public final static String JSON_LATITUDE_PROPERTY = "latitude";
    public final static String JSON_LONGITUDE_PROPERTY = "longitude";
    public final static String JSON_TIMESTAMP_PROPERTY = "timestamp";
    public final static String JSON_LIKEORNOT_PROPERTY = "likeornot";
	
	public static final String INTENT_JSON_EXTRA = "json";
	public static final String INTENT_JSON_EXTRA_GEOPOINT = "point";
	public static final String BUNDLE_DOUBLE_ARRAY = "doublearray";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recentmap);
	
		facebold = Typeface.createFromAsset(getAssets(), "fonts/georgiab.ttf");
		
		textview = (TextView) findViewById(R.id.textView1);
		textview.setTypeface(facebold);
		
		recentintent = getIntent();
		
		// Runs before any marker is built, since BitmapDescriptorFactory needs the Maps library
		// initialised.
		MapsInitializer.initialize(this);
		
   		setUpMap();
   		
   		jsonarray = recentintent.getStringExtra(INTENT_JSON_EXTRA);
   		
   		Bundle geopointbundle = recentintent.getBundleExtra(INTENT_JSON_EXTRA_GEOPOINT);
   		
   		// Index 0 is latitude and index 1 is longitude, so {60.17, 24.94} centres the camera at
   		// latitude 60.17, longitude 24.94.
   		double[] coords = geopointbundle.getDoubleArray(BUNDLE_DOUBLE_ARRAY);
   		
   		zoomLatLng = new LatLng(coords[0], coords[1]);
   		
   		updateCamera(zoomLatLng);
   		
   		
   		
		JSONParser jParser = new JSONParser();
		
   		try {
			array = (JSONArray) jParser.parse(jsonarray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
   		
   		

   		for(Object o: array)
   		{		
	        JSONObject jsonobj = (JSONObject) o;

	        // Read through Number because json-simple yields Long for integer literals and Double
	        // for decimals, so both 60 and 60.5 are accepted.
	        Double preciselatitude = ((Number) jsonobj.get(JSON_LATITUDE_PROPERTY)).doubleValue();
	        Double preciselongitude = ((Number) jsonobj.get(JSON_LONGITUDE_PROPERTY)).doubleValue();
	        
	        String timestamp = (String) jsonobj.get(JSON_TIMESTAMP_PROPERTY);
	        
	        // The like count must be an integer literal, which json-simple parses as Long.
	        Long likeamount = (Long) jsonobj.get(JSON_LIKEORNOT_PROPERTY);
	        
	        createMarker( new LatLng(preciselatitude, preciselongitude), timestamp, likeamount.intValue() );   		
   		}
   		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}


	public void createMarker( LatLng point, String timestamp, int likeamount) 
    {
        // Without a map no marker is added, so the observation is not shown.
        if( checkIsMapReady() ) 
        {
        
        	// The title is the likes_text string with the count appended, e.g. a count of 4
        	// appends "4"; the timestamp becomes the snippet.
        	String markertitle = getString(R.string.likes_text) + String.valueOf(likeamount);
        	
            
        	//the observation the map was opened for gets an opened info window
        	if( point.equals(zoomLatLng) )
        	{
                // The match is exact coordinate equality with zoomLatLng, so only an observation
                // at the very same point as the camera target opens its info window.
                recentmap.addMarker(new MarkerOptions().visible(true).position(point).draggable(false)
                		.snippet(timestamp)
                		.title(markertitle)                		
                		.icon(BitmapDescriptorFactory.fromResource( R.drawable.observationimg  )))
                		.showInfoWindow();
                
                Log.v(TAG, "showing info window");
            
        	} else
        	{
        		recentmap.addMarker(new MarkerOptions().visible(true).position(point).draggable(false)
                		.snippet(timestamp)
                		.title(markertitle)                		
                		.icon(BitmapDescriptorFactory.fromResource( R.drawable.observationimg  )))
                		.hideInfoWindow();
        		Log.v(TAG, "hiding info window");
         	
        	}
            
        }
    }    
	
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }
	

   	
   	private void setUpMap() 
    {
        // The map is fetched only once; if the fragment hands back no map, recentmap stays null
        // and checkIsMapReady reports it.
        if (recentmap == null) 
        {
        	// Get handle to the fragment and then the map
        	SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
            .findFragmentById(R.id.recentmapid);
        	
        	recentmap = mapFragment.getMap();
        }
    }  
    
    private void updateCamera(LatLng latlng)
    {
        if( checkIsMapReady() ) 
        {
            // Centres on latlng at ZOOM_LEVEL in one step, without animation.
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, ZOOM_LEVEL);
            recentmap.moveCamera(cameraUpdate);
        }
    }	

    /**
     * Guard used by updateCamera and createMarker; true exactly when recentmap is set.
     */
    private boolean checkIsMapReady() 
    {
        Log.i(TAG, "Checking map if ready...");
        
        boolean returnval = true;
        if( recentmap == null ) 
        {
            Log.i(TAG, "Map was not ready");
            returnval = false;
        } else 
        {
            Log.i(TAG, "Map was ready");
        }
        return returnval;
    }	
	
}
