/*
 * Tests MainActivity on the bitmap surface shadow. setUp empties the static client list, stores an
 * own location and creates SyncManagerService. launch builds the activity, creates its surface and
 * can wait for the first weather. The tests read the texts of the last frame across several flows:
 * the temperature screen, category switching, forecast scrubbing, the location-settings dialog and
 * the launch counter. Values such as "6°" depend on the data the web services serve.
 */
package com.drarorio.android.daylight_gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import webservices.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BitmapSurfaceView.class)
public class MainActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SyncManagerService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Host.BitmapHolder holder;

    @Before
    public void setUp() throws Exception {
        Host.startWebServices();
        SyncManagerService.mClients.clear();
        // A fixed own location, so the same place is drawn on every run without any location
        // provider.
        prefs.edit().putBoolean("OWNLOCATION", true).putString("OWNLOCATIONLAT", "52.2726")
                .putString("OWNLOCATIONLONG", "8.0479").commit();
        service = Host.startSyncManagerService();
    }

    /** Launches the screen and lets its surface appear; waits for the weather when asked. */
    private void launch(boolean weather) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        holder = (Host.BitmapHolder) ((SurfaceView) activity.findViewById(R.id.activity_main_surfacepanel)).getHolder();
        holder.create();
        if (weather) {
            // Waits for all three conditions, so tests that click arrows or read current3hForecast
            // see loaded data.
            Host.await(() -> activity.findViewById(R.id.activity_main_timelapse).getVisibility() == View.VISIBLE
                    && holder.texts().contains("Osnabrück, Niedersachsen")
                    && service.currentWeatherForecast != null);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsTheWeatherOfThePlaceOverTheGradient() throws Exception {
        launch(false);
        final View progress = view(R.id.activity_main_progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Host.await(() -> progress.getVisibility() == View.GONE && holder.texts().size() == 5);
        List<String> texts = holder.texts();
        // Texts come in drawing order: full date, time, temperature, a time range with text, then
        // the place.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date()), texts.get(0));
        assertTrue(texts.get(1).matches("\\d\\d:\\d\\d"));
        assertEquals("6°", texts.get(2));
        assertTrue(texts.get(3).matches("\\d\\d:\\d\\d - .+"));
        assertEquals("Osnabrück, Niedersachsen", texts.get(4));
    }

    @Test
    public void iconsAndArrowsSwitchTheCategory() throws Exception {
        launch(true);
        View right = view(R.id.activity_main_arrow_right), left = view(R.id.activity_main_arrow_left);
        right.performClick();
        // The active icon's tag ends in _active, while the others keep the plain tag.
        assertEquals("details_active", view(R.id.activity_main_icon_humidity).getTag());
        assertTrue(holder.texts().containsAll(Arrays.asList("7.4 kmh SW", "87.0 %", "1012.0 hPa")));
        right.performClick();
        assertEquals("forecast_active", view(R.id.activity_main_icon_calendar).getTag());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(holder.texts().containsAll(Arrays.asList(
                tomorrow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()), "6°", "-1°")));
        // A third click wraps from forecast back to temperature; left then walks the cycle
        // backwards.
        right.performClick();
        assertEquals("temp_active", view(R.id.activity_main_icon_temp).getTag());
        assertEquals("details", view(R.id.activity_main_icon_humidity).getTag());
        assertEquals("forecast", view(R.id.activity_main_icon_calendar).getTag());
        assertTrue(holder.texts().contains("6°"));
        left.performClick();
        assertEquals("forecast_active", view(R.id.activity_main_icon_calendar).getTag());
        left.performClick();
        assertEquals("details_active", view(R.id.activity_main_icon_humidity).getTag());
    }

    @Test
    public void draggingRightOnTheIconBarScrubsThroughTheForecast() throws Exception {
        launch(true);
        view(R.id.activity_main_arrow_right).performClick();
        View bar = view(R.id.activity_main_layout);
        // Touching down on the bar switches back to the temperature category, even from details.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
        assertEquals("temp_active", view(R.id.activity_main_icon_temp).getTag());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width / 2, 5, 0));
        // Integer arithmetic throughout. For example, with a width of 720: 2*24*60/100 = 28, 360/7
        // = 51 and offset = 1428. Then 1428/10/6/3+1 picks forecast entry 8.
        int offset = 2 * 24 * 60 / 100 * ((width / 2) / (width / 100));
        Double temp = service.current3hForecast.list.get(offset / 10 / 6 / 3 + 1).main.temp;
        // The expected text is tempToCelsius of that entry's raw temperature plus a degree sign.
        assertEquals(UnitConverter.tempToCelsius(temp) + "°", holder.texts().get(2));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2, 5, 0));
        // Lifting the finger restores the current temperature.
        assertEquals("6°", holder.texts().get(2));

        final ImageView indicator = (ImageView) view(R.id.activity_main_timelapse);
        final Drawable frame = indicator.getDrawable();
        // A changed drawable shows the animation thread is running before teardown.
        Host.await(() -> indicator.getDrawable() != frame);
        // Destroying the activity must end myThread; join bounds the wait to 5 seconds.
        controller.pause().stop().destroy();
        activity.myThread.join(5000);
        assertFalse(activity.myThread.isAlive());
    }

    @Test
    public void asksForLocationSettingsWhenNoLocationIsAvailable() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off and no stored place, there is no location to use.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prefs.edit().clear().commit();
        launch(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // OWNLOCATION false followed by a pause and resume makes the location-settings dialog
        // appear.
        prefs.edit().putBoolean("OWNLOCATION", false).commit();
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_network_not_enabled), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // Each resume shows a new dialog, and getLatestAlertDialog returns the newest one.
        controller.pause().resume();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }


    @Test
    public void eachResumeCountsAndReportsTheLaunch() throws Exception {
        // launchCounters is static; clearing it keeps reports from earlier tests out.
        WebServices.launchCounters.clear();
        launch(false);
        // The resume in setup makes the count 1, and one more pause and resume makes it 2.
        assertEquals(1, prefs.getInt("launch_counter", 0));
        controller.pause().resume();
        assertEquals(2, prefs.getInt("launch_counter", 0));
        // Reports arrive asynchronously, so await polls until both counts reach the web services.
        Host.await(() -> WebServices.launchCounters.containsAll(Arrays.asList(1, 2)));
    }
}
