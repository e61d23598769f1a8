/*
 * Checks that DrawerClass recomputes sunrise from the coordinates of each weather it gets.
 * Sydney's weather gives a sunrise that differs from the one computed at construction. Weather at
 * the home coordinates brings the first value back. The sunrise string is read from the private
 * gradientOrganizer field by reflection.
 */
package com.drarorio.android.daylight_gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawerClassTest {

    private static String sunrise(DrawerClass drawer) throws Exception {
        Field organizer = DrawerClass.class.getDeclaredField("gradientOrganizer");
        organizer.setAccessible(true);
        return ((GradientOrganizer) organizer.get(drawer)).strofficialSunrise;
    }

    @Test
    public void gradientFollowsTheSunAtThePlaceOfTheWeather() throws Exception {
        // A fixed zone, so the sunrise strings compare the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DrawerClass drawer = new DrawerClass(RuntimeEnvironment.getApplication(), DrawerClass.SOURCE_APP);
        String home = sunrise(drawer);
        drawer.setWeather(new Gson().fromJson("{\"coord\":{\"lat\":-33.87,\"lon\":151.21},"
                + "\"weather\":[{\"icon\":\"01d\"}],\"main\":{\"temp\":300}}", OpenWeather.class));
        assertNotEquals(home, sunrise(drawer));
        drawer.setWeather(new Gson().fromJson("{\"coord\":{\"lat\":52.272563,\"lon\":8.04785},"
                + "\"weather\":[{\"icon\":\"01d\"}],\"main\":{\"temp\":300}}", OpenWeather.class));
        assertEquals(home, sunrise(drawer));
    }
}
