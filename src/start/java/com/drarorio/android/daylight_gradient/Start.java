/*
 * Renders what a user would see under Robolectric and saves it as a PNG, plus a console line of
 * the drawn texts. The @Before method starts the web services, feeds a GPS fix to the
 * LocationManager shadow and creates SyncManagerService. The activity or engine then gets a
 * location and data as on a device. Native graphics mode makes Canvas paint real pixels into the
 * bitmap holders.
 */
package com.drarorio.android.daylight_gradient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.drarorio.android.daylight_gradient.surfacePanel.DayGradientSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app (Start#app) or the live wallpaper (Start#wallpaper) as Android does, under
 * Robolectric, and writes what it shows to target/app.png or target/wallpaper.png. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.BitmapSurfaceView.class, Host.BitmapEngine.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** The web services' stand-in, the data service and the device's GPS fix, at Osnabrück. */
    @Before
    public void device() throws Exception {
        Host.startWebServices();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2726);
        fix.setLongitude(8.0479);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.startSyncManagerService();
    }

    @Test
    public void app() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DayGradientSurface surface = activity.findViewById(R.id.activity_main_surfacepanel);
        final Host.BitmapHolder holder = (Host.BitmapHolder) surface.getHolder();
        // The panel draws nothing until its callbacks hear that the surface exists.
        holder.create();
        // Five strings are the date, time, temperature, time range and place that MainActivityTest
        // checks for this category.
        Host.await(() -> activity.findViewById(R.id.activity_main_timelapse).getVisibility() == View.VISIBLE
                && holder.texts().size() >= 5);
        // A mutable copy, so the view tree can be drawn over the gradient while the panel may go
        // on drawing into holder.bitmap.
        Bitmap screen = holder.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Invisible views are skipped when drawing, so only the other views land on top of the
        // gradient already in the copy.
        surface.setVisibility(View.INVISIBLE);
        activity.findViewById(android.R.id.content).draw(new Canvas(screen));
        show("Main screen (category temperature)", screen, holder.texts(), "target/app.png");
    }

    @Test
    public void wallpaper() throws Exception {
        // Calls the surface callbacks in the order the system does: created, changed to the full
        // size, then visible.
        WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        final Host.BitmapHolder holder = (Host.BitmapHolder) engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, Host.WIDTH, Host.HEIGHT);
        engine.onVisibilityChanged(true);
        Host.await(() -> holder.texts().size() >= 4);
        // Reads the same key MyWallpaperServiceTest sets, falling back to "1" when nothing is
        // stored.
        String category = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("wallpaper_category_pref", "1");
        show("Live wallpaper (category " + category + ")", holder.bitmap, holder.texts(), "target/wallpaper.png");
    }

    private static void show(String what, Bitmap screen, List<String> texts, String png) throws Exception {
        // A relative path, so the file lands in target under the working directory, which must
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + " shows: " + String.join(" | ", texts));
        System.out.println("Picture: " + new File(png).getAbsolutePath());
    }
}
