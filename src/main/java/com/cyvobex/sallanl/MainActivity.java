/*
 * Main screen that keeps the user's notification opt-in in step with GCM registration and a
 * server-side registration. It also sends a location-based notification and loads observations to
 * open in a listing screen. Each task runs on a new Thread built from a Runnable created in
 * onCreate. The worker sends progress text through the static progressbarhandler and posts its
 * final UI update through handler, and changeProgressBarVisibility keeps one busy flag per task so
 * the shared progress bar hides only when all are idle. At start the device token is registered
 * first if needed, then checkToggleButton signs up for or leaves GCM according to the stored
 * toggle state.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.cyvobex.sallanl.tokenregistrar.DeviceTokenRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	private TextView appNameTextView, sendbuttontextview, recentsbuttontextview, guidebuttontextview;

	private LocationManager locationManager;
	private LocListener locationListener;
	private View.OnTouchListener touchlistener;
	private ToggleButton myToggleButton;
	private Context appContext;
	/**
	 * Static so the static updateProgressbarText can reach it; each onCreate reassigns it to the
	 * current layout's view.
	 */
	private static TextView progressbarTextView;
	private LinearLayout progressbarLinearlayout;
	private Handler handler;
	private Thread notificationSenderThread, observationsSearchThread, registerThread, 
		unregisterThread, tokenRegistrationThread;
	/**
	 * Upper bound on one-second polling rounds in the sender loop; it is volatile because the
	 * worker thread reads it.
	 */
	private volatile int TIME_TO_SEARCH_LOCATION = CommonUtilities.TIME_FOR_SEARCH;
	private static final int TIME_TO_PUT_NP = 15; // Iteration after which the network provider is used
	/**
	 * Both values are milliseconds. With TIME_TO_PUT_NP at 15 and SLEEP_TIME at 1000, the
	 * low-accuracy provider is requested after about 15 seconds without a fix.
	 */
	private static final int SLEEP_TIME = 1000, NETWORK_PROVIDER_SEARCH_TIME_SLEEP = 1000;
	/**
	 * One busy flag per progress-bar slot, written only by changeProgressBarVisibility; signup and
	 * unsign also read the registration flag so a second GCM step cannot start.
	 */
	private volatile boolean isRegistrationThreadRunning = false, 
			isSendingThreadRunning = false, isObservationLoadingThreadRunning = false, 
			isTokenRegistrationThreadRunning = false;
	/**
	 * The user's opt-in choice as stored and persisted, kept apart from the widget's checked
	 * state; callers set both.
	 */
	private boolean toggleButtonState;
	/**
	 * Every thread created by sendMessage or getObservations is appended here, started or not, and
	 * a scan for any live one blocks a concurrent run.
	 */
	private List<Thread> senderbuttonthreadcollection = new ArrayList<Thread>();
	private List<Thread> recentbuttonthreadcollection = new ArrayList<Thread>();
	private Runnable notificationSenderRunnable, observationsSearchRunnable,
					 registerRunnable, unregisterRunnable, tokenRegistrationRunnable;
	/**
	 * Built on the UI thread when a send is confirmed; the sender thread later lowers its accuracy
	 * and then reads it back to decide on an extra wait.
	 */
	private Criteria criteria;
	
	/**
	 * Receiver used to receive incoming messages from Google Cloud Messaging
	 * for displaying correct info, for example that registration was
	 * successful.
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
			// While the bar is up, any displayed message is taken as the end of a registration
			// step. The REGISTRATION_THREAD slot is cleared and the toggle is switched off.
			if (progressbarLinearlayout.getVisibility() == View.VISIBLE) {
				changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
				setToggleButtonState(false);
				myToggleButton.setChecked(false);
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Receiver used to receive boolean from BroadcastReceiver
	 * */
	private final BroadcastReceiver mHandleBooleanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast value becomes both the stored choice and the widget state, so the
			// toggle shows the registration outcome. Bundle.getBoolean yields false when the extra
			// is absent.
			boolean booleanFromBroadcast = intent.getExtras().getBoolean(CommonUtilities.BOOLEAN_EXTRA);
			setToggleButtonState(booleanFromBroadcast);
			myToggleButton.setChecked(booleanFromBroadcast);
			changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		
		// GCM
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set - comment out this line
		// while developing the app, then uncomment it when it's ready.
		GCMRegistrar.checkManifest(this);
		
		// Registered before any registration thread can start, so results broadcast during a step
		// reach this screen; both are unregistered in onDestroy.
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		registerReceiver(mHandleBooleanReceiver,
				new IntentFilter(CommonUtilities.BOOLEAN));
		
		
		// Setup view
		setContentView(R.layout.activity_main);
		// Created on the UI thread; workers post their final view and Toast work through it
		// because views must only be touched on that thread.
		handler = new Handler();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define a listener that responds to location updates
		locationListener = new LocListener();
		progressbarTextView = (TextView) findViewById(R.id.textViewUnderProgressBar1);
		
		appNameTextView = (TextView) findViewById(R.id.app_name_textView);
		// The bold face is used for the app name and the regular face for the three text buttons.
		Typeface facebold = Typeface.createFromAsset(getAssets(), "fonts/georgiab.ttf");
		Typeface facethin = Typeface.createFromAsset(getAssets(), "fonts/georgia.ttf");
		appNameTextView.setTypeface(facebold);
		sendbuttontextview = (TextView) findViewById(R.id.button1);
		sendbuttontextview.setTypeface(facethin);
		recentsbuttontextview = (TextView) findViewById(R.id.button2);
		recentsbuttontextview.setTypeface(facethin);
		guidebuttontextview = (TextView) findViewById(R.id.button3);
		guidebuttontextview.setTypeface(facethin);
		
		
		touchlistener = new TextViewOnTouchListener();
		
		sendbuttontextview.setOnTouchListener(touchlistener);
		recentsbuttontextview.setOnTouchListener(touchlistener);
		guidebuttontextview.setOnTouchListener(touchlistener);
		
		myToggleButton = (ToggleButton) findViewById(R.id.ToggleButton01);
		progressbarLinearlayout = (LinearLayout) findViewById(R.id.progressBarLinearlayout);

		// Restore preferences
		SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE);
		// Defaults to true when nothing is stored, so a first run tries to sign up once the token
		// step is done.
		toggleButtonState = settings.getBoolean(CommonUtilities.TOGGLE_BUTTON_STATE, true);

		setToggleButtonState(toggleButtonState);
		myToggleButton.setChecked(toggleButtonState);
		
		// Read once here; it picks the final branch of onCreate.
		final boolean tokenregisteredonserver = DeviceTokenRegistrar.isRegisteredOnServer(appContext);
		
		Log.i(TAG, "Is token registered on own server: "+tokenregisteredonserver);

		// Runs on unregisterThread. A missing connection is raised as IOException so one catch
		// handles it, and the failure path clears the REGISTRATION_THREAD slot on the UI thread.
		unregisterRunnable = new Runnable() {
			Message m; // Message for the progress bar text
			
			public void run() {
				// The message's what field carries a string resource id, which progressbarhandler
				// turns into the bar text.
				m = progressbarhandler.obtainMessage(R.string.please_wait);
				progressbarhandler.sendMessage(m);

				try {
					if (checkInternetConnection()) {
						GCMRegistrar.unregister(appContext);
					} else {
						throw new IOException();
					}
				} catch (IOException e) {
					// On success nothing here hides the bar. Only the receivers above clear the
					// REGISTRATION_THREAD slot in that case.
					handler.removeCallbacks(unregisterRunnable);
					// The catch runs on the worker thread, so the bar and Toast work are posted to
					// the UI thread.
					handler.post(new Runnable() {
						public void run() {
							Log.e(TAG, "Could not unregister due to lack of internet connection");
							changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
							// Toast notifications have to be in UI thread :)
							Toast t = Toast.makeText(appContext, R.string.no_internet, Toast.LENGTH_LONG);
							t.show();
						}
					});
				}
			}
		};
		
		// Takes one of three paths. With an empty registration id it calls GCM register, and only
		// the receivers end the step on success. If GCMRegistrar also reports a server
		// registration, it just clears the slot. Otherwise it registers the id with the server
		// through ServerUtils.
		registerRunnable = new Runnable() {
			Message m; // Message for the progress bar text

			public void run() {
				final String regId = GCMRegistrar.getRegistrationId(appContext);
				if (regId.equals("")) {
					// Laitetta ei ole vielä rekisteröity GCM:lle
					Log.v(TAG, "Laitetta ei oltu rekisteröity GCM:lle");
					m = progressbarhandler.obtainMessage(R.string.please_wait);
					progressbarhandler.sendMessage(m);
					try {
						// Without a connection the IOException path clears the slot and shows
						// task_not_completed.
						if (checkInternetConnection()) {
							Log.v(TAG, "Laite rekisteröityy GCM:lle");
							GCMRegistrar.register(appContext, CommonUtilities.SENDER_ID);
						} else {
							throw new IOException();
						}
					} catch (IOException e) {
						handler.removeCallbacks(registerRunnable);
						handler.post(new Runnable() {
							public void run() {
								// Toast notifications have to be in UI thread :)
								Log.e(TAG, "Could not register due to lack of internet connection");
								changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
								Toast t = Toast.makeText(appContext,
										R.string.task_not_completed,
										Toast.LENGTH_LONG);
								t.show();
							}
						});
					}
				} else {
					Log.v(TAG, "Laite oli jo rekisteröity GCM:lle");
					m = progressbarhandler.obtainMessage(R.string.please_wait);
					progressbarhandler.sendMessage(m);
					Log.v(TAG, "Laite oli jo rekisteröity GCM:lle, tarkistetaan oma serveri");
					if (GCMRegistrar.isRegisteredOnServer(appContext)) {
						// Laitetta ei tarvitse rekisteröidä enempää
						Log.v(TAG, "Laite on jo rekisteroity molemmille servereille");
						handler.removeCallbacks(registerRunnable);
						handler.post(new Runnable() {
							public void run() {
								changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
							}
						});
					} else {
						// try to register again, but not in the UI thread.
						Log.v(TAG, "Laite oli jo rekisteröity GCM:lle, mutta EI omalle serverille");
						Log.v(TAG, "Rekisteröidään omalle serverille");

						// If the server refuses the id, the GCM registration is dropped too and
						// the slot is left for the receivers to clear. On success the slot is
						// cleared here.
						if (!ServerUtils.register(appContext, regId)) {
							Log.v(TAG, "Laitetta ei voitu rekisteröidä omalle serverille, joten poistetaan GCM:ltä");
							GCMRegistrar.unregister(appContext);
						} else {
							handler.removeCallbacks(registerRunnable);
							handler.post(new Runnable() {
								public void run() {
									changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
									Log.v(TAG, "Laite rekisteroity uudelleen omalle serverille");
								}
							});
						}
					}
				}
			}
		};
		
		// Polls the listener once per SLEEP_TIME until a fix arrives or TIME_TO_SEARCH_LOCATION
		// rounds pass. A latitude or longitude of exactly 0.0 counts as no fix. It then reports
		// one of several outcomes through a posted Toast. If TIME_TO_SEARCH_LOCATION is not above
		// TIME_TO_PUT_NP, the switch to the low-accuracy provider never happens.
		notificationSenderRunnable = new Runnable() {
			Message m;
			// Kept as a field so the Runnable posted at the end can read it after run has
			// returned.
			int msgid = 0;
			public void run() {
				try {
					int iterator = 0;
					Log.i(TAG, "Get location from GPS");
					while (iterator < TIME_TO_SEARCH_LOCATION) {
						
						// The text is resent on every round, so it stays visible while the search
						// lasts.
						m = progressbarhandler.obtainMessage(R.string.getting_location);
						progressbarhandler.sendMessage(m);
						
						if (locationListener.getLat() == 0.0d
								|| locationListener.getLon() == 0.0d) {
							// We have to wait for update
							if (iterator == TIME_TO_PUT_NP) {
								// put low accuracy, because gps isn't working
								// properly

								criteria.setAccuracy(Criteria.ACCURACY_LOW);// Network
																			// provider
																			// can
																			// be
																			// only
																			// this
								String alternateprovider = locationManager
										.getBestProvider(criteria, true);
								// This plain thread has no Looper, so updates are delivered on the
								// main looper instead.
								locationManager.requestLocationUpdates(
										alternateprovider, 0, 0,
										locationListener, Looper.getMainLooper());
								Log.i(TAG, "Get location from network");
							}
							Log.i(TAG, "Searching location... " + iterator
									+ "/" + TIME_TO_SEARCH_LOCATION);
							try {
								Thread.sleep(SLEEP_TIME);

								// The counter advances only after a full sleep, so an interrupted
								// sleep does not count as a round.
								iterator += 1;

							} catch (InterruptedException e) {
								e.printStackTrace();
								// Rethrown so the outer catch ends the search. The code then still
								// falls through to the reporting step below.
								throw new InterruptedException();
							}
						} else {
							// We have update, so no need to search anymore

							if (criteria.getAccuracy() == Criteria.ACCURACY_LOW) {
								// If provider is network, then stay still
								// for a moment
								// before getting lat and lon, so we can get
								// more accurate
								// location.
								Log.i(TAG, "Sleeping for " + NETWORK_PROVIDER_SEARCH_TIME_SLEEP + " milliseconds");
								Thread.sleep(NETWORK_PROVIDER_SEARCH_TIME_SLEEP);
							}
							m = progressbarhandler.obtainMessage(R.string.location_found);
							progressbarhandler.sendMessage(m);
							Log.i(TAG, "Location found!");
							
							/**
							 * Worker thread checks location and sends message
							 * => Break the while loop
							 */
							break;
						}
					}
				} catch (InterruptedException e) {

				}
				try {
					// If the loop ended by timeout or interrupt without a fix, the outcome is
					// location_not_found and no server call is made.
					if (locationListener.getLat() == 0.0d
							|| locationListener.getLon() == 0.0d) {
						msgid = R.string.location_not_found;
					} else {
						// Kun sijainti on saatu, poistetaan kuuntelija, koska
						// turha turhaan kuunnella.
						Log.i(TAG, "Removes updates from locationlistener");
						// Updates are removed as soon as a fix is used, so the provider stops
						// while the server call runs.
						locationManager.removeUpdates(locationListener);
						m = progressbarhandler.obtainMessage(R.string.sending_notification);
						progressbarhandler.sendMessage(m);
						// A fix that LocationChecker rejects gives you_are_not_in_salla without
						// contacting the server.
						if (LocationChecker.checkLocation(
								locationListener.getLat(),
								locationListener.getLon())) {
							// Jos sijainti löytyi, lähetetään lokaatio
							// omalle serverille
							int result = ServerUtils.postMessageWithLocation(appContext,
									locationListener.getLon(),
									locationListener.getLat());
							// RESPONSE_OK maps to notification_sent and RESPONSE_WAITING to
							// already_sent. Any other code is reported as not sent.
							if (result == CommonUtilities.RESPONSE_OK) {
								msgid = R.string.notification_sent;
							} else if (result == CommonUtilities.RESPONSE_WAITING) {
								msgid = R.string.already_sent;
							} else {
								msgid = R.string.notification_not_sent;
							}
						} else {
							msgid = R.string.you_are_not_in_salla;
						}
					}
				} catch (IOException e) {
					// A network failure during the post is reported the same way as an unexpected
					// response code.
					msgid = R.string.notification_not_sent;
				}
				
				// Clears the SENDING_THREAD slot and shows the chosen message on the UI thread.
				handler.removeCallbacks(notificationSenderRunnable);
				handler.post(new Runnable() {
					public void run() {
						changeProgressBarVisibility(false, CommonUtilities.SENDING_THREAD);
						Log.i(TAG, "Message: " + getString(msgid));
						Toast t = Toast.makeText(appContext, msgid, Toast.LENGTH_LONG);
						t.show();
					}
				});
				
				
				Log.i(TAG, "Removes updates from locationlistener");
				// Repeated here so updates also stop on the paths that never got a fix.
				locationManager.removeUpdates(locationListener);
			}
		};
		
		// Shows loading text and waits a second. It then fetches the observations JSON, shows the
		// loaded text and waits another second. Only then does it post the UI step, which opens
		// the listing with the JSON or shows an error Toast. An interrupt during either wait ends
		// run before anything is posted.
		observationsSearchRunnable = new Runnable() {
			Message m;
			GotoRecentPageClass gotoobservationlisting = new GotoRecentPageClass();
			// These fields belong to the one Runnable object, so every thread built from it shares
			// them.
			private String json = null;
			private int messageId = 0;
			String message = null;
			private boolean isThreadAlive = true;

			public void run() {
				try {
				try {
					
					m = progressbarhandler.obtainMessage(R.string.loading_observations);
					progressbarhandler.sendMessage(m);
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Restores the interrupted status so the check below can turn it into an
						// InterruptedException for the outer catch.
						isThreadAlive = false;
						Thread.currentThread().interrupt();
					}
					if (Thread.currentThread().isInterrupted()) {
						Log.i(TAG, "throw new InterruptedException();");
						throw new InterruptedException();
					}
					json = ServerUtils.postGetObservations(appContext);
					
					m = progressbarhandler.obtainMessage(R.string.observations_loaded);
					progressbarhandler.sendMessage(m);
					
					Log.i(TAG, "Loaded observations from own server");
				} catch (IOException e) {
					Log.e(TAG, "An error occured, try again!");
					// A null json sends the UI step to the error Toast with error_unknown.
					messageId = R.string.error_unknown;
					e.printStackTrace();
					json = null;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					isThreadAlive = false;
					Log.i(TAG, "throw new InterruptedException();");
					throw new InterruptedException();
				}
				// The posted step clears the OBSERVATION_LOADING_THREAD slot whichever outcome it
				// shows.
				handler.removeCallbacks(observationsSearchRunnable);
				handler.post(new Runnable() {
					public void run() {
						if (json != null) {
							Log.i(TAG, "Moving to ObservationListingActivity");
							// The listing opens only while isThreadAlive is true; an interrupt
							// sets it to false.
							if (isThreadAlive) {
								gotoobservationlisting.moveToObservationListingActivity(json);
							}
						} else {
							message = getString(messageId);
							
							Toast t = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
							t.show();
						}
						changeProgressBarVisibility(false, CommonUtilities.OBSERVATION_LOADING_THREAD);
					}
				});
				} catch (InterruptedException e) {
					// Restores the interrupted status after the exception consumed it, then the
					// thread ends.
					Thread.currentThread().interrupt();
					Log.i(TAG, "observationsSearchThread aborted!");
				}
			}
		};
		
		// Sends the device token to the server off the UI thread, then handles the status string
		// on the UI thread. SUCCESS_OK or SUCCESS_ALREADY mark the token as registered.
		// SUCCESS_ERROR marks it unregistered, switches the toggle off and shows an error. Any
		// other string changes no state.
		tokenRegistrationRunnable = new Runnable() {
			Message m;
			String success = "";
			public void run() {
				m = progressbarhandler.obtainMessage(R.string.initializing);
				progressbarhandler.sendMessage(m);
				success = DeviceTokenRegistrar.registerTokenToServer(appContext);
				handler.removeCallbacks(tokenRegistrationRunnable);
				handler.post(new Runnable() {
					public void run() {
						if (success.equals(CommonUtilities.SUCCESS_OK)) {
							DeviceTokenRegistrar.setRegisteredToServer(appContext, true);
						} else if (success.equals(CommonUtilities.SUCCESS_ALREADY)) {
							DeviceTokenRegistrar.setRegisteredToServer(appContext, true);
						} else if (success.equals(CommonUtilities.SUCCESS_ERROR)) {
							DeviceTokenRegistrar.setRegisteredToServer(appContext, false);
							setToggleButtonState(false);
							myToggleButton.setChecked(false);
							Toast t = Toast.makeText(appContext,
									R.string.initializing_error,
									Toast.LENGTH_LONG);
							t.show();
						}
						changeProgressBarVisibility(false, CommonUtilities.TOKEN_REGISTRATION_THREAD);
						// GCM sign-up or sign-out follows the token step here, so on first start
						// GCM work begins only after the token attempt has finished.
						checkToggleButton();
					}
				});
			}
		};
		
		// An unregistered token is sent first, and checkToggleButton then runs from its
		// completion; otherwise GCM state is synced right away.
		if (!tokenregisteredonserver) {
			registerToken();
		} else {
			checkToggleButton();
		}
	} // onCreate() loppuu
	
	/**
	 * A stored true signs up; a stored false unregisters only when GCM reports a registration, so
	 * nothing is sent for a device that never registered.
	 */
	public void checkToggleButton() {
		if (this.getToggleButtonState()) {
			signupForNotifications();
		} else if (GCMRegistrar.isRegistered(this)) {
			unsignFromNotifications();
		}
	}
	
	public void signupForNotifications() {
		// A Thread can be started only once, so a new one is made on each call. It starts only if
		// the REGISTRATION_THREAD slot is idle and the token is registered on the server.
		registerThread = new Thread(registerRunnable);
		// While a register or unregister step holds the slot, a call does nothing. Without a token
		// on the server it also does nothing and leaves the bar as it was.
		if (!isRegistrationThreadRunning) {
			if (checkInternetConnection()) {
				if (DeviceTokenRegistrar.isRegisteredOnServer(appContext)) {
					registerThread.start();
					changeProgressBarVisibility(true, CommonUtilities.REGISTRATION_THREAD);
				}
			} else {
				Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG)
						.show();
				// Clearing the slot here hides the bar only if no other slot is busy.
				changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
			}
		}
	}
	
	/**
	 * Unlike the GCM steps, this checks no busy flag and starts a new thread on every call.
	 */
	public void registerToken() {
		tokenRegistrationThread = new Thread(tokenRegistrationRunnable);
		tokenRegistrationThread.start();
		changeProgressBarVisibility(true, CommonUtilities.TOKEN_REGISTRATION_THREAD);
	}
	
	/**
	 * Same gating as signupForNotifications except that no server token is required.
	 */
	public void unsignFromNotifications() {
		unregisterThread = new Thread(unregisterRunnable);
		if (!isRegistrationThreadRunning) {
			if (checkInternetConnection()) {
				unregisterThread.start();
				changeProgressBarVisibility(true, CommonUtilities.REGISTRATION_THREAD);
			} else {
				Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG)
						.show();
				changeProgressBarVisibility(false, CommonUtilities.REGISTRATION_THREAD);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Store preferences
		SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the user's choice so the next onCreate restores it.
		editor.putBoolean(CommonUtilities.TOGGLE_BUTTON_STATE, this.getToggleButtonState());
		editor.commit();
		
		// Only observation-loading threads are interrupted; an interrupt stops their posted UI
		// step.
		if (observationsSearchThread != null) {
			for (Thread d : recentbuttonthreadcollection) {
				if (d.isAlive())
					d.interrupt();
			}
		}
		
		// Destroy application
		GCMRegistrar.onDestroy(getApplicationContext());
		// Matches the two registerReceiver calls in onCreate.
		unregisterReceiver(mHandleMessageReceiver);
		unregisterReceiver(mHandleBooleanReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Saving here as well stores the choice whenever the activity leaves the screen, not only
		// when it is destroyed.
		super.onStop();

		// Store preferences
		SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CommonUtilities.TOGGLE_BUTTON_STATE, this.getToggleButtonState());
		editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case R.id.about_item:
			moveToActivity(AboutActivity.class);
			returnValue = true;
			break;
		default:
			returnValue = false;
		}
		return returnValue;
	}
	
	public void moveToActivity(Class<?> classname) {
		Intent moveToActivityIntent = new Intent(this, classname);
		startActivity(moveToActivityIntent);
	}

	public void sendMessage(View v) {
		// Requires a token on the server, and both the network and GPS providers enabled;
		// otherwise a dialog offers the location settings.
		if (DeviceTokenRegistrar.isRegisteredOnServer(appContext)) { 
			if (locationManager.isProviderEnabled(
					LocationManager.NETWORK_PROVIDER) && 
					locationManager.isProviderEnabled(
					LocationManager.GPS_PROVIDER)) {
				notificationSenderThread = new Thread(notificationSenderRunnable);
				// Each dialog starts the thread made for it, as the field may hold a later one.
				final Thread senderThread = notificationSenderThread;

				senderbuttonthreadcollection.add(notificationSenderThread);
				// The thread just added has not started, so it never counts as alive here.
				boolean somethreadrunning = false;
				for (Thread thrs : senderbuttonthreadcollection) {
					if (thrs.isAlive()) {
						somethreadrunning = true;
					}
				}
				if (!somethreadrunning) {
					AlertDialog.Builder secondbuilder = new AlertDialog.Builder(
							this);
					secondbuilder.setTitle(R.string.send_confirm);
					secondbuilder.setPositiveButton(R.string.send_confirm_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di,
										int which) {
									// Another dialog's sender may have started since this one opened.
									for (Thread thrs : senderbuttonthreadcollection) {
										if (thrs.isAlive()) {
											return;
										}
									}
									locationListener.init();

									// Register the listener with the Location Manager to
									// receive location updates
									criteria = new Criteria();
									criteria.setAccuracy(Criteria.ACCURACY_FINE); // gps
																					// provider
									criteria.setAltitudeRequired(false);
									criteria.setBearingRequired(false);
									criteria.setCostAllowed(true);

									// Only providers that are enabled are considered for the best
									// match.
									String providerName = locationManager
											.getBestProvider(criteria, true);
									Log.i(TAG, "providerName: " + providerName);
									// Called on the UI thread, so updates arrive on its looper.
									locationManager
											.requestLocationUpdates(
													providerName, 0, 0,
													locationListener);

									// The bar is shown after the start, on the same UI thread that
									// will later run the posted hide.
									senderThread.start();
									changeProgressBarVisibility(true, CommonUtilities.SENDING_THREAD);
								}
							});
					secondbuilder.setNegativeButton(R.string.gps_settings_cancel,
							null);
					AlertDialog alert = secondbuilder.create();
					alert.show();
				}
			} else {
				// Address missing gps & network provider
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.gps_settings_title);
				builder.setMessage(R.string.gps_settings_message);
				builder.setPositiveButton(R.string.gps_settings_move,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});
				builder.setNegativeButton(R.string.gps_settings_cancel, null);
				AlertDialog alert2 = builder.create();
				alert2.show();
			}
		}
	}
	
	/**
	 * Resolves the id through the App context and sets it on the static view; it must run on the
	 * UI thread.
	 */
	public static void updateProgressbarText(int msgId) {
		String message = getMsgFromResource(msgId);
		progressbarTextView.setText(message);
	}
	
	public static String getMsgFromResource(int id) {
		String message = App.getContext().getString(id);
		// A null lookup becomes an empty string, so setText always receives a String.
		if (message == null)
			message = "";
		return message;
	}
	
	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that initializes
	 * the class. Workers send it messages whose what field is a string resource id.
	 */
	static Handler progressbarhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int intfromMsg = msg.what;
			updateProgressbarText(intfromMsg);
		}
	};
	
	public void registerToggleClick(View view) {
		// The toggle shows the stored state until a registration step reports a new one.
		myToggleButton.setChecked(getToggleButtonState());
		// A stored true means the user is leaving; the new stored state is set only by the
		// receivers or the token step once the work reports back.
		if (getToggleButtonState()) {
			unsignFromNotifications();
		} else {
			signupForNotifications();
		}
	}
	/**
	 * Inner class, so it can start the listing screen from this activity with the JSON attached as
	 * an extra.
	 */
	public class GotoRecentPageClass implements GotoRecentPageDelegate {
		Intent moveintent;
		@Override
		public void moveToObservationListingActivity(String json) {
			// Intent, jota käytetään aktiviteetilta toiselle siirtymiseen.
			this.moveintent = new Intent(MainActivity.this, ObservationListingActivity.class);
			this.moveintent.putExtra(CommonUtilities.INTENT_JSON_EXTRA, json);
			startActivity(moveintent);
			
		}
	}
	
	public interface GotoRecentPageDelegate {
		
		void moveToObservationListingActivity(String json);
	}
	
	/**
	 * Changes only the stored choice; callers also call setChecked to update the widget.
	 */
	public void setToggleButtonState(boolean state) {
		this.toggleButtonState = state;
	}
	
	public boolean getToggleButtonState() {
		return this.toggleButtonState;
	}
	
	/**
	 * Uses the same single-run guard as sendMessage, without a confirmation dialog.
	 */
	public void getObservations(View v) {
		if (DeviceTokenRegistrar.isRegisteredOnServer(appContext)) {
			observationsSearchThread = new Thread(observationsSearchRunnable);
			recentbuttonthreadcollection.add(observationsSearchThread);
			boolean isanythreadrunning = false;
			for (Thread ths : recentbuttonthreadcollection) {
				if (ths.isAlive()) {
					isanythreadrunning = true;
				}
			}
			if (!isanythreadrunning) {
				Log.i(TAG, "Thread was NOT running already!");
				try {
					observationsSearchThread.start();
					changeProgressBarVisibility(true, CommonUtilities.OBSERVATION_LOADING_THREAD);
					Log.i(TAG, "observationsSearchThread.start();");
				} catch (IllegalThreadStateException ilth) {
					Log.e(TAG, "IllegalThreadStateException: " + ilth);
				}
			} else {
				Log.i(TAG, "Thread WAS running already!");
			}
		}
	}
	
	/**
	 * Tracks four busy flags, one per slot: REGISTRATION_THREAD for GCM register or unregister,
	 * SENDING_THREAD, OBSERVATION_LOADING_THREAD and TOKEN_REGISTRATION_THREAD. Showing always
	 * makes the bar visible; hiding only takes effect once all four flags are false, and then the
	 * text is cleared too. Any other id changes no flag. It touches views, so call it only on the UI thread.
	 */
	private void changeProgressBarVisibility(boolean flag, int threadId) {
		// For example, with registration and sending both busy, hiding SENDING_THREAD leaves the
		// registration flag true, so the bar stays visible.
		int visibility = View.VISIBLE;
		if (threadId == CommonUtilities.REGISTRATION_THREAD) this.isRegistrationThreadRunning = flag;
		if (threadId == CommonUtilities.SENDING_THREAD) this.isSendingThreadRunning = flag;
		if (threadId == CommonUtilities.OBSERVATION_LOADING_THREAD) this.isObservationLoadingThreadRunning = flag;
		if (threadId == CommonUtilities.TOKEN_REGISTRATION_THREAD) this.isTokenRegistrationThreadRunning = flag;
		if (flag) {
			visibility = View.VISIBLE;
		} else if (!this.isRegistrationThreadRunning
						&& !this.isSendingThreadRunning
						&& !this.isObservationLoadingThreadRunning
						&& !this.isTokenRegistrationThreadRunning) {
			visibility = View.INVISIBLE;
			// Clearing the text prevents a stale message from showing when the bar next appears.
			progressbarTextView.setText(null);
		}
		progressbarLinearlayout.setVisibility(visibility);
	}
	
	/**
	 * Checks Wi-Fi, then mobile, then the active network, and returns true as soon as any reports
	 * connected. It uses the App context and is called from the UI thread and from worker
	 * runnables.
	 */
	public boolean checkInternetConnection() {
		boolean internetconnection = false;
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi available?
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			internetconnection = true;
		} else {
			// Mobile network available?
			NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetwork != null && mobileNetwork.isConnected()) {
				internetconnection = true;
				// Any network available?
			} else {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					internetconnection = true;
				} else {
					internetconnection = false;
				}
			}
		}
		return internetconnection;
	}
	
	public void openGuide(View v) {
		// Opens the guide screen with no extras.
		Intent openguideintent = new Intent(this, GuideListingActivity.class);
		startActivity(openguideintent);
	}
}
