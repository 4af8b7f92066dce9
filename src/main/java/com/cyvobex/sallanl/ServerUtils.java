/*
 * Sends POST requests with the form content type to a fixed server base address for device
 * registration, unregistration, posting located observations, posting reviews and fetching
 * observations. Every request carries the device token from DeviceTokenRegistrar and treats any
 * HTTP status other than 200 as an IOException. register and unregister share the private post
 * helper, which turns the reply body into a boolean, and record the outcome through GCMRegistrar;
 * the other three public methods open their own connections and read the reply themselves. All
 * calls block on network I/O, and register can also sleep between retries.
 */
package com.cyvobex.sallanl;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.cyvobex.sallanl.tokenregistrar.DeviceTokenRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public final class ServerUtils {

    private static final String TAG = "ServerUtils";
    /**
     * register makes at most this many attempts; only I/O failures lead to another attempt.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Base retry delay; register adds up to 999 ms of random jitter and doubles the delay after
     * each failed attempt.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
	private static final String SERVER_URL = "https://server.example:8080/sallanlserver";
	private static final String SENDOBSERVATION_URL_PARAMETER = "/sendobservation";
	private static final String REVIEWOBSERVATIONS_URL_PARAMETER = "/reviewobservation";
	private static final String GETOBSERVATIONS_URL_PARAMETER = "/getobservations";
	private static final String REGISTER_URL_PARAMETER = "/registerdevicenew";
	private static final String UNREGISTER_URL_PARAMETER = "/unregisterdevicenew";
	private static final String PARAMETER_CONTENT_TYPE = "Content-Type";
	private static final String VALUE_CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
	private static final String METHOD = "POST";
	private final static String PARAMETER_CHOICE = "choice";
	private final static String PARAMETER_AIKEY = "aikey";
	private final static String PARAMETER_CLIENTNOTIFICATIONID = "clientnotificationid";
	private final static String PARAMETER_PLATFORM = "platform";
	private final static String PARAMETER_LANG = "lang";
	private static final String VALUE_PLATFORM = "android";
	private static final String PARAMETER_LATITUDE = "latitude";
	private static final String PARAMETER_LONGITUDE = "longitude";
	private static final String PARAMETER_DEVICETOKEN = "devicetoken";
	
	/**
	 * Charset used to decode every reply body.
	 */
	private static final String ISO = "iso-8859-1";

    /**
     * Registers cid with the server along with platform, language and device token, and returns
     * whether the server accepted it. A reply that post judges unsuccessful returns false at once
     * without retrying, while an IOException, including a non-200 status, triggers another
     * attempt. An IllegalArgumentException from a malformed URL is not caught here and reaches the
     * caller.
     */
    static boolean register(final Context context, final String cid) {
        Log.i(TAG, "registering device (cid = " + cid + ")");
        
        final String DEVICETOKEN = DeviceTokenRegistrar.getToken(context);
        final String LANGUAGE = DeviceTokenRegistrar.getLanguage();
        
        
        Log.d(TAG, "device token = " + DEVICETOKEN);
        Log.d(TAG, "language = " + LANGUAGE);
        
        String serverUrl = SERVER_URL + REGISTER_URL_PARAMETER;
		final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(PARAMETER_CLIENTNOTIFICATIONID, cid);
        parameters.put(PARAMETER_PLATFORM, VALUE_PLATFORM);
        parameters.put(PARAMETER_LANG, LANGUAGE);
        parameters.put(PARAMETER_DEVICETOKEN, DEVICETOKEN);
        // Worked example: if nextInt returns 500, the first wait is 2500 ms and the second 5000
        // ms; with three attempts there are at most two waits, since the last failure breaks out
        // before sleeping.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // As the server might be down, registration is retried a couple
        // of times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to register");
            try {
                boolean currentreg = post(serverUrl, parameters);
                if(currentreg)
                {
                    // Records locally that the server now knows this device.
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    return true;
                }
                
                return false;

            } catch (IOException e) {
                // Retries on any I/O error.
                Log.e(TAG, "Failed to register on attempt " + i, e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                    
                } catch (InterruptedException e1) {
                    // Interrupted before completing - exit.
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag that sleep cleared, so code further up can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        // Reached only after the final attempt failed with an IOException.
        return false;
    }

    /**
     * Asks the server to drop regId for this device token in a single attempt with no retries; the
     * local registered flag is cleared only when post reports success.
     */
    static void unregister(final Context context, final String regId) {
        Log.i(TAG, "unregistering device (regId = " + regId + ")");
        
        final String DEVICETOKEN = DeviceTokenRegistrar.getToken(context);
        
    	String serverUrl = SERVER_URL + UNREGISTER_URL_PARAMETER;
		final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(PARAMETER_CLIENTNOTIFICATIONID, regId);
                        
        parameters.put(PARAMETER_DEVICETOKEN, DEVICETOKEN);
        
        try {
            boolean currentreg = post(serverUrl, parameters);
        	if(currentreg)
            {              
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
            
        } catch (IOException e) {
            // The device stays registered on the server; the failure is ignored.
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    private static boolean post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A malformed endpoint becomes an unchecked exception, so it is not caught by
            // register's IOException retry loop.
            throw new IllegalArgumentException("Invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Entries are joined as key=value pairs separated by '&' in HashMap iteration order, which
        // is unspecified; {a=1, b=2} can give "a=1&b=2" or "b=2&a=1".
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(TAG, "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(METHOD);
            conn.setRequestProperty(PARAMETER_CONTENT_TYPE, VALUE_CONTENT_TYPE);

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();

            // handle the response
            int status = conn.getResponseCode();
            // A non-200 status is thrown as IOException, which register treats as a retryable
            // failure.
            if (status != HttpURLConnection.HTTP_OK) {
              throw new IOException("Post failed with error code " + status);
            }
            
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, ISO), 8);
            StringBuilder success = new StringBuilder();
            String line = null;
            
            // readLine drops line breaks, so the lines are joined with nothing between them and a
            // reply with a trailing newline still compares equal.
            while ((line = reader.readLine()) != null) {
                success.append(line);
            }
            in.close();
            
            String isSuccess = success.toString();
            Log.i(TAG, "Success status: " + isSuccess);
            
            // SUCCESS_ALREADY also counts as success, so a server that already knows the device
            // still lets register mark it as registered.
            if(isSuccess.equals(CommonUtilities.SUCCESS_OK))
            {
            	return true;
            } else if(isSuccess.equals(CommonUtilities.SUCCESS_ALREADY))
            {
            	return true;
            } else
            {
            	return false;
            }

        } finally {
            if (conn != null) {
                // Runs on every path, including thrown exceptions, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Sends the longitude, latitude and device token as an observation and maps the reply body to
     * a CommonUtilities response code: SUCCESS_OK gives RESPONSE_OK, the exact text "WAITING"
     * gives RESPONSE_WAITING, and anything else gives RESPONSE_ERROR. Non-200 statuses are thrown
     * as IOException to the caller, with no retry.
     */
    public static int postMessageWithLocation(final Context context, final double longitudevar, final double latitudevar) throws IOException {
    	
        // This starting value is overwritten on every path that returns normally.
        int returncode = 0;
        final String DEVICETOKEN = DeviceTokenRegistrar.getToken(context);

    	final String KEYVALUESEPARATOR = "=";
    	final String PARAMETERSSEPERATOR = "&";
        
        Log.v(TAG, "Posting notification to own server");
        URL url;
        try {
          url = new URL(SERVER_URL + SENDOBSERVATION_URL_PARAMETER);
          
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException("invalid url");
        }
        // Doubles are written with String.valueOf, e.g. 24.94 becomes "24.94"; the order is
        // longitude, latitude, then devicetoken.
        String body = PARAMETER_LONGITUDE + KEYVALUESEPARATOR + String.valueOf(longitudevar) +
        		PARAMETERSSEPERATOR + 
        		PARAMETER_LATITUDE + KEYVALUESEPARATOR + String.valueOf(latitudevar) +
        		PARAMETERSSEPERATOR +
        		PARAMETER_DEVICETOKEN + KEYVALUESEPARATOR + DEVICETOKEN 
        		        		;
        Log.d(TAG, body);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
          conn = (HttpURLConnection) url.openConnection();
          conn.setDoOutput(true);
          conn.setUseCaches(false);
          conn.setRequestMethod(METHOD);
          conn.setRequestProperty(PARAMETER_CONTENT_TYPE, VALUE_CONTENT_TYPE);
    
          // post the request
          final OutputStream out = conn.getOutputStream();
          out.write(bytes);
          out.close();
    
          // handle the response
          final int status = conn.getResponseCode();
          
          if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code " + status);
          }
          
          InputStream in = conn.getInputStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, ISO), 8);
          StringBuilder success = new StringBuilder();
          String line = null;
          
          while ((line = reader.readLine()) != null) {
              success.append(line);
          }
          in.close();
          
          Log.i(TAG, "SUCCESS: " + success);
          
          String fromserver = success.toString();
          
          if(fromserver.equals(CommonUtilities.SUCCESS_OK))
          {
        	  
              returncode = CommonUtilities.RESPONSE_OK;
        	  
          } else if(fromserver.equals("WAITING"))
          {
              returncode = CommonUtilities.RESPONSE_WAITING;
          } else
          {
          	returncode = CommonUtilities.RESPONSE_ERROR;
          }
          
    
        } finally {
         
          if (conn != null) {
            conn.disconnect();
          }
        }
        
        Log.i(TAG, "RETURNING: " + returncode);
        return returncode;
    }  
    
    /**
     * Sends the reviewer's choice and AIKEY with the device token. Returns true whenever the
     * status is 200, without reading the reply body; every other status throws IOException, so
     * this method never returns false.
     */
    public static boolean postReview(String choice, String AIKEY, final Context context) throws IOException {

        final String DEVICETOKEN = DeviceTokenRegistrar.getToken(context);
    	
    	final String KEYVALUESEPARATOR = "=";
    	final String PARAMETERSSEPERATOR = "&";
      
        Log.i(TAG, "Posting review to own server");
        URL url;
        try {
          url = new URL(SERVER_URL + REVIEWOBSERVATIONS_URL_PARAMETER);
          
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException("invalid url");
        }
        
        String body = PARAMETER_CHOICE + KEYVALUESEPARATOR + choice + PARAMETERSSEPERATOR 
        		+ PARAMETER_AIKEY + KEYVALUESEPARATOR + AIKEY + PARAMETERSSEPERATOR
        		+ PARAMETER_DEVICETOKEN + KEYVALUESEPARATOR + DEVICETOKEN;
    	
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
          conn = (HttpURLConnection) url.openConnection();
          conn.setDoOutput(true);
          conn.setUseCaches(false);
          conn.setRequestMethod(METHOD);
          conn.setRequestProperty(PARAMETER_CONTENT_TYPE, VALUE_CONTENT_TYPE);
    
          // post the request
          final OutputStream out = conn.getOutputStream();
          out.write(bytes);
          out.close();
    
          // handle the response
          final int status = conn.getResponseCode();
          
          if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code " + status);
          } else
          {
        	  return true;
          }
          
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
    }	
    
    /**
     * Fetches the observations for this device token and returns the raw reply body for the caller
     * to parse; non-200 statuses throw IOException.
     */
    public static String postGetObservations( Context context) throws IOException {

        final String DEVICETOKEN = DeviceTokenRegistrar.getToken(context);
        
        final String KEYVALUESEPARATOR = "=";
        
    	final String body = PARAMETER_DEVICETOKEN + KEYVALUESEPARATOR + DEVICETOKEN;
    		
        	
        	final byte[] bytes = body.getBytes();
        
        
      
        Log.v(TAG, "Getting review from own server");
        URL url;
        try {
          url = new URL(SERVER_URL + GETOBSERVATIONS_URL_PARAMETER);
          
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException("invalid url");
        }
        
        HttpURLConnection conn = null;
        try {
          conn = (HttpURLConnection) url.openConnection();
          conn.setDoOutput(true);
          conn.setUseCaches(false);
          conn.setRequestMethod(METHOD);
          conn.setRequestProperty(PARAMETER_CONTENT_TYPE, VALUE_CONTENT_TYPE);
    
          // post the request
          final OutputStream out = conn.getOutputStream();
          out.write(bytes);
          out.close();
    
          // handle the response
          final int status = conn.getResponseCode();
        
          
          Log.i(TAG, "Response status: " + status);
          
          if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code " + status);
          }
          
          InputStream in = conn.getInputStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, ISO), 8);
          StringBuilder success = new StringBuilder();
          String line = null;
          final String NEWLINE = "\n";
          
          while ((line = reader.readLine()) != null) {
              // Unlike post, each line keeps a trailing newline, so a reply with lines "a" and "b"
              // comes back as "a\nb\n".
              success.append(line + NEWLINE );
          }
          in.close();
          
          return success.toString();
    
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
    }     
    
    

}
