/*
 * Drives LocationActivity as a user would. Ticking the own-location box enables search, and a name
 * is looked up through the web services. Confirming stores the place, finishes the activity and
 * starts SyncManagerService, whose registered client then gets the new address. The second test
 * shows a stored place on start and clears the flag on untick. setUp empties the static mClients,
 * so clients from earlier tests receive nothing.
 */
package com.drarorio.android.daylight_gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarorio.android.daylight_gradient.drarorio_data.OpenStreet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Host.startWebServices();
        SyncManagerService.mClients.clear();
    }

    @Test
    public void searchedPlaceIsStoredAndServed() throws Exception {
        SyncManagerService service = Host.startSyncManagerService();
        // Registered before the activity starts, so it is among the receivers of MSG_DRAW_ADDRESS.
        final Client client = new Client(service);
        final LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        CheckBox own = activity.findViewById(R.id.activity_location_chkOwnLocation);
        EditText name = activity.findViewById(R.id.activity_location_edtOwnLocation);
        final TextView found = activity.findViewById(R.id.activity_location_txtFoundLocation);
        assertFalse(activity.findViewById(R.id.activity_location_btnSearchLocation).isEnabled());
        own.performClick();
        assertTrue(activity.findViewById(R.id.activity_location_btnSearchLocation).isEnabled());

        // An empty name starts no lookup: even after the looper runs, communicatorGeoCoding stays
        // null.
        activity.findViewById(R.id.activity_location_btnSearchLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.communicatorGeoCoding);

        name.setText("stein");
        activity.findViewById(R.id.activity_location_btnSearchLocation).performClick();
        // await idles the looper until the found place shows, for at most 20 seconds.
        Host.await(() -> found.getText().toString().startsWith("Steinhude, Region Hannover"));

        activity.findViewById(R.id.activity_location_btnOwnLocation).performClick();
        assertTrue(prefs.getBoolean(LocationActivity.OWNLOCATION, false));
        // Coordinates are kept as strings under these keys, exactly as the found place gives them.
        assertEquals("52.4549", prefs.getString(LocationActivity.OWNLOCATIONLAT, null));
        assertEquals("9.3585", prefs.getString(LocationActivity.OWNLOCATIONLONG, null));
        assertTrue(activity.isFinishing());
        // The service started on confirm then sends the registered client the address of the new
        // place.
        assertEquals(SyncManagerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Host.await(() -> client.received.get(SyncManagerService.MSG_DRAW_ADDRESS) != null
                && "Steinhude".equals(((OpenStreet) client.received.get(SyncManagerService.MSG_DRAW_ADDRESS)).address.village));
    }

    @Test
    public void untickedGoesBackToTheDevicesLocation() throws Exception {
        // commit writes at once, so the activity finds the stored place during setup.
        prefs.edit().putBoolean(LocationActivity.OWNLOCATION, true).putString(LocationActivity.OWNLOCATIONNAME, "Sydney")
                .putString(LocationActivity.OWNLOCATIONLAT, "-33.8688").putString(LocationActivity.OWNLOCATIONLONG, "151.2093").commit();
        Host.startSyncManagerService();
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        CheckBox own = activity.findViewById(R.id.activity_location_chkOwnLocation);
        assertTrue(own.isChecked());
        assertEquals("Sydney", ((TextView) activity.findViewById(R.id.activity_location_txtFoundLocation)).getText().toString());
        own.performClick();
        // Confirming with the box unticked clears the flag; the stored name and coordinates are
        // not checked.
        activity.findViewById(R.id.activity_location_btnOwnLocation).performClick();
        assertFalse(prefs.getBoolean(LocationActivity.OWNLOCATION, true));
        assertTrue(activity.isFinishing());
    }
}
