/*
 * Robolectric tests of DrarorioCommunicator. getDataAsObject takes either a URI to fetch or the
 * answer text itself, turns XML or JSON into the given class and hands the result to a listener.
 * The listener may run off the test thread, so results go into synchronized lists, and the test
 * polls them with Host.await or settle. Each test unregisters the communicator's connectivity
 * receiver at the end. The last test pins down how XML.toJSONObject maps elements, attributes,
 * repeated elements and text.
 */
package com.drarorio.android.daylight_gradient.drarorio_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.drarorio.android.daylight_gradient.Host;
import com.drarorio.android.daylight_gradient.drarorio_data.xml.XML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrarorioCommunicatorTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Lets the request threads run, then the main looper. */
    private static void settle() throws InterruptedException {
        // Ten rounds of idling plus 50 ms each give background work about half a second; each idle
        // runs whatever has been posted to the main looper in the meantime.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void offlineRequestRunsOnceWhenConnectivityReturns() throws Exception {
        // Only this test fetches by URI; the others pass the answer text directly.
        Host.startWebServices();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the communicator is expected to hold the request rather than send
        // it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final List<OpenWeather> received = Collections.synchronizedList(new ArrayList<OpenWeather>());
        DrarorioCommunicator<OpenWeather> communicator = new DrarorioCommunicator<OpenWeather>(OpenWeather.class, app);
        // Any APPID value passes WebServices.weatherError, and lat 52.3 with lon 8.0 lead
        // nearest() to the place asserted below.
        communicator.getDataAsObject(new URI("http://api.openweathermap.org/data/2.5/weather?lat=52.3&lon=8.0&APPID=x"),
                received::add);
        settle();
        // Nothing may arrive while offline, even after half a second of settling.
        assertTrue(received.isEmpty());

        // The connected Wi-Fi network is set before the broadcast so that the receiver finds the
        // connection already up.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await(() -> received.size() == 1);
        // A second broadcast must not send the held request again, so it runs exactly once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(1, received.size());
        assertEquals("Osnabrück", received.get(0).name);
        // Unregistering keeps later broadcasts in other tests from reaching this communicator.
        communicator.unregisterReceiver();
    }

    @Test
    public void xmlSearchAnswerBecomesThePlace() throws Exception {
        final List<GeoCodingOpenStreet> received = Collections.synchronizedList(new ArrayList<GeoCodingOpenStreet>());
        DrarorioCommunicator<GeoCodingOpenStreet> communicator =
                new DrarorioCommunicator<GeoCodingOpenStreet>(GeoCodingOpenStreet.class, app);
        // The answer is given as text in the shape WebServices.search writes: one place element
        // with attributes only.
        communicator.getDataAsObject("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<searchresults querystring=\"stein\">"
                + "<place place_id=\"100001\" osm_id=\"200001\" display_name=\"Steinhude, Region Hannover\""
                + " lat=\"52.4549\" lon=\"9.3585\"/></searchresults>", received::add);
        Host.await(() -> received.size() == 1);
        // A single place element becomes one object rather than an array, by the rule the last
        // test checks.
        GeoCodingOpenStreet.GeoCodingSubEntry place = received.get(0).searchresults.place;
        assertEquals("Steinhude, Region Hannover", place.display_name);
        // The attribute text 100001 reaches the typed field as a Long.
        assertEquals(Long.valueOf(100001), place.place_id);
        assertEquals(Long.valueOf(200001), place.osm_id);
        // A delta of 0 demands exact equality, which holds because both sides come from the same
        // decimal text.
        assertEquals(52.4549, place.lat, 0);
        assertEquals(9.3585, place.lon, 0);
        communicator.unregisterReceiver();
    }

    @Test
    public void textThatIsNeitherXmlNorJsonReachesNoListener() throws Exception {
        final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on background threads would otherwise escape the assertions, so this handler
        // collects them. The finally block restores the earlier handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            final List<OpenStreet> received = Collections.synchronizedList(new ArrayList<OpenStreet>());
            DrarorioCommunicator<OpenStreet> communicator = new DrarorioCommunicator<OpenStreet>(OpenStreet.class, app);
            // Neither plain text nor an unclosed tag may reach the listener or throw on another
            // thread.
            communicator.getDataAsObject("no answer at all", received::add);
            communicator.getDataAsObject("<place name=\"unclosed\">", received::add);
            settle();
            assertTrue(received.isEmpty());
            assertTrue(uncaught.isEmpty());
            communicator.unregisterReceiver();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void xmlRulesElementsAttributesRepeatsAndText() {
        // Whitespace is stripped from toString(0) so only the structure is compared. Values stay
        // strings ("1", not 1). An element holding both attributes and text keeps the text under
        // content. A repeated element becomes an array, and an empty element becomes an empty
        // object.
        String json = XML.toJSONObject("<a x=\"1\"><b>t</b><b>u</b><c y=\"2\">v</c><d/></a>").toString(0);
        assertEquals("{\"a\":{\"x\":\"1\",\"b\":[\"t\",\"u\"],\"c\":{\"y\":\"2\",\"content\":\"v\"},\"d\":{}}}",
                json.replaceAll("\\s", ""));
    }
}
