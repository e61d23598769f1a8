/*
 * Lets the user look up a place by text and choose whether it should be used as the own location,
 * saving that choice in the default shared preferences. The search button builds a geocoding URL
 * and hands it to a DrarorioCommunicator. Its listener keeps the result in mPlace and shows the
 * place name. The send button writes the preference keys, finishes the activity and binds to
 * SyncManagerService. Once connected, the activity registers its Messenger and sends a restart
 * message. onDestroy releases the communicator's receiver and unbinds.
 */
package com.drarorio.android.daylight_gradient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarorio.android.daylight_gradient.drarorio_data.DrarorioCommunicator;
import com.drarorio.android.daylight_gradient.drarorio_data.DrarorioCommunicatorListener;
import com.drarorio.android.daylight_gradient.drarorio_data.GeoCodingOpenStreet;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

public class LocationActivity extends Activity {
	
	/**
	 * Preference keys shared with other readers. The lat, long and name values are stored as
	 * strings, and the own-location flag as a boolean.
	 */
	public static final String OWNLOCATION = "OWNLOCATION";
    public static final String OWNLOCATIONLAT = "OWNLOCATIONLAT";
    public static final String OWNLOCATIONLONG = "OWNLOCATIONLONG";
    public static final String OWNLOCATIONNAME = "OWNLOCATIONNAME";
	
	//OpenStreet
    private EditText edit = null;
    /**
     * Holds the latest geocoding result. It stays null until a search succeeds, and the send
     * button checks that.
     */
    protected MyPlace mPlace = null;
	protected DrarorioCommunicator<GeoCodingOpenStreet> communicatorGeoCoding;
    
	protected DrarorioCommunicatorListener<GeoCodingOpenStreet> listener = new DrarorioCommunicatorListener<GeoCodingOpenStreet>(){

		// Ignores any result without a non-empty display name, and any result that arrives before
		// the views are found. post runs the label update on the UI thread, whatever thread
		// delivers the callback.
		@Override
		public void onGetDataFromInternet(GeoCodingOpenStreet object) {
			if (object != null
					&& object.searchresults != null
					&& object.searchresults.place != null
					&& object.searchresults.place.display_name != null
					&& !object.searchresults.place.display_name.equals("")
					&& send != null && foundLocation != null) {
				
				mPlace = new MyPlace(object.searchresults.place.display_name, object.searchresults.place.lat , object.searchresults.place.lon);
				
				foundLocation.post(new Runnable() {
					@Override
					public void run() {
						foundLocation.setText(mPlace.name);
					}
				});
			}
						
		}
    };
    
    
    //Buttons
    private Button send = null, search = null;

    private CheckBox chkLocation = null;
    private TextView foundLocation = null;
    
    //SyncManager
    boolean mIsBound;
    Messenger mService = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        send = findViewById(R.id.activity_location_btnOwnLocation);
        edit = findViewById(R.id.activity_location_edtOwnLocation);
        search = findViewById(R.id.activity_location_btnSearchLocation);
        foundLocation = findViewById(R.id.activity_location_txtFoundLocation);
        chkLocation = findViewById(R.id.activity_location_chkOwnLocation);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The saved name is shown only when all three location keys exist, so a partly written set
        // is not displayed.
        if (prefs.contains(OWNLOCATIONNAME) && prefs.contains(OWNLOCATIONLAT) && prefs.contains(OWNLOCATIONLONG)) {
            foundLocation.setText(prefs.getString(OWNLOCATIONNAME, ""));
        }

        if (prefs.contains(OWNLOCATION)) {
            chkLocation.setChecked(prefs.getBoolean(OWNLOCATION, false));
        }

        // Searching is possible only while the own-location box is checked; the listener below
        // keeps this in step.
        search.setEnabled(chkLocation.isChecked());

        chkLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (search != null) {
                    search.setEnabled(isChecked);
                }

            }
        });

        search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				// Empty input starts no request.
				if (edit != null && !edit.getEditableText().toString().equals("")) {
					try {
						// The string resource is a format that takes the encoded query and the
						// device's language code. An encoding or URI error is only printed, and no
						// request is made.
						String geocodingURL = getBaseContext().getString(
								R.string.geoCodingOpenStreetURL,
								URLEncoder.encode(edit.getEditableText().toString(), "UTF-8"),
								Locale.getDefault().getLanguage());
			
						URI geocodingAddress = new URI(geocodingURL);
						// A new communicator is created for each search, and it replaces the one
						// that onDestroy will unregister.
						communicatorGeoCoding = new DrarorioCommunicator<GeoCodingOpenStreet>(GeoCodingOpenStreet.class, getBaseContext());
						communicatorGeoCoding.setQueueLength(1);
						communicatorGeoCoding.getDataAsObject(geocodingAddress, listener);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
        
        // finish() does not end this method, so the service binding below still happens in every
        // branch, including when nothing was saved.
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                 * store the chosen location settings
                 */
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();

                // Checked with a fresh result: stores the flag, coordinates and name, for example
                // lat 52.27 saved as the text "52.27".
                if (chkLocation.isChecked() && mPlace != null) {
                    edit.putBoolean(OWNLOCATION, true);
                    edit.putString(OWNLOCATIONLAT, String.valueOf(mPlace.lat));
                    edit.putString(OWNLOCATIONLONG, String.valueOf(mPlace.lon));
                    edit.putString(OWNLOCATIONNAME, String.valueOf(mPlace.name));
                    edit.commit();
                    finish();
                } else if (chkLocation.isChecked() && mPlace == null && prefs.contains(OWNLOCATIONLAT) && prefs.contains(OWNLOCATIONLONG)) {
                    edit.putBoolean(OWNLOCATION, true);
                    edit.commit();
                    finish();
                } else if (!chkLocation.isChecked()) {
                    edit.putBoolean(OWNLOCATION, false);
                    edit.commit();
                    finish();
                }

                /*
                 * do binding to SyncManagerService
                 */
                doBindService();
            }
        });

    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (communicatorGeoCoding != null) {
			communicatorGeoCoding.unregisterReceiver();
		}
		  
		/*
		 * Do unbind to syncmanagerservice
		 */
		doUnbindService();
	}

	/*
	 * ################################################################################################
	 * 
	 * class and methods for data transfer between UI and service.
	 * 
	 * ################################################################################################
	 */

	/*
	 * bind and unbind
	 */
	void doBindService() {
		// startService keeps the service alive apart from this binding. Using the application
		// context here means the unbind must use the same context.
		Intent intent = new Intent(getApplicationContext(),
				SyncManagerService.class);
		getApplicationContext().startService(intent);

		mIsBound = getApplicationContext().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unregistering needs the Messenger that was received on connect. Without it, only the binding
	 * is dropped.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// unregister client
					Message msg = Message.obtain(null, SyncManagerService.SRVC_MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			getApplicationContext().unbindService(mConnection);
			mIsBound = false;

			mService = null;
		}
	}

	/**
	 * On connect the client is registered first, with mMessenger as the reply target, so replies
	 * can reach it; the restart request follows. The outgoing messages carry no data.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// This is called when the connection with the service has been
			// established; we talk to the service through a Messenger.
			mService = new Messenger(service);

			try {
				// register client
				Message msg = Message.obtain(null, SyncManagerService.SRVC_MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);

				/*
				 * request data from syncManagerService
				 */
				msg = Message.obtain(null, SyncManagerService.SRVC_MSG_RESTART);
				mService.send(msg);

			} catch (RemoteException e) {
				Log.e("MainActivity.onServiceConnected ", "RemoteException");
			}
		}

		// Clearing mService stops doUnbindService from sending to a dead service.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

	/**
	 * Handler of incoming messages from the service.
	 */
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		/**
		 * Listed service messages are accepted and dropped; any other message goes to the default
		 * Handler.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// from SyncManagerService, ignored here
			case SyncManagerService.MSG_DRAW_WEATHER:
			case SyncManagerService.MSG_DRAW_WEATHER_NO_UPDATE:
			case SyncManagerService.MSG_DRAW_WEATHER_FORECAST:
			case SyncManagerService.MSG_DRAW_ADDRESS:
			case SyncManagerService.MSG_DRAW_3H_FORECAST:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	} // End "IncomingHandler"
	
	/*
	 * OpenStreet Help Class
	 */
	public class MyPlace
	{
		/**
		 * lat and lon are boxed Doubles, so String.valueOf writes "null" for a missing value.
		 */
		String name = null;
		Double lat = null, lon = null;
		
		public MyPlace(String name, Double lat, Double lon) {
			this.name = name;
			this.lat = lat;
			this.lon = lon;
		}
	}


}
