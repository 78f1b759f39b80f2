/*
 * Tests the PC list and watch sync against servers on the local machine. One test runs a Stub
 * named Den and pushes to it as another device would. It sets the Den's URL and key through the
 * settings dialog, syncs from the main screen and writes the daily list file between syncs.
 * Another test answers with a plain HttpServer that records a tombstone while serving the request.
 * The last test pins the time bounds of PcDeals.newer and PcDeals.today with fixed numbers.
 */
package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The PC list and the watch sync against the Den stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PcSyncTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** What another device pushes to the Den; answers the Den's whole list. */
    private static JSONArray push(String den, JSONArray items) throws Exception {
        // PUTs the items with the key the Den was created with. The response carries the Den's
        // whole list, which callers read back.
        HttpURLConnection conn = (HttpURLConnection) new URL(den + "/api/haul/watchlist").openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer den-key");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("items");
    }

    private static void sync(MainActivity a) throws Exception {
        a.findViewById(R.id.sync).performClick();
        // The result arrives later, so this waits in real time until the status shows the PC list
        // outcome.
        Host.until(() -> Host.text(a, R.id.status).startsWith("PC list"));
    }

    @Test
    public void syncMergesTheWatchListThenAppliesTheDailyList() throws Exception {
        // The daily list file is only named here and does not exist until it is written below,
        // which is why the first sync reports no list yet.
        Path list = Files.createTempDirectory("den").resolve("latest.json");
        long now = System.currentTimeMillis();
        try (Stub den = new Stub("Den", "0", "den-key", list.toString())) {
            // A watch from another device with a target price of 180. After the sync it is stored
            // in target mode and marked fromPc.
            push(den.url, new JSONArray().put(new JSONObject().put("id", "B0PCWATCH1").put("updated", now)
                    .put("title", "Monitor").put("price", 199.99).put("target", 180)));
            // A local removal that the sync has to carry to the Den.
            WatchSync.tombstone(c, "B0GONE0001", now);
            MainActivity a = Host.launch(new Intent());
            a.findViewById(R.id.settings).performClick();
            AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) settings.findViewById(R.id.pc_url)).setText(den.url);
            ((EditText) settings.findViewById(R.id.pc_key)).setText("den-key");
            Host.press(DialogInterface.BUTTON_POSITIVE);

            sync(a);
            assertEquals("PC list: the PC hasn't made a list yet", Host.text(a, R.id.status));
            JSONObject monitor = WatchStore.get(c, "https://www.amazon.com/dp/B0PCWATCH1");
            assertEquals("Monitor", monitor.getString("name"));
            assertEquals("target", monitor.getString("mode"));
            assertEquals(180, monitor.getDouble("target"), 0.001);
            assertTrue(monitor.getBoolean("fromPc"));
            // Pushing nothing returns the Den's list, where the tombstone, second in order, has
            // arrived marked deleted.
            JSONArray held = push(den.url, new JSONArray());
            assertEquals("B0GONE0001", held.getJSONObject(1).getString("id"));
            assertTrue(held.getJSONObject(1).getBoolean("deleted"));

            // A complete run that ended a minute ago, with one deal in the SITEWIDE section and a
            // summary that the screen appends to its own.
            Files.writeString(list, new JSONObject().put("format", "haul-daily").put("endedAt", now - 60_000)
                    .put("summary", "42 deals from 3 sections").put("complete", true)
                    .put("deals", new JSONArray().put(new JSONObject().put("asin", "B0DEAL0001")
                            .put("title", "Echo Dot").put("price", 29.99).put("list", 49.99).put("pct", 40)
                            .put("seen", now)))
                    .put("sections", new JSONArray().put(new JSONObject().put("label", Deals.SITEWIDE)
                            .put("deals", 1).put("partial", false))).toString());
            sync(a);
            assertEquals("PC list applied", Host.text(a, R.id.status));
            assertEquals(29.99, Deals.load(c).get("B0DEAL0001").price, 0.001);
            // The section timestamp takes the run's endedAt, not the time of the sync.
            assertEquals(now - 60_000, Deals.sectionTs(c, Deals.SITEWIDE));
            assertEquals("1 deal ready · 4 not loaded · 42 deals from 3 sections", Host.text(a, R.id.summary));

            // The same run is not applied twice.
            sync(a);
            assertEquals("PC list: already up to date", Host.text(a, R.id.status));
            // A wrong stored key makes the status report the Den's refusal.
            PcDeals.prefs(c).edit().putString("pc_key", "wrong").apply();
            sync(a);
            assertEquals("PC list: Den didn't accept the key", Host.text(a, R.id.status));
        }
    }

    @Test
    public void aWatchRemovedWhileASyncIsInFlightKeepsItsTombstone() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer den = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        den.createContext("/api/haul/watchlist", ex -> {
            ex.getRequestBody().readAllBytes();
            // The tombstone is written while the sync's request is being served, and the empty
            // answer must not erase it.
            WatchSync.tombstone(c, "B0GONE0002", System.currentTimeMillis());
            byte[] out = "{\"items\":[]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        den.start();
        try {
            PcDeals.prefs(c).edit().putString("pc_url", "http://127.0.0.1:" + den.getAddress().getPort())
                    .putString("pc_key", "den-key").apply();
            assertEquals("watchlist in sync", WatchSync.sync(c));
            assertTrue(new JSONObject(PcDeals.prefs(c).getString("watch_tombs", "{}")).has("B0GONE0002"));
        } finally {
            den.stop(0);
        }
    }

    /**
     * With the first two values at 100 and 50 minutes, newer holds when the third is 105 but not
     * when it is 111. Equal first two values fail, and so do 0 and -1.
     */
    @Test
    public void aRunIsNewerAndFromTodayOnlyWithinItsBounds() {
        long min = 60_000;
        assertTrue(PcDeals.newer(100 * min, 50 * min, 105 * min));
        assertFalse(PcDeals.newer(100 * min, 100 * min, 0));
        assertFalse(PcDeals.newer(100 * min, 50 * min, 111 * min));
        assertFalse(PcDeals.newer(0, -1, 0));

        // Against a fixed reading at 9:00, today accepts 210 minutes before it and rejects 211,
        // and accepts one minute after but rejects two.
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 15, 9, 0, 0);
        long nine = day.getTimeInMillis();
        assertTrue(PcDeals.today(nine - 210 * min, nine));
        assertFalse(PcDeals.today(nine - 211 * min, nine));
        assertTrue(PcDeals.today(nine + min, nine));
        assertFalse(PcDeals.today(nine + 2 * min, nine));
    }
}
