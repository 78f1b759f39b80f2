/*
 * Tests price checks end to end. A watch is stored through WatchStore or the add button, and the
 * check starts from the main screen, the background worker or a notification. Host.product then
 * answers the product page with a price read. Assertions look at the stored watch, the status
 * line, the list, posted notifications and the message received by a Stub named Ntfy. tearDown
 * cancels the running check so its static state does not reach the next test.
 */
package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Price checks, alerts and the reminder, through the main screen and the worker. */
@RunWith(RobolectricTestRunner.class)
public class PriceCheckTest {
    private static final String URL = "https://www.amazon.com/dp/B0ABCDEF12";
    private final Context c = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PriceChecker.cancel();
    }

    /**
     * A price read in the shape the page script reports, with ev carrying the asin and seller. In
     * the first test the page's name replaces the placeholder Product.
     */
    private static JSONObject read(double price, String seller) throws Exception {
        return new JSONObject().put("price", price).put("name", "Steel Kettle").put("how", "rules")
                .put("ev", new JSONObject().put("asin", "B0ABCDEF12").put("seller", seller));
    }

    /**
     * Replaces every stored watch with one drop-mode watch at the given price with no target. hist
     * holds entries of time, price and evidence.
     */
    private void watch(double price, JSONArray hist) throws Exception {
        WatchStore.replaceAll(c, new JSONArray().put(new JSONObject().put("url", URL).put("asin", "B0ABCDEF12")
                .put("name", "Kettle").put("price", price).put("lastPrice", -1).put("lowest", price)
                .put("addedPrice", price).put("mode", "drop").put("target", -1).put("hist", hist)));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void checkButtonRecordsThePriceAndRefreshesTheList() throws Exception {
        MainActivity a = Host.launch(new Intent());
        ((EditText) a.findViewById(R.id.link)).setText("https://www.amazon.com/dp/B0ABCDEF12");
        a.findViewById(R.id.add).performClick();
        a.findViewById(R.id.check).performClick();
        // The watch has no name yet, so the status shows Product until the page is read.
        assertEquals("Checking 1/1: Product", Host.text(a, R.id.status));

        Host.product(read(24.99, "Amazon.com"));
        JSONObject w = WatchStore.get(c, URL);
        assertEquals(24.99, w.getDouble("price"), 0.001);
        // One successful read adds one history entry.
        assertEquals(1, w.getJSONArray("hist").length());
        assertEquals("Checked 1 of 1 · 0 alerts", Host.text(a, R.id.status));
        LinearLayout list = a.findViewById(R.id.list);
        assertEquals("Steel Kettle\n$24.99",
                ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aDropIsPostedPushedAndItsTapOpensTheItem() throws Exception {
        try (Stub ntfy = new Stub("Ntfy", "0")) {
            Alerts.prefs(c).edit().putBoolean("ntfyOn", true).putString("ntfyUrl", ntfy.url)
                    .putString("ntfyTopic", "deals").apply();
            // One history entry at 30.0 from the same seller, so the new price is compared against
            // 30.
            watch(30, new JSONArray().put(new JSONArray().put(1).put(30.0)
                    .put(new JSONObject().put("asin", "B0ABCDEF12").put("seller", "Amazon.com"))));
            MainActivity a = Host.launch(new Intent());
            a.findViewById(R.id.check).performClick();
            Host.product(read(25, "Amazon.com"));

            assertEquals("Checked 1 of 1 · 1 alerts", Host.text(a, R.id.status));
            // The alert id is the absolute hash of the watch URL, so there is one id per watch.
            Notification n = notifications().getNotification(Math.abs(URL.hashCode()));
            // 25 against 30 is a drop of 5 / 30 = 16.7%, shown rounded as 17% after a minus sign
            // character.
            String text = "Kettle: now $25.00 (was $30.00, \u221217%)";
            assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
            // The same text reaches Ntfy, with the topic, the title, the tags and the item URL as
            // the click target.
            assertEquals("message topic=deals title=Haul price alert tags=moneybag click=" + URL
                    + " body=" + text, ntfy.next());

            // The notification's saved intent, delivered to the activity, starts a view of the
            // item's URL.
            a.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
            assertEquals(URL, shadowOf(a).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void anImplausibleJumpIsQuarantined() throws Exception {
        watch(20, new JSONArray());
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.check).performClick();
        // A jump from 20 to 1500 is not accepted. The price and history stay as they were, the
        // watch is marked unreadable and the run counts no success.
        Host.product(read(1500, "Amazon.com"));

        JSONObject w = WatchStore.get(c, URL);
        assertEquals(20, w.getDouble("price"), 0.001);
        assertEquals(0, w.getJSONArray("hist").length());
        assertEquals(PriceState.UNREADABLE, w.getInt("pstate"));
        assertEquals("Checked 0 of 1 · 0 alerts", Host.text(a, R.id.status));
    }

    @Test
    public void watchesThatKeepFailingDoNotCrowdOutTheOthers() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray all = new JSONArray();
        // MAX watches that failed just now, plus the Kettle, last checked a day ago.
        for (int i = 0; i < PriceChecker.MAX; i++) {
            all.put(new JSONObject().put("url", String.format("https://www.amazon.com/dp/B0FAIL%04d", i))
                    .put("name", "Failing").put("pstate", PriceState.UNREADABLE).put("pstateAt", now));
        }
        WatchStore.replaceAll(c, all.put(new JSONObject().put("url", URL).put("name", "Kettle")
                .put("checked", now - 86_400_000L)));
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.check).performClick();
        // The Kettle comes first in the run, so the recently failed watches do not fill the batch
        // ahead of it.
        assertEquals("Checking 1/40: Kettle", Host.text(a, R.id.status));
    }

    @Test
    public void aFailedBackgroundCycleRemindsAndItsTapChecks() throws Exception {
        watch(20, new JSONArray());
        MainActivity a = Host.launch(new Intent());
        // The queued work runs on its own thread so this thread can keep running the main looper
        // and answer the check's page.
        Thread worker = new Thread(() -> Host.work.forEach(Runnable::run));
        worker.start();
        // Waits until the background cycle has opened a check.
        Host.until(() -> {
            try {
                return Host.checker() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // No price and no seller, so the read fails and the cycle ends without a price.
        Host.product(read(-1, ""));
        Host.until(() -> !worker.isAlive());

        // The failed cycle leaves needsCheck set, marks the watch unreadable and posts the
        // reminder, which the list also shows at its top.
        assertTrue(Alerts.prefs(c).getBoolean("needsCheck", false));
        assertEquals(PriceState.UNREADABLE, WatchStore.get(c, URL).getInt("pstate"));
        Notification reminder = notifications().getNotification(7001);
        assertNotNull(reminder);
        a.showWatches();
        LinearLayout list = a.findViewById(R.id.list);
        assertEquals("The last background check didn't finish: tap Check prices",
                ((TextView) list.getChildAt(0)).getText().toString());

        // Tapping the reminder starts a check at once, and a successful check clears needsCheck.
        a.onNewIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        assertEquals("Checking 1/1: Kettle", Host.text(a, R.id.status));
        Host.product(read(19, "Amazon.com"));
        assertFalse(Alerts.prefs(c).getBoolean("needsCheck", true));
    }
}
