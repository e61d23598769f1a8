/*
 * Robolectric tests that start SyncManagerService, attach Client objects to it and use Host.await
 * to wait until each client's received map holds the expected payloads under their message codes.
 * The position comes from one of two places. The own-location preferences must be committed before
 * the service starts. Otherwise, network fixes are simulated on Robolectric's LocationManager.
 * SyncManagerService.mClients is static and so outlives a test, which is why setUp empties it
 * every time. The assertions check the typed payloads, the service stopping itself, its timer
 * threads and the error toast.
 */
package com.drarorio.android.daylight_gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.drarorio.android.daylight_gradient.drarorio_data.OpenStreet;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeather3hForecast;
import com.drarorio.android.daylight_gradient.drarorio_data.OpenWeatherForecast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startWebServices();
        // mClients is static, so without this clear, clients from an earlier test in the same JVM
        // would still be listed and still get messages.
        SyncManagerService.mClients.clear();
    }

    private void ownLocation(String lat, String lon) {
        // commit() writes synchronously, unlike apply(), so the flag and the coordinates are
        // stored before the caller starts the service; the coordinates are kept as strings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("OWNLOCATION", true)
                .putString("OWNLOCATIONLAT", lat).putString("OWNLOCATIONLONG", lon).commit();
    }

    private static String place(Client client) {
        OpenStreet address = (OpenStreet) client.received.get(SyncManagerService.MSG_DRAW_ADDRESS);
        // The result is null until an address message has arrived, which is why the await
        // conditions check for null before calling startsWith.
        return address == null ? null : address.display_name;
    }

    /** A network fix taken at the given time, the given minutes after the device started. */
    private static Location fix(double lat, double lon, long time, long minutes) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The +1 keeps the elapsed time above zero even at minute 0: minute 0 gives 60,000,000,000
        // ns and minute 30 gives 31 minutes. Android's Location counts a fix with no elapsed time
        // or no accuracy as incomplete.
        fix.setElapsedRealtimeNanos((minutes + 1) * 60000000000L);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(50);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void ownLocationDataReachesEveryClientAndIsReplayed() throws Exception {
        // These coordinates are expected to resolve to Steinhude in the served data.
        ownLocation("52.4549", "9.3585");
        SyncManagerService service = Host.startSyncManagerService();
        final Client first = new Client(service);
        // Waits for all four codes. The casts below show which payload type each code must carry.
        Host.await(() -> first.received.keySet().containsAll(Arrays.asList(25, 5, 15, 35)));
        assertEquals("Steinhude", ((OpenStreet) first.received.get(25)).address.village);
        assertEquals("Steinhude", ((OpenWeather) first.received.get(5)).name);
        // WebServices.dailyForecast lists exactly cnt days (7 when cnt is absent), so 4 entries
        // mean the daily request asks for cnt=4. WebServices.threeHourForecast always builds 40
        // entries.
        assertEquals(4, ((OpenWeatherForecast) first.received.get(15)).list.size());
        assertEquals(40, ((OpenWeather3hForecast) first.received.get(35)).list.size());

        // A client that registers after the data has arrived must get it without a new position:
        // the same address and forecasts, but the current weather under code 6 instead of 5.
        final Client later = new Client(service);
        Host.await(() -> later.received.keySet().containsAll(Arrays.asList(25, 6, 15, 35)));
        assertEquals("Steinhude", ((OpenWeather) later.received.get(6)).name);

        // With both clients gone the service is expected to stop itself, which ShadowService
        // records as stopped by self.
        first.send(SyncManagerService.SRVC_MSG_UNREGISTER_CLIENT);
        later.send(SyncManagerService.SRVC_MSG_UNREGISTER_CLIENT);
        Host.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void deviceFixesDecideThePlace() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The LocationClient in stubs asks for the network provider only when that provider is
        // enabled, and for GPS otherwise. fix() stamps its fixes as network fixes, so the
        // registration and the fixes match.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SyncManagerService service = Host.startSyncManagerService();
        final Client client = new Client(service);
        // One wall-clock reference gives the fixes their order: an hour before it for the older
        // fix, half an hour after it for the newer one.
        long now = System.currentTimeMillis();
        // no fix at the start: the one-shot request takes the first
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(fix(-33.87, 151.21, now, 0));
        Host.await(() -> place(client) != null && place(client).startsWith("Sydney"));
        // then the passive updates, every 25 minutes: an older fix is ignored, a newer one taken
        shadowOf(locationManager).simulateLocation(fix(52.27, 8.05, now - 3600000, 30));
        // Runs the main looper so that any handling of the older fix is done before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(place(client).startsWith("Sydney"));
        shadowOf(locationManager).simulateLocation(fix(52.45, 9.36, now + 1800000, 60));
        Host.await(() -> place(client).startsWith("Steinhude"));
        // a restart replaces the location client, whose updates end
        client.send(SyncManagerService.SRVC_MSG_RESTART);
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 2 would mean the replaced client's registration survived the restart
        // alongside the new one.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    /** The threads of the java.util.Timers alive now, the service's location timer among them. */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.TimerThread is the package-private class that a java.util.Timer runs on,
            // so it can only be matched by name.
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void ownLocationRefreshesOnOneTimerThatEndsWithTheService() throws Exception {
        ownLocation("52.4549", "9.3585");
        // Timer threads already alive, including ones left by earlier tests, are subtracted below
        // so only the service's own are counted.
        final Set<Thread> before = timerThreads();
        SyncManagerService service = Host.startSyncManagerService();
        // A restart must not leave the earlier timer running beside a new one.
        new Client(service).send(SyncManagerService.SRVC_MSG_RESTART);
        shadowOf(Looper.getMainLooper()).idle();
        final Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        // The test awaits instead of asserting because a cancelled Timer's thread ends only after
        // it wakes, so the replaced thread can briefly still count.
        Host.await(() -> timers.stream().filter(Thread::isAlive).count() == 1);
        // onDestroy is called directly, and every timer thread the service started must then end.
        service.onDestroy();
        Host.await(() -> timers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void refusedPositionShowsTheInterfaceProblem() throws Exception {
        // Latitude 95 is above 90, so WebServices.weatherError answers status 400 ("wrong
        // latitude"). The toast is expected to carry that status.
        ownLocation("95", "8.0479");
        Host.startSyncManagerService();
        // The toast appears only after the answer has been handled, so the test waits for it.
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Problem with the weather service: 400", ShadowToast.getTextOfLatestToast());
    }
}
