/*
 * Opens the map provider screen on a phone without Play services, straight from the navigation
 * controller after sign-in. The test checks what the screen offers and what each tap stores. The
 * choice is kept in the "navigation" shared preferences under "map.place.other" and is read back
 * through MapProviders.
 */
package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.map.MapProviders;

/** The map provider screen, opened as the map's "switched to" notice opens it. */
@RunWith(RobolectricTestRunner.class)
public class MapProviderTest {
    private AppHost host;
    private TaxiSoftApp app;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
        // a phone without Google Play services
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        host.launch();
        app = Drive.signIn(host);
        // Opens the screen directly, then waits up to 10000 for it to resume.
        app.getMainNavigationController().showMapProvider();
        AppHost.waitFor("the provider screen", 10000, () -> Drive.resumed(host, MapProviderView.class) != null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private View screen() {
        return Drive.resumed(host, MapProviderView.class).requireView();
    }

    @Test
    public void theMapTheLocalPhoneCanDrawIsChosenForAllPlaces() {
        // Texts of the screen in view order; the unavailable note must come right after the Google
        // label, for example at index 4 when Google is at 3.
        List<String> texts = AppHost.texts(screen());
        // The phone has no Google Play services: Google Maps is offered but cannot be picked.
        assertEquals(texts.indexOf(app.getString(R.string.map_google)) + 1,
                texts.indexOf(app.getString(R.string.map_provider_unavailable)));
        Drive.tap(screen(), app.getString(R.string.map_provider_by_place));
        assertFalse(MapProviders.byPlace(app));
        // With the by-place option off, the everywhere label is shown, and it is matched in upper
        // case.
        assertTrue(AppHost.texts(screen()).contains(app.getString(R.string.map_provider_everywhere).toUpperCase()));

        Drive.tap(screen(), app.getString(R.string.map_google));
        // Tapping Google stores nothing under the other-places key.
        assertNull(app.getSharedPreferences("navigation", 0).getString("map.place.other", null));
        Drive.tap(screen(), app.getString(R.string.map_osm));
        // OSM is stored for other places and also becomes the current provider.
        assertEquals(MapProviders.OSM, app.getSharedPreferences("navigation", 0).getString("map.place.other", null));
        assertEquals(MapProviders.OSM, MapProviders.current(app));
    }
}
