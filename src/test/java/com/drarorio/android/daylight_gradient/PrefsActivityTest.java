/*
 * Checks that settings chosen on PrefsActivity reach DrawerClass. After the first two list
 * settings change, the temperature is drawn as 43° and times switch to 12-hour form. A wallpaper
 * drawer follows the third setting to details, and the fourth row opens LocationActivity.
 */
package com.drarorio.android.daylight_gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.preference.ListPreference;

import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Draws one frame on the test thread; the lock and unlock pair keeps the holder's lock
     * balanced and publishes the texts.
     */
    private static List<String> draw(DrawerClass drawer) {
        Host.BitmapHolder holder = new Host.BitmapHolder();
        Canvas canvas = holder.lockCanvas();
        drawer.doDraw(canvas);
        holder.unlockCanvasAndPost(canvas);
        return holder.texts();
    }

    /** Picks the entry of the list setting in the given row, as its dialog does. */
    private static void choose(PrefsActivity activity, int row, int entry) {
        ((ListPreference) activity.getPreferenceScreen().getPreference(row)).setValueIndex(entry);
    }

    @Test
    public void chosenSettingsChangeTheDrawingsAndLeadToLocationActivity() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        OpenWeather weather = new Gson().fromJson("{\"weather\":[{\"icon\":\"01d\"}],\"main\":{\"temp\":279.4,"
                + "\"pressure\":1012,\"humidity\":87},\"wind\":{\"speed\":4.6,\"deg\":240}}", OpenWeather.class);
        DrawerClass screen = new DrawerClass(app, DrawerClass.SOURCE_APP);
        screen.setWeather(weather);
        assertEquals("6°", draw(screen).get(2));
        assertEquals("15:05", screen.getTime(15, 5));

        choose(activity, 0, 1);
        choose(activity, 1, 1);
        // 279.4 K is 6.25 °C, drawn as 6°, and 43.25 °F, drawn as 43°.
        assertEquals("43°", draw(screen).get(2));
        // In 12-hour form the hour 15 becomes 03 and 0 becomes 12, still with two digits.
        assertEquals("03:05", screen.getTime(15, 5));
        assertEquals("12:05", screen.getTime(0, 5));

        DrawerClass wallpaper = new DrawerClass(app, DrawerClass.SOURCE_WALLPAPER);
        wallpaper.setWeather(weather);
        assertEquals("43°", draw(wallpaper).get(2));
        choose(activity, 2, 1);
        assertTrue(draw(wallpaper).contains("7.4 kmh SW"));

        // Row 3 is the entry that starts LocationActivity; null views suffice for onItemClick
        // here.
        activity.getPreferenceScreen().onItemClick(null, null, 3, 0);
        assertEquals(LocationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
