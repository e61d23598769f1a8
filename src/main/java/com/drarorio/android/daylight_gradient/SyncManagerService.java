package com.drarorio.android.daylight_gradient;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.drarorio.android.daylight_gradient.drarorio_data.DrarorioCommunicator;
import com.drarorio.android.daylight_gradient.drarorio_data.DrarorioCommunicatorListener;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenStreet;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather3hForecast;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeatherForecast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.net.URI;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service for the management of the data synchronization
 */
public class SyncManagerService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener{

	// clients
	public static ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 	// Keeps track of all current registered clients.
	/**
	 * Internal event codes for notifyClients, never sent to clients. NEW_WEATHER_FORECAST and
	 * NEW_WEATHER_3H_FORECAST share values with MSG_DRAW_WEATHER and MSG_DRAW_WEATHER_FORECAST, so
	 * the two sets must not be mixed.
	 */
	static final int NEW_WEATHER_FORECAST 		= 5; 							// received new weather forecast data from Internet
	static final int NEW_WEATHER 				= 0; 							// recieved new one time weather data from Internet
	static final int NEW_WEATHER_NO_UPDATE 		= 2; 							// recieved the same weather data from Internet, no update
    static final int NEW_WEATHER_3H_FORECAST 	= 15; 							// received new three hour weather forecast data from Internet
	static final int NEW_ADDRESS 				= 10; 							// received new address data from Internet
	

	// incoming messages
	public static final int SRVC_MSG_REGISTER_CLIENT 	= 1005;					// message to register client
	public static final int SRVC_MSG_UNREGISTER_CLIENT 	= 1010;					// message to unregister client
	public static final int SRVC_MSG_RESTART 			= 1015;					// message to Restart
	
	// outgoing messages
	public static final int MSG_DRAW_WEATHER_FORECAST 	= 15;					// message to client: draw weather forecast
	public static final int MSG_DRAW_WEATHER 			= 5;					// message to client: draw weather 
	public static final int MSG_DRAW_WEATHER_NO_UPDATE 	= 6; 					// message to client: draw weather no update
	public static final int MSG_DRAW_ADDRESS 			= 25;					// message to client: draw address
	public static final int MSG_DRAW_3H_FORECAST 		= 35;					// message to client: draw three hour forecast
	
	protected OpenWeatherForecast 	currentWeatherForecast; 					// holds the last received weather forecast data 
	protected OpenWeather 			currentWeather; 							// holds the last received one time weather data
	protected OpenWeather3hForecast current3hForecast;							// holds the last received three hour weather data
	protected String 				actUpdateTime; 								// holds the last update time of weather data
	protected OpenStreet 			currentAddress; 							// holds the last received address data
	protected boolean 				errorShown = false;
	
	/**
	 * Clients bind to this Messenger's binder, and every incoming message goes to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler()); 			// target we publish for clients to send messages to IncomingHandler.
	private DrarorioCommunicator<OpenWeatherForecast> 		communicatorWeatherForecast; // Class for the synchronization of weather forecast data
	private DrarorioCommunicator<OpenWeather> 				communicatorWeather; 	// Class for the synchronization of weather data
	private DrarorioCommunicator<OpenWeather3hForecast> 	communicatorWeather3hForecast; // Class for the synchronization of three hour forecast weather data
	private DrarorioCommunicator<OpenStreet> 				communicatorStreet; 	// Class for the synchronization of address data

	private LocationClient mLocationClient;
	private Location mCurrentLocation;
	private LocationRequest mLocationRequest;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		createService();
	}
	
	/**
	 * creates or restart the service
	 */
	public void createService()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if((prefs.contains("OWNLOCATION")) && 
			(prefs.getBoolean("OWNLOCATION",false)==true)) {
			Log.i("SyncManagerService", "custom Location");
			// Stop GPS updates first so onLocationChanged cannot replace the fixed location.
			if(mLocationClient != null){
				mLocationClient.removeLocationUpdates(this);
				mLocationClient.disconnect();
				mLocationClient = null;
			}
			
			Location ownLocation = new Location("");
			// A missing value defaults to "0", which gives a coordinate of 0. A non-numeric stored
			// string makes parseDouble throw NumberFormatException.
			ownLocation.setLatitude(Double.parseDouble(prefs.getString("OWNLOCATIONLAT", "0")));
			ownLocation.setLongitude(Double.parseDouble(prefs.getString("OWNLOCATIONLONG", "0")));
			mCurrentLocation = ownLocation;
			
			// A restart replaces the running timer, so the old one is stopped first.
			if(locationTimer != null){
				locationTimer.stop();
			}
			// Refreshes the fixed location every 20 minutes, starting immediately.
			this.locationTimer = new LocationTimer(ownLocation, 20);
			
		}else{
			Log.i("SyncManagerService", "GPS Location");
			// Ends the fixed-location refreshes when switching to GPS. Stopping a timer that is
			// already cancelled has no further effect.
			if(locationTimer != null){
				locationTimer.stop();
			}
			// A restart replaces the connected client, so the old one stops its updates first.
			if(mLocationClient != null){
				mLocationClient.removeLocationUpdates(this);
				mLocationClient.disconnect();
				mLocationClient = null;
			}
			
			if(setupGoogleService()){
				// Create a new location client, using the enclosing class to
				// handle callbacks.
				mLocationClient = new LocationClient(this.getBaseContext(), this, this);
				if(mLocationClient != null){
					mLocationClient.connect();
				}
			}else{
				Toast.makeText(getApplicationContext(), "Google Play Services are missing!", Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onConnected(Bundle arg0) {
		try{
			// getLastLocation returns null when no fix is cached. That case falls back to a
			// one-shot request instead of waiting for passive updates.
			mCurrentLocation = mLocationClient.getLastLocation();
			if(mCurrentLocation != null){
				Log.w("onConnected", "mCurrentLocation -> new Position");
				newPosition(mCurrentLocation);
				// After the first fix, tracking drops to passive low-power updates.
				setLowPowerRequest();
			}else{
				Log.w("onConnected", "mCurrentLocation -> single Request of Position");
				setSingleRequest();
			}
		}catch(Exception e){
			// On any failure a fresh client is built and connected, which calls onConnected again
			// once the connection succeeds.
			if(setupGoogleService()){
				mLocationClient = new LocationClient(this.getBaseContext(), this, this);
				if(mLocationClient != null){
					mLocationClient.connect();
				}
			}
		}
	}
	
	private void setSingleRequest() {
		if(mLocationClient != null){
			LocationRequest tmpLocationRequest = LocationRequest.create();
			tmpLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			tmpLocationRequest.setInterval(1000);
			tmpLocationRequest.setFastestInterval(500);
			// One update only, so the listener fires once and then hands over to the low-power
			// request.
			tmpLocationRequest.setNumUpdates(1);
			// This listener skips the isBetterLocation check, because it only runs when no earlier
			// location is known.
			mLocationClient.requestLocationUpdates(tmpLocationRequest, 
					new LocationListener(){

						@Override
						public void onLocationChanged(Location location) {
							mCurrentLocation = location;
							Log.w("setSingleRequest().onLocationChanged", "new Position");
							newPosition(location);
							setLowPowerRequest();
						}
				
			});
		}
	}
	
	private void setLowPowerRequest(){
		if(mLocationClient != null){
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
			// 1,500,000 ms is 25 minutes and 1,200,000 ms is 20 minutes. With PRIORITY_NO_POWER
			// this client only receives fixes that other apps already request.
			mLocationRequest.setInterval(1500000);
			mLocationRequest.setFastestInterval(1200000);
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	@Override
	public void onDisconnected() {
		
	}

    /**
     * check if new location is better then the last one
     *
     * @param location
     */ 
	@Override
	public void onLocationChanged(Location location) {
		// Only a fix judged better than the current one replaces it and starts a new round of
		// downloads. A rejected fix changes nothing.
		if(LocationChecker.isBetterLocation(location, 
				this.mCurrentLocation)){
			mCurrentLocation = location;
			Log.w("LocationClient.onLocationChanged", "new Position");
			newPosition(location);
		}

	}

	private LocationTimer locationTimer;
	public class LocationTimer
	{
		Timer timer;
		/**
		 * start a timer for continuous update of the data in minutes period
		 *
		 * @param location
		 * @param minutes 
		 */ 
		public LocationTimer(Location location, int minutes) {
			mCurrentLocation = location;
			timer = new Timer();
			// The period is minutes*60*1000 milliseconds in int arithmetic, so 20 minutes gives
			// 1,200,000. The zero delay fires the first refresh at once, on the Timer's own thread
			// rather than the main thread.
			timer.scheduleAtFixedRate(new PositionTask(), 0, minutes*60*1000);
		}
		
		/**
		 * cancel stops future runs, and purge drops cancelled tasks from the timer's queue.
		 */
		public void stop(){
			timer.cancel();
			timer.purge();
		}
		
		class PositionTask extends TimerTask {
			public void run() {
				Log.w("LocationTimer.PositionTask", "new Position");
				// Reads mCurrentLocation at each run, not the location passed to the constructor.
				newPosition(mCurrentLocation);	
			}
		}
	}
    /**
     * handler for incoming messages, means new registration or unregistration. In deregistration, the service stops only when no more clients are registered.
     *
     */ 
    @SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler { 
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
			    case SRVC_MSG_REGISTER_CLIENT: 
					// There is no duplicate check. A Messenger registered twice gets every message
					// twice and needs two unregister messages.
					mClients.add(msg.replyTo); // register
					// Cached data is replayed right after registration. notifyClients sends to
					// every registered client, so earlier clients receive the replay too. Nothing
					// is sent for a type that has not been received yet.
					notifyClients(NEW_WEATHER_FORECAST); // notify clients, weather forecast data
					// The no-update variant tells the client this weather is cached rather than
					// freshly downloaded.
					notifyClients(NEW_WEATHER_NO_UPDATE); // notify clients, weather
					notifyClients(NEW_ADDRESS); // notify clients, address
					notifyClients(NEW_WEATHER_3H_FORECAST); // notify clients, weather forecast three hourly data
					break;
			    case SRVC_MSG_UNREGISTER_CLIENT:
					mClients.remove(msg.replyTo); // unregister
					// The service stops only after the last client leaves.
					if(mClients.isEmpty()) {
					// No clients, so stop service (might be overridden by a rebind from client)
						stopSelf();
					}
					break;
			    case SRVC_MSG_RESTART:
			    	Log.i("SyncManagerService.IncomingHandler", "SRVC_MSG_RESTART");
			    	// Re-reads the preferences, switching between the fixed location and GPS
			    	// without recreating the service.
			    	createService();
			    	break;
			    default:
					super.handleMessage(msg);
			    }
		}    
    }

    /**
     * listener for updating new values after calling function onGetDataFromInternet and sending messages
     *
     */ 
	DrarorioCommunicatorListener<OpenWeatherForecast> weatherForecastListener = new DrarorioCommunicatorListener<OpenWeatherForecast>()
	{
		@Override
		public void onGetDataFromInternet(OpenWeatherForecast weatherForecast) 
		{
			if (weatherForecast != null)
			{
				// A non-null code other than "200" is an error: a toast is shown and the
				// previously cached forecast stays in place. A null code counts as success.
				if ((weatherForecast.cod != null) && !weatherForecast.cod.equals("200"))
				{
					showError(weatherForecast.cod);
				}
				else
				{
					currentWeatherForecast = weatherForecast;
					
					notifyClients(NEW_WEATHER_FORECAST); 
				}
			}
		}
	};
	
	/**
	 * listener for updating new values after calling function onGetDataFromInternet and sending messages
	 *
	 */ 
	private DrarorioCommunicatorListener<OpenWeather> weatherListener = new DrarorioCommunicatorListener<OpenWeather>()
	{
		@Override
		public void onGetDataFromInternet(OpenWeather weather) 
		{
			if (weather != null)
			{
				if ((weather.cod != null) && !weather.cod.equals("200"))
				{
					showError(weather.cod);
				}
				else
				{
					Calendar rightNow = Calendar.getInstance();			
					DateFormat rightNowDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()); 
					Date now = new Date();
					
					// Builds text such as "09:05 - " followed by the short local date.
					actUpdateTime = getTime(rightNow.get(Calendar.HOUR_OF_DAY),rightNow.get(Calendar.MINUTE)) + " - " + rightNowDate.format(now);
	
					currentWeather = weather;
					notifyClients(NEW_WEATHER);
				}
			}
		}
	};
	
	/**
	 * listener for updating new values after calling function onGetDataFromInternet and sending messages
	 *
	 */ 
	private DrarorioCommunicatorListener<OpenStreet> streetListener = new DrarorioCommunicatorListener<OpenStreet>()
	{
		@Override
		public void onGetDataFromInternet(OpenStreet location) 
		{
			if (location != null)
			{
				currentAddress = location;
				notifyClients(NEW_ADDRESS);
			}
		}
	};

	/**
	 * listener for updating new values after calling function onGetDataFromInternet and sending messages
	 *
	 */ 
	private DrarorioCommunicatorListener<OpenWeather3hForecast> weather3hForecastListener = new DrarorioCommunicatorListener<OpenWeather3hForecast>(){

		@Override
		public void onGetDataFromInternet(OpenWeather3hForecast weather3hForecast) {
			if (weather3hForecast != null)
			{
				if ((weather3hForecast.cod != null) && !weather3hForecast.cod.equals("200"))
				{
					showError(weather3hForecast.cod);
				}
				else
				{
					current3hForecast = weather3hForecast;
					notifyClients(NEW_WEATHER_3H_FORECAST);
				}
			}
		}
	};
    /**
	 * calculates formatted string depending on hours and minutes parameter
	 * 
     * @param hours
     * @param minute
     */ 
	public String getTime(int hours, int minute) {
		// The "00" pattern pads to two digits: 9 gives "09", and 14 stays "14".
		DecimalFormat ftime = new DecimalFormat("00");
		String actHours = ftime.format(hours);
		String actMin = ftime.format(minute);
		String currentTime = actHours + ":" + actMin;		
		return currentTime;
	}
	
	/**
     * notify task
     *
     * @param whatFor
     */ 
	protected void notifyClients(int whatFor)
	{
		Iterator<Messenger> iterator = mClients.iterator();
		while (iterator.hasNext()) {
			Messenger messenger = iterator.next();
			try {
				// Each case sends nothing while its cached data is still null.
				switch (whatFor)
				{
					case NEW_WEATHER:
						if (currentWeather != null)
						{
							Message msg = Message.obtain(null, MSG_DRAW_WEATHER, 0, 0);
							Bundle b = new Bundle();
							// The bundle is attached only when an update time exists, so a client
							// may receive no "updateTime" key.
							b.putString("updateTime",actUpdateTime);
							if (actUpdateTime != null) {
								msg.setData(b);
							}
							msg.obj = currentWeather;
							messenger.send(msg);
						}
						break;
					case NEW_WEATHER_FORECAST:
						if (currentWeatherForecast != null)
						{
							Message msg = Message.obtain(null, MSG_DRAW_WEATHER_FORECAST, 0, 0);
							msg.obj = currentWeatherForecast;
							messenger.send(msg);
						}
						break;
					case NEW_ADDRESS:
						if (currentAddress != null)
						{
							Message msg = Message.obtain(null, MSG_DRAW_ADDRESS, 0, 0);
							msg.obj = currentAddress;
							messenger.send(msg);
						}
						break;
					case NEW_WEATHER_NO_UPDATE:
						if (currentWeather != null)
						{
							Message msg = Message.obtain(null, MSG_DRAW_WEATHER_NO_UPDATE, 0, 0);
							Bundle b = new Bundle();
							b.putString("updateTime",actUpdateTime);
							if (actUpdateTime != null) {
								msg.setData(b);
							}
							msg.obj = currentWeather;
							messenger.send(msg);
						}
						break;
					case NEW_WEATHER_3H_FORECAST:
						if(current3hForecast != null){							
							Message msg = Message.obtain(null, MSG_DRAW_3H_FORECAST, 0, 0);
							msg.obj = current3hForecast;
							messenger.send(msg);
						}
				}
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list through the iterator so the loop can go on safely.
				iterator.remove();
			}
		}
	}
	
	 /**
     * show error
     *
     * @param cod
     */ 
	protected void showError(final String cod)
	{
		// The toast shows the interface_problem text followed by the returned code. Listeners run
		// on the download thread, so it is shown from the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.interface_problem) + ": " + cod, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onDestroy() {
		try{
			// Each communicator stays null until newPosition has run at least once.
			if (communicatorStreet != null)
			{
				communicatorStreet.unregisterReceiver();
			}
			if (communicatorWeather != null)
			{
				communicatorWeather.unregisterReceiver();
			}
			
			if (communicatorWeather3hForecast != null)
			{
				communicatorWeather3hForecast.unregisterReceiver();
			}
			
			if (communicatorWeatherForecast != null)
			{
				communicatorWeatherForecast.unregisterReceiver();
			}
	
			// Updates are removed before disconnecting, and the client is cleared so a later
			// createService starts fresh.
			if(mLocationClient != null){
				mLocationClient.removeLocationUpdates(this);
				mLocationClient.disconnect();
				mLocationClient = null;
			}
			// Ends the fixed-location refreshes with the service.
			if(locationTimer != null){
				locationTimer.stop();
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Runs even when the cleanup above throws, because the catch swallows the exception.
		super.onDestroy();
	}
    
	private void newPosition(Location location) {
		if(location != null){
			try
			{
				// Each call builds new communicators for all four requests and replaces the
				// fields. An exception, such as an invalid URI, skips every request after it.
				String myURL = getBaseContext().getString(R.string.openStreetMapURL, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), Locale.getDefault().getLanguage()); 
				URI geoURL;
	
				geoURL = new URI(myURL);
		
				communicatorStreet = new DrarorioCommunicator<OpenStreet>(OpenStreet.class, getBaseContext());
				communicatorStreet.setQueueLength(1);
				communicatorStreet.getDataAsObject(geoURL, streetListener);
		
				myURL = getBaseContext().getString(R.string.weatherURL, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())); 
				URI weatherURL = new URI(myURL);
		
				communicatorWeather = new DrarorioCommunicator<OpenWeather>(OpenWeather.class, getBaseContext());
				communicatorWeather.setQueueLength(1);
				communicatorWeather.getDataAsObject(weatherURL, weatherListener);
		
				myURL = getBaseContext().getString(R.string.foreCastWeatherURL, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())); 
				weatherURL = new URI(myURL);
		
				communicatorWeatherForecast = new DrarorioCommunicator<OpenWeatherForecast>(OpenWeatherForecast.class, getBaseContext());
				communicatorWeatherForecast.setQueueLength(1);
				communicatorWeatherForecast.getDataAsObject(weatherURL, weatherForecastListener);
				
				myURL = getBaseContext().getString(R.string.foreCastThreeHourWeatherURL, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), Locale.getDefault().getLanguage());
				weatherURL = new URI(myURL);
		
				communicatorWeather3hForecast = new DrarorioCommunicator<OpenWeather3hForecast>(OpenWeather3hForecast.class, getBaseContext());
				communicatorWeather3hForecast.setQueueLength(1);
				communicatorWeather3hForecast.getDataAsObject(weatherURL, weather3hForecastListener);
			
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * @return boolean for success or fail
	 */	
	private boolean setupGoogleService(){
		boolean returnValue = false;
		// Get the status code
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (resultCode == ConnectionResult.SUCCESS) {
			returnValue = true;
		}else{
			returnValue = false;
		}
		
		return returnValue;
	}

}
