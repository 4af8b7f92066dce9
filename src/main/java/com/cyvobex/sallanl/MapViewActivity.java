/*
 * Shows a reported observation on a map, finds the device's own location on a worker thread, and
 * lets the user answer whether the lights are seen. onCreate reads the observation point and key
 * from the launching intent and sets up the map. It then either asks the user to enable location
 * providers or starts the search, and onActivityResult starts the search after a return from the
 * settings screen. The runnable polls the shared LocListener once per second, adds a coarse
 * provider partway, and posts the result to the main thread, which places a marker and enables or
 * disables the answer buttons. reviewObservation sends the answer on a background thread and may
 * offer the camera.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;

public class MapViewActivity extends FragmentActivity {
	
	private static final String TAG = "MapViewActivity";
	
	/**
	 * Pause between polls of the listener, in milliseconds; with TIME_TO_PUT_NP this puts the
	 * coarse-provider switch at about 15 × 1000 ms = 15 s into the search.
	 */
	private static final int SLEEP_TIME                         = 1000;
	/**
	 * Extra wait, in milliseconds, after a fix arrives once the coarse provider has been added,
	 * giving the listener five more seconds of updates before the result is read.
	 */
	private static final int NETWORK_PROVIDER_SEARCH_TIME_SLEEP = 5000;
	private static final int TIME_TO_PUT_NP                     = 15; 
	
	/**
	 * Number of one-second polls before the search gives up; volatile because the worker thread
	 * reads it in its loop condition.
	 */
	private volatile int     TIME_TO_SEARCH_LOCATION            = CommonUtilities.TIME_FOR_SEARCH;
	
	public static final  String TAG_FROM_BUTTON_TRUE = "true";
	public static final  String INTENT_LATITUDE      = "latitude";
	public static final  String INTENT_LONGITUDE     = "longitude"; 
	public static final  String INTENT_AIKEY         = "aikey"; 
	
	public static final String FILE_EXTENSION       = ".jpg";
	public static final String FILENAME             = "/Salla_Northern_Lights";
	public static final String IMAGE_CAPTURE_INTENT = MediaStore.ACTION_IMAGE_CAPTURE;
	
	public final int TAKE_PICTURE_INTENT = 2;
	public final int GPS_SETTINGS_INTENT = 3;
	
	private Handler handler;
	private LocationManager locationManager;
	
	private LocListener locationListener;
	private Criteria criteria;
	private TextView headerTextView, searchingTextView;
	private TextView tw;
	
	private Button plusButton, minusButton;
	
	private ProgressBar searchingProgressBar;
	private LinearLayout progresslinearlayout;
	private LinearLayout ll;
	
	private int aikey;
	
	private GoogleMap notificationmap;
	private LatLng notificationLatLng;
	private LatLng mypointLatLng;
	
	private Intent intent;
	
	/**
	 * Restored in onCreate from the saved state, so it is still known when onActivityResult runs
	 * in a recreated activity.
	 */
	private File photoFile;
	
	private Runnable runnable;
	
	private Thread mythread;
	private Thread reviewthread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			photoFile = (File) savedInstanceState.getSerializable("photoFile");
		}
		intent = getIntent();
		setContentView(R.layout.activity_map);
		headerTextView = (TextView) findViewById(R.id.mapview_header_textView);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/georgiab.ttf");
		headerTextView.setTypeface(face); 
		
		MapsInitializer.initialize(MapViewActivity.this); //Initializes google maps
		
		// Missing extras default to 0, so without them the map centres on latitude 0, longitude 0
		// and the review is sent with aikey 0.
		double lat = intent.getDoubleExtra(INTENT_LATITUDE, 0);
		double lng = intent.getDoubleExtra(INTENT_LONGITUDE, 0);
		aikey      = intent.getIntExtra(INTENT_AIKEY, 0);
		
		tw = (TextView) findViewById(R.id.doyouseetextview);
		
		ll = (LinearLayout) findViewById(R.id.linearlayout_map_activity);
		
		progresslinearlayout = (LinearLayout) findViewById(R.id.progresslayout);
		
		notificationLatLng = new LatLng(lat, lng);
		
		Log.i(TAG, notificationLatLng.toString());
		
		// Must follow the creation of notificationLatLng, which it uses for the camera position
		// and the observation marker.
		setUpMap();
		
		handler = new Handler();
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		locationListener = new LocListener();
		
		// The runnable captures this activity as the Context for its failure toast; it is only
		// built here and is started later by getLocationInThread.
		createRunnable(MapViewActivity.this);
		
		plusButton = (Button) findViewById(R.id.thumbupButton);
		minusButton = (Button) findViewById(R.id.thumbdownButton);
		
		searchingProgressBar = (ProgressBar) findViewById(R.id.searchingProgressBar1);
		searchingTextView    = (TextView) findViewById(R.id.searchingTextView);
		
		searchingProgressBar.setVisibility(View.INVISIBLE);
		searchingTextView.setVisibility(View.INVISIBLE);
		
		// The search starts only when both the network and GPS providers are on; if either is off
		// the user is offered the location settings, and cancel leaves the search unstarted with
		// the progress views hidden.
		if(!(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.gps_settings_title);
			builder.setMessage(R.string.gps_settings_question);
			
			builder.setPositiveButton(R.string.gps_settings_move, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// This request code makes onActivityResult recheck both providers on return.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_SETTINGS_INTENT);
				}
			});
			
			builder.setNegativeButton(R.string.gps_settings_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			searchingProgressBar.setVisibility(View.VISIBLE);
			searchingTextView.setVisibility(View.VISIBLE);
			getLocationInThread();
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
	
	public void createMarker(LatLng point, int drawableid, int messageid) {
		
		//Markers are only added when the map is ready
		if(checkIsMapReady()) {
			
			// Only the observation marker opens its info window; every other marker, such as the
			// user's own position, keeps it closed.
			if (drawableid == R.drawable.observationimg ) {
				notificationmap.addMarker(new MarkerOptions()
				.visible(true)
				.position(point)
				.title(getString(messageid))
				.icon(BitmapDescriptorFactory.fromResource(drawableid)))
				.showInfoWindow();
			}else {
				notificationmap.addMarker(new MarkerOptions()
				.visible(true)
				.position(point)
				.title(getString(messageid))
				.icon(BitmapDescriptorFactory.fromResource(drawableid)))
				.hideInfoWindow();
			}
		}
	}
	
	public void getLocationInThread() {
		
		//Latitude & Longtitude value. Get best provider 
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setCostAllowed(true);
		String providerName = locationManager.getBestProvider(criteria, true);
		
		//Ask best provider to give location every 0 seconds. 0 minimum distance.
		locationManager.requestLocationUpdates(providerName, 0, 0, locationListener);
		
		//Creates a thread that gets the location.
		mythread = new Thread(runnable);
		// The request above is registered from the main thread, so its callbacks arrive on the
		// main looper while this thread only polls the listener.
		mythread.start();
	}
	
	public void createRunnable(final Context ctx) {
		
		//Runnable that waits for the device's location and then shows it on the map.
		runnable = new Runnable() {

			@Override
			public void run() {
				try {	
					Log.i(TAG, "Get location from GPS");
					//30 seconds
					for (int i=0; i < TIME_TO_SEARCH_LOCATION; i++) {
						//If coordinates haven't been updated with values,
						if (locationListener.getLat() == 0 || locationListener.getLon() == 0) {
							//Get location with Network_Provider if GPS couldn't find anything in 15 sec
							if (i == TIME_TO_PUT_NP) {
								// Changes the shared criteria to coarse, which the found branch
								// later reads to decide on the extra sleep; the fine request stays
								// active alongside the new one.
								criteria.setAccuracy(Criteria.ACCURACY_COARSE);
								String otherprovider = locationManager.getBestProvider(criteria, true);
								// The main looper is passed because this call runs on the worker
								// thread, which has no looper of its own to deliver callbacks.
								locationManager.requestLocationUpdates(otherprovider, 0, 0, locationListener, Looper.getMainLooper());
								Log.i(TAG, "Get location from network");
							}
							//Sleeps for 1 second and updates the next variable.
							Log.i(TAG, "Searching location... "+i+"/"+TIME_TO_SEARCH_LOCATION);
							try {
								Thread.sleep(SLEEP_TIME);
							} catch (InterruptedException e) {
								Log.i(TAG, "throw new InterruptedException();");
								// Rethrown so the outer catch ends the loop and nothing is posted
								// after onDestroy interrupts the thread.
								throw new InterruptedException();
							}
						} else {
							if (criteria.getAccuracy() == Criteria.ACCURACY_COARSE) {
								Log.i(TAG, "Sleeping for "+NETWORK_PROVIDER_SEARCH_TIME_SLEEP+" milliseconds");
								// Reached only when the fix came after the coarse provider was
								// added at i == 15; a fix within the first fifteen polls breaks
								// out at once.
								Thread.sleep(NETWORK_PROVIDER_SEARCH_TIME_SLEEP);
							}
							break;
						}
					}

					
					//Post only takes Runnables.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							//Found the location coordinates, stop listening
							if (locationListener.getLat() != 0 && locationListener.getLon() != 0) {
								Log.i(TAG, "Removes updates from locationlistener");
								locationManager.removeUpdates(locationListener);
								Log.i(TAG, "Location found!");
								// The answer buttons are enabled only when LocationChecker accepts
								// the coordinates; a latitude or longitude of exactly 0 counts as
								// not found.
								if (LocationChecker.checkLocation(locationListener.getLat(), locationListener.getLon()))
									setButtonsEnabled(true);
								else
									setButtonsEnabled(false);
								
								double mylat = locationListener.getLat(), mylng = locationListener.getLon();
								Log.i(TAG, mylat+", "+mylng);
								mypointLatLng = new LatLng(mylat, mylng);
								
								createMarker(mypointLatLng, R.drawable.yourlocationpin, R.string.notification_you_text);
							} else {
								setButtonsEnabled(false);
								Log.e(TAG, "Location not found!");
								Toast t = Toast.makeText(ctx, R.string.your_location_not_found, Toast.LENGTH_SHORT);
								t.show();
							}
						}
					});

				} catch (InterruptedException e) {
					Log.i(TAG, "mythread interrupted");
					// Restores the interrupt flag cleared by the caught exception.
					Thread.currentThread().interrupt();
				}
				Log.i(TAG, "Removes updates from locationlistener");
				// Runs on every exit path, whether found, timed out or interrupted, so the
				// listener is unregistered when the thread ends; after a fix the main-thread block
				// also removes it.
				locationManager.removeUpdates(locationListener);
			}
		};
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Stop our initial task if it's still running.
        if (mythread != null) {
        	Log.i(TAG, "Interrupting mythread...");
        	// The interrupt makes the pending sleep throw, which skips the post and unregisters
        	// the listener.
        	mythread.interrupt();
        }
    }
	
    public void setButtonsEnabled (boolean flag) {
    	// Called once the search ends either way; the progress layout is removed, and tw stays
    	// visible only when the buttons are enabled.
    	progresslinearlayout.setVisibility(View.GONE);
    	tw.setVisibility(View.VISIBLE);
		plusButton.setEnabled(flag);
	    plusButton.setClickable(flag);
		minusButton.setEnabled(flag);
	    minusButton.setClickable(flag);
	    if (flag) 
	    	 tw.setVisibility(View.VISIBLE);
	    else 
	    	tw.setVisibility(View.INVISIBLE);
	}
    
    //v is the clicked button.
	public void reviewObservation (View v) {
		
		// The tag on the clicked button decides the answer: only "true" leads to the camera
		// button, any other tag to the not-seen text.
		final String tag = (String) v.getTag();
		final String aikey_string = String.valueOf(aikey);
		
		Button camerabutton = new Button(MapViewActivity.this);
		
		camerabutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.camerabutton_xml));
		camerabutton.setOnClickListener(cameraClickListener);
		
		//Removes buttons
		if (tag.equals(TAG_FROM_BUTTON_TRUE)) {	
			ll.removeAllViews();
			tw.setText(R.string.cameratext);
			ll.addView(camerabutton);
			camerabutton.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			ll.removeAllViews();
			TextView sorry = new TextView(MapViewActivity.this);
			sorry.setText(R.string.auroras_not_seen);
			sorry.setTextColor(Color.WHITE);
			ll.addView(sorry);
		}
		
		// The review is posted off the main thread; a failure is only logged, and the layout has
		// already changed whatever the result.
		reviewthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServerUtils.postReview(tag, aikey_string, App.getContext());
				} catch (IOException e) {
					Log.e(TAG, "Error sending review");
					e.printStackTrace();
				}
			}
		});
		
		try {
			reviewthread.start();
			
		} catch (IllegalThreadStateException e) {
			Log.e(TAG, "IllegalThreadStateException");
		}
	}
	
	View.OnClickListener cameraClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//Number for the picture file name, taken from the current time
			int dateid =(int) (System.currentTimeMillis() & (0xfffffff));
			String picDate = String.valueOf(dateid);
			
			Intent intent = new Intent(IMAGE_CAPTURE_INTENT);
			
			// For example dateid 123456 gives Salla_Northern_Lights123456.jpg in the public DCIM
			// directory; the camera app writes the image there through EXTRA_OUTPUT.
			File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FILENAME+picDate+FILE_EXTENSION);
			// Kept in a field, and in the saved state if the activity is recreated meanwhile, so
			// onActivityResult can pass the same file to the media scanner.
			photoFile = photo;
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT,	Uri.fromFile(photo));

			startActivityForResult(intent, TAKE_PICTURE_INTENT);
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("photoFile", photoFile);
	}
	
	/**
	 * Scans the media after taking the photo. Otherwise the photo is not shown in the gallery.
	 * After returning from the location settings, starts searching the location if both providers are enabled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == TAKE_PICTURE_INTENT && resultCode == Activity.RESULT_OK) {
			// Only a capture that returned RESULT_OK is scanned, using the file kept from the
			// camera click.
			new SingleMediaScanner(MapViewActivity.this, photoFile);
		}
		
		// The result code is not checked; the providers are checked directly instead.
		if (requestCode == GPS_SETTINGS_INTENT) {
			// Same condition as in onCreate, so the search starts only if the user turned both
			// providers on; otherwise the screen stays as it was.
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				searchingProgressBar.setVisibility(View.VISIBLE);
				searchingTextView.setVisibility(View.VISIBLE);
				getLocationInThread();
			}
		}
	}
	
	private void setUpMap() {
		//Do a null check to see if it has been already initialized.
		if (notificationmap==null) {
			// The fragment comes from the layout, so setContentView must already have run; a null
			// map is caught by checkIsMapReady below.
			notificationmap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.notificationmapid)).getMap();
		}
		
		if(checkIsMapReady()) {
			notificationmap.moveCamera(CameraUpdateFactory.newLatLngZoom(notificationLatLng, 12));
			createMarker(notificationLatLng, R.drawable.observationimg, R.string.notification_seen_text);
		}
	}
	
	/**
	 * Readiness is only a null check on notificationmap, which is assigned only in setUpMap.
	 */
	private boolean checkIsMapReady() {
		Log.i(TAG, "Checking map if ready...");
		if (notificationmap == null) {
		  Log.i(TAG, "Map was not ready");
		  return false;
		}else {
		  Log.i(TAG, "Map was ready");
		  return true;
		}
	}
}
