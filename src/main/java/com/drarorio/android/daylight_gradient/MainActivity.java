/*
 * Hosts the weather gradient surface and a bar of three category icons: icon taps and arrow taps
 * both go through pressMenuIcon, which swaps icon images and tags and passes the category to the
 * surface. A drag on the bar puts the surface into time-lapse mode and maps horizontal distance to
 * a minute offset, while a background thread ticks a handler that cycles the time-lapse frames.
 * onPause stops the surface's thread and onResume rebuilds it once the surface exists, then checks
 * the location providers and may offer location settings or a manual location screen. Surface
 * callbacks hide the progress bar and show the time-lapse icon.
 */
package com.drarorio.android.daylight_gradient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarorio.android.daylight_gradient.surfacePanel.DayGradientSurface;
import com.drarorio.android.daylight_gradient.surfacePanel.DayGradientSurfaceListener;

import java.util.List;

public class MainActivity extends Activity implements DayGradientSurfaceListener {

    public static final boolean DEBUG = false;
    /**
     * Current category: temperature, details or forecast. The same value goes to setCategory and
     * drives the arrow handling in pressMenuIcon.
     */
    private int selectedCategory=DayGradientSurface.CATEGORY_TEMP;
    private ImageView icon_temp, icon_details, icon_forecast, arrow_left, arrow_right, timeLapseAnim;
    private View progressBar;
    private RelativeLayout icon_bar;
    private DayGradientSurface dayGradientSurface;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Frame counter kept in the handler, so it persists from one message to the next; it runs
        // 1 to 5.
        private int i = 0;
        /**
         * Cycles through the time lapse animation frames, one per message
         */
        @Override
        public void handleMessage(Message message) {
            i++;
            switch (i)
            {
                case 1:
                    timeLapseAnim.setImageResource(R.drawable.icon_timelapse_1);
                    break;
                case 2:
                    timeLapseAnim.setImageResource(R.drawable.icon_timelapse_2);
                    break;
                case 3:
                    timeLapseAnim.setImageResource(R.drawable.icon_timelapse_3);
                    break;
                case 4:
                    timeLapseAnim.setImageResource(R.drawable.icon_timelapse_4);
                    break;
                case 5:
                    timeLapseAnim.setImageResource(R.drawable.icon_timelapse_5);
                    break;
            }
            // Resetting after the fifth frame makes the sixth message land on case 1 again, giving
            // a five-second loop at one tick per second.
            if (i>=5){i=0;}
        }
    };
    /**
     * 2880 minutes, two days. Because 2880/100 is truncated to 28, a full-width drag of 100
     * percent gives 2800 minutes, not 2880.
     */
    private int minuteForecast=2*24*60;
    /** Ticks the time-lapse animation until the activity is destroyed. */
    Thread myThread;

    /**
     * Dispatches on the tapped view's tag. An arrow becomes a performClick on a neighbouring icon,
     * which re-enters this method with that icon's tag. An icon acts only on its plain tag; once
     * active its tag ends in _active, so tapping it again matches no branch and does nothing.
     */
    public void pressMenuIcon(View view) {

        ImageView myImageView = (ImageView) view;

        if (myImageView.getTag().equals("left")) {
            // Left wraps temperature to forecast, details to temperature and forecast to details.
            if (selectedCategory==DayGradientSurface.CATEGORY_TEMP)
                icon_forecast.performClick();
            else if (selectedCategory==DayGradientSurface.CATEGORY_DETAILS)
                icon_temp.performClick();
            else if (selectedCategory==DayGradientSurface.CATEGORY_FORECAST)
                icon_details.performClick();
        } else if (myImageView.getTag().equals("right")) {
            // Right wraps temperature to details, details to forecast and forecast to temperature.
            if (selectedCategory==DayGradientSurface.CATEGORY_TEMP)
                icon_details.performClick();
            else if (selectedCategory==DayGradientSurface.CATEGORY_DETAILS)
                icon_forecast.performClick();
            else if (selectedCategory==DayGradientSurface.CATEGORY_FORECAST)
                icon_temp.performClick();
        } else if (myImageView.getTag().equals("temp")) {
            // The other two icons get their plain tags and images back so they respond to the next
            // tap or arrow, leaving one active icon.
            myImageView.setImageResource(R.drawable.icon_temp_active);
            myImageView.setTag("temp_active");

            icon_forecast.setImageResource(R.drawable.icon_calendar);
            icon_forecast.setTag("forecast");

            icon_details.setImageResource(R.drawable.icon_humidity);
            icon_details.setTag("details");

            dayGradientSurface.setCategory(DayGradientSurface.CATEGORY_TEMP);
            selectedCategory=DayGradientSurface.CATEGORY_TEMP;
        } else if (myImageView.getTag().equals("details")) {
            myImageView.setTag("details_active");
            myImageView.setImageResource(R.drawable.icon_humidity_active);

            icon_forecast.setImageResource(R.drawable.icon_calendar);
            icon_forecast.setTag("forecast");

            icon_temp.setImageResource(R.drawable.icon_temp);
            icon_temp.setTag("temp");
            dayGradientSurface.setCategory(DayGradientSurface.CATEGORY_DETAILS);
            selectedCategory=DayGradientSurface.CATEGORY_DETAILS;
        } else if (myImageView.getTag().equals("forecast")) {
            myImageView.setTag("forecast_active");
            myImageView.setImageResource(R.drawable.icon_calendar_active);

            icon_details.setImageResource(R.drawable.icon_humidity);
            icon_details.setTag("details");

            icon_temp.setImageResource(R.drawable.icon_temp);
            icon_temp.setTag("temp");
            dayGradientSurface.setCategory(DayGradientSurface.CATEGORY_FORECAST);
            selectedCategory=DayGradientSurface.CATEGORY_FORECAST;
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // Stays visible until onSurfacePanelHasWeather hides it.
        progressBar = findViewById(R.id.activity_main_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        dayGradientSurface = findViewById(R.id.activity_main_surfacepanel);
        // Registers this activity for the surface's weather, forecast and update callbacks.
        dayGradientSurface.setOnSurfacePanelListener(this);

        icon_temp = findViewById(R.id.activity_main_icon_temp);
        icon_details = findViewById(R.id.activity_main_icon_humidity);
        icon_forecast = findViewById(R.id.activity_main_icon_calendar);
        arrow_right = findViewById(R.id.activity_main_arrow_right);
        arrow_left = findViewById(R.id.activity_main_arrow_left);
        timeLapseAnim = findViewById(R.id.activity_main_timelapse);


        icon_bar = findViewById(R.id.activity_main_layout);
        icon_bar.setOnTouchListener(new View.OnTouchListener() {
            // Finger x where the current rightward drag is measured from; the listener instance
            // keeps it between touch events.
            float x_start=0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Pixels per percent of screen width, truncated: a 1080-pixel screen gives 10.
                int onePercent=(metrics.widthPixels/100);

                float current_x=event.getX();
                switch (event.getAction()) {
                    // Touching the bar selects the temperature category and starts time-lapse
                    // mode.
                    case MotionEvent.ACTION_DOWN:
                        x_start=event.getX();
                        icon_temp.performClick();
                        dayGradientSurface.setTimeLapseMode(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Traced: with onePercent 10 and a 250-pixel drag to the right, mult is 25
                        // and offset is 28*25 = 700 minutes.
                        int movementX=(int) (current_x-x_start);
                        if (movementX > 0) {
                            int mult = movementX / onePercent;
                            int offset= (minuteForecast / 100 * mult);
                            dayGradientSurface.setTimeOffset(offset);
                        } else {
                            x_start=event.getX();
                        }

                        break;
                    // Releasing leaves time-lapse mode and returns the surface to the present
                    // time.
                    case MotionEvent.ACTION_UP:
                        dayGradientSurface.setTimeLapseMode(false);
                        dayGradientSurface.setTimeOffset(0);
                        break;
                }
                // Consuming every event, ACTION_DOWN included, is what keeps the MOVE and UP
                // events of the gesture coming to this listener.
                return true;
            }
        });
        // Ticks the animation handler once per second. The handler was created on the UI thread,
        // so the ImageView is changed there. An interruption, sent in onDestroy, ends the loop; any
        // other throwable is swallowed and the loop keeps going.
        myThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        //we send a message to warn UI Thread.
                        handler.sendMessage(handler.obtainMessage());
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
        myThread.start();
	}


	/**
	 * Opens the preferences screen; the public View-parameter signature is the one a layout
	 * onClick attribute needs.
	 */
	public void pressSettings(View view) {
		Intent preferencesActivity = new Intent(this, PrefsActivity.class);
        startActivity(preferencesActivity);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the surface's drawing thread while the activity is not in front; onResume rebuilds
        // it.
        dayGradientSurface.terminateThread();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the sleeping ticker lands in its InterruptedException handler, which
        // returns and ends the thread.
        myThread.interrupt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the surface exists there is nothing to draw on, so the thread is rebuilt only
        // when surfaceCreated is set.
        if (dayGradientSurface.surfaceCreated) {
            dayGradientSurface.createThread();
        }

        CTrackerUtils.cTrackerCounter(getApplicationContext());

        LocationManager lm = null;
        boolean gps_enabled = false, network_enabled = false;
        if (lm == null)
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A failing query is swallowed and the flag stays false, so that provider counts as
        // disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The dialog appears only when both providers are off and OWNLOCATION is stored as false;
        // a missing preference shows nothing.
        if (!gps_enabled && !network_enabled) {
            if (prefs.contains("OWNLOCATION") && !prefs.getBoolean("OWNLOCATION", false)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
                dialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.
                        OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        // Checks that some activity handles the settings intent before starting
                        // it; otherwise a short Error toast is shown.
                        if (isCallable(myIntent)) {
                            startActivityForResult(myIntent, 0);

                        } else
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();

                    }
                });
                dialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.
                        OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Declining opens LocationActivity instead of the system settings.
                        Intent myIntent = new Intent(MainActivity.this, LocationActivity.class);
                        startActivity(myIntent);

                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, the set an
     * implicit start can reach.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }


    @Override
    public void onSurfacePanelGet3hForecast() {

        // The extra thread only posts the visibility change back to the UI thread, where views may
        // be changed.
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeLapseAnim.setVisibility(View.VISIBLE);
                    }
                });

            }
        }.start();
    }

    /**
     * Surface updates need no reaction here; the arrow position is ignored.
     */
    @Override
    public void onSurfacePanelUpdated(int arrowPosition) {

    }

    @Override
    public void onSurfacePanelHasWeather() {
        // Ends the loading state shown since onCreate.
        progressBar.setVisibility(View.GONE);
    }

}
