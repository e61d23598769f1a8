/*
 * Checks that the wallpaper engine draws the category stored in wallpaper_category_pref, here "3",
 * for the stored own location. The engine registers with SyncManagerService as its only client.
 * Tomorrow's short weekday and "30°" are the forecast texts that MainActivityTest also expects
 * from that category.
 */
package com.drarorio.android.daylight_gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BitmapEngine.class)
public class MyWallpaperServiceTest {

    @Test
    public void engineDrawsTheCategoryChosenInTheSettings() throws Exception {
        Host.startWebServices();
        // mClients is static; emptying it makes the size check count only this engine.
        SyncManagerService.mClients.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Committed before the service starts, so the place and the category are read from the
        // first frame on.
        prefs.edit().putBoolean("OWNLOCATION", true).putString("OWNLOCATIONLAT", "-33.8688")
                .putString("OWNLOCATIONLONG", "151.2093").putString("wallpaper_category_pref", "3").commit();
        Host.startSyncManagerService();

        WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        final Host.BitmapHolder holder = (Host.BitmapHolder) engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        final String weekday = tomorrow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        Host.await(() -> holder.texts().contains(weekday) && holder.texts().contains("Sydney, New South Wales"));
        assertEquals(1, SyncManagerService.mClients.size());
        assertTrue(holder.texts().contains("30°"));
    }
}
