package rf.taxisoft.driver.android_base.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.module.http.HttpRequestUtil;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.standin.TaxiServer;

/** Settings → Offline map: the area around the driver is downloaded from the tiles server, drawn offline and removed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    private AppHost host;
    /** The tiles server: a second stand-in, stopped and started as the test needs. */
    private TaxiServer tiles;

    @After
    public void tearDown() {
        if (tiles != null) tiles.close();
        if (host != null) host.close();
    }

    @Test
    public void theAreaIsDownloadedResumedDrawnOfflineAndRemoved() throws Exception {
        host = AppHost.start(0, 0);
        // a phone without Google Play services: the map is MapLibre, whose offline source is asked below
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        MainActivity app = ModernHost.signIn(host, "9001234567", "12345");
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        AppHost.metaData().putString("OfflineTilesUrl", "http://127.0.0.1:" + port + "/tiles");
        Drive.fix(55.7520, 37.6175);
        Drive.openSettings(host);
        tap(app, "Offline map");
        tap(app, "3 km");
        see(app, "To download: ");
        // the tiles server is down: nothing to plan from
        tap(app, "Download");
        see(app, "No network");
        tiles = new TaxiServer(0, port).start();
        // each change the sheet shows, read after it has drawn it
        boolean[] progress = {false};
        OfflineMap.get(app).addListener(() -> progress[0] |= ModernHost.shows(app, "% · "));
        tap(app, "Resume");
        see(app, "Download over Wi-Fi");
        assertTrue(progress[0]);

        File stored = new File(app.getFilesDir(), "offline-map");
        long count = 0, bytes = 0;
        File tile = null;
        for (File z : stored.listFiles()) for (File x : z.listFiles()) for (File y : x.listFiles()) {
            count++;
            bytes += y.length();
            if (z.getName().equals("16")) tile = y;
        }
        see(app, "On the phone: " + count + " tiles");
        see(app, bytes / 1000 + " KB");

        // the map's offline source answers from the stored tiles
        String url = "http://offline-map.local/16/" + tile.getParentFile().getName() + "/"
                + tile.getName().replace(".webp", "") + "?night=0";
        Field client = HttpRequestUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        try (Response r = ((Call.Factory) client.get(null)).newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(tile.toPath()), r.body().bytes());
        }

        tap(app, "Delete");
        see(app, "On the phone: 0 tiles");
        assertFalse(stored.exists());
        try (Response r = ((Call.Factory) client.get(null)).newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(404, r.code());
        }
    }
}
