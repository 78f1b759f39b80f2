/*
 * Drives the main screen through deal refreshes, the deal list, the sections dialog and keyword
 * alerts, then checks both the views and what Deals, DealLog, NotInterested, WatchStore and
 * KeywordAlerts hold afterwards. Each test first seeds stored state, such as learned department
 * URLs, saved deals, price logs or hidden deals. It then launches MainActivity through Host, so no
 * cached state carries over, and feeds any refresh its pages through Host.harvest, which answers
 * each WebView by its URL. The helpers rows and row read the list back as text, one entry per
 * child of R.id.list, so assertions compare header and row strings directly.
 */
package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Refresh, the deals list, sections and keyword alerts, through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
    /**
     * Department URLs the tests teach the app. Host.harvest keys its pages by these exact strings,
     * so a department page gets deals only when its stored URL matches; any other URL gets an
     * empty deal list.
     */
    private static final String ELECTRONICS = "https://www.amazon.com/deals?departments=electronics";
    private static final String KITCHEN = "https://www.amazon.com/deals?departments=kitchen";
    /**
     * One day in milliseconds, used to date price-log entries in the past.
     */
    private static final long DAY = 86_400_000L;
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Builds one deal as the extraction script reports it and derives the list price from the
     * discount, rounded to cents. For 29.99 at 40%, 29.99 / 0.6 = 49.983, times 100 rounds to
     * 4998, which gives 49.98.
     */
    private static JSONObject deal(String asin, String title, double price, double pct) throws Exception {
        return new JSONObject().put("asin", asin).put("title", title).put("price", price)
                .put("list", Math.round(price / (1 - pct / 100) * 100) / 100.0).put("pct", pct)
                .put("rating", 4.7).put("count", 5000).put("seen", System.currentTimeMillis());
    }

    /**
     * Wraps deals in the object shape of the extraction script's answer. Callers add further keys
     * to the same object, such as depts, cards, follow or title.
     */
    private static JSONObject page(JSONObject... deals) throws Exception {
        return new JSONObject().put("deals", new JSONArray(Arrays.asList(deals)));
    }

    /**
     * Stores both department URLs before launch, as an earlier refresh would have, so that
     * refreshes have department pages to visit.
     */
    private void learnDepartments() {
        Map<String, String> urls = new HashMap<>();
        urls.put("Electronics", ELECTRONICS);
        urls.put("Home & Kitchen", KITCHEN);
        Deals.saveDeptUrls(c, urls);
    }

    /**
     * Saves deals directly through Deals.save, keyed by asin, so a later duplicate asin replaces
     * the earlier one. A deal's section comes from its own dept key when present; deals without
     * one list under SITEWIDE.
     */
    private void store(JSONObject... deals) {
        Map<String, Deals.Deal> all = new HashMap<>();
        for (JSONObject o : deals) {
            Deals.Deal d = Deals.Deal.of(o, null);
            all.put(d.asin, d);
        }
        Deals.save(c, all, System.currentTimeMillis());
    }

    /** The text lines of the list: section headers and the deal rows' main text. */
    private static List<String> rows(MainActivity a) {
        List<String> out = new ArrayList<>();
        LinearLayout list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Section headers are plain TextViews, while deal rows are layouts that hold
            // R.id.text, so each child is read the matching way.
            TextView text = v instanceof TextView ? (TextView) v : v.findViewById(R.id.text);
            out.add(text.getText().toString());
        }
        return out;
    }

    /**
     * Matches a deal row by the start of its text, because the row text continues past the title
     * with the price and tags. The first match wins, and children without an R.id.text view are
     * skipped.
     */
    private static View row(MainActivity a, String title) {
        LinearLayout list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().startsWith(title)) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not listed");
    }

    /** The landing page: one deal, and Electronics among the departments. */
    private static JSONObject landing() throws Exception {
        // Its depts list gives the Electronics URL that the first refresh learns, and deliverTo
        // supplies the summary's last line.
        return page(deal("B0DEAL0001", "Echo Dot", 29.99, 40))
                .put("depts", new JSONArray().put(new JSONObject().put("url", ELECTRONICS).put("label", "Electronics")))
                .put("deliverTo", "Springfield 12345");
    }

    /**
     * The first tap, with no departments known, loads only the start page: it saves the department
     * it finds and files that page's deal under SITEWIDE. The second tap then visits the learned
     * Electronics page.
     */
    @Test
    public void refreshDiscoversADepartmentThenSavesItsDeals() throws Exception {
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.refresh).performClick();
        Map<String, JSONObject> pages = new HashMap<>();
        pages.put(Harvester.START, landing());
        Host.harvest(a, pages);

        assertEquals(ELECTRONICS, Deals.deptUrls(c).get("Electronics"));
        assertEquals(Deals.SITEWIDE, Deals.load(c).get("B0DEAL0001").dept);
        assertTrue(Host.text(a, R.id.summary).endsWith("\nDelivering to Springfield 12345"));

        a.findViewById(R.id.refresh).performClick();
        pages.clear();
        pages.put(ELECTRONICS, page(deal("B0DEAL0002", "USB-C Cable", 6.99, 30)));
        Host.harvest(a, pages);

        Map<String, Deals.Deal> saved = Deals.load(c);
        assertEquals("Electronics", saved.get("B0DEAL0002").dept);
        // The second run merges into the stored deals instead of replacing them, so the landing
        // deal survives.
        assertTrue(saved.containsKey("B0DEAL0001"));
        // DealLog keeps time:price entries per asin, and the newest one ends with the price just
        // seen.
        assertTrue(DealLog.get(c, "B0DEAL0002").endsWith(":6.99"));
        assertTrue(Deals.sectionTs(c, "Electronics") > 0);
        // Only the deal added by this run carries the new tag; the Echo Dot from the earlier run
        // no longer does.
        assertEquals(Arrays.asList(Deals.SITEWIDE, "Echo Dot\n$29.99  -40%",
                "Electronics", "USB-C Cable\n$6.99  -30%\nnew"), rows(a));
    }

    /**
     * A long press loads the landing page and, in the same run, the departments it lists, so both
     * deals are stored after one harvest.
     */
    @Test
    public void aLongPressLoadsTheDepartmentsOfTheLandingPageInTheSameRun() throws Exception {
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.refresh).performLongClick();
        Map<String, JSONObject> pages = new HashMap<>();
        pages.put(Harvester.START, landing());
        pages.put(ELECTRONICS, page(deal("B0DEAL0002", "USB-C Cable", 6.99, 30)));
        Host.harvest(a, pages);

        assertEquals("Deals refreshed: 2 of 6 pages had deals", Host.text(a, R.id.status));
        assertEquals("Electronics", Deals.load(c).get("B0DEAL0002").dept);
        assertTrue(Deals.load(c).containsKey("B0DEAL0001"));
    }

    @Test
    public void aTapWhileARefreshRunsStopsItAndSavesNothing() throws Exception {
        learnDepartments();
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.refresh).performClick();
        Map<String, JSONObject> pages = new HashMap<>();
        pages.put(Harvester.START, landing());
        // Harvests only until the landing page's section timestamp is written, then taps again
        // while the run is still going.
        Host.harvest(a, pages, () -> Deals.sectionTs(c, Deals.SITEWIDE) > 0);
        a.findViewById(R.id.refresh).performClick();
        assertEquals("Refresh stopped", Host.text(a, R.id.status));
        // 200 seconds of looper time pass with no further harvesting. The run stays stopped, and
        // no deal is saved even though the landing page was already harvested.
        Host.idle(200_000);
        assertEquals("Refresh stopped", Host.text(a, R.id.status));
        assertTrue(Deals.load(c).isEmpty());

        // A new tap starts a full run from the beginning, and this time the deal is saved.
        a.findViewById(R.id.refresh).performClick();
        Host.harvest(a, pages);
        assertTrue(Host.text(a, R.id.status).startsWith("Deals refreshed"));
        assertTrue(Deals.load(c).containsKey("B0DEAL0001"));
    }

    @Test
    public void refreshRecordsABlockedPageAndFollowsAnInnerLink() throws Exception {
        learnDepartments();
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.refresh).performClick();
        String inner = "https://www.amazon.com/b?node=172282";
        Map<String, JSONObject> pages = new HashMap<>();
        // The Electronics page reports no cards and gives a follow link. The refresh loads that
        // inner page and credits its deal to Electronics.
        pages.put(ELECTRONICS, page().put("cards", 0).put("follow", inner));
        pages.put(inner, page(deal("B0DEAL0003", "Headphones", 59.99, 25)));
        // A page titled Robot Check leaves Home & Kitchen without a timestamp, raises the second
        // counter of its stats to 1 and keeps it stale, while Electronics is not stale.
        pages.put(KITCHEN, page().put("title", "Robot Check"));
        Host.harvest(a, pages);

        assertEquals("Electronics", Deals.load(c).get("B0DEAL0003").dept);
        assertEquals(0, Deals.sectionTs(c, "Home & Kitchen"));
        assertEquals(1, Deals.sectionStat(c, "Home & Kitchen")[1]);
        assertTrue(Deals.staleSections(c, System.currentTimeMillis()).contains("Home & Kitchen"));
        assertFalse(Deals.staleSections(c, System.currentTimeMillis()).contains("Electronics"));
    }

    @Test
    public void listShowsTheDealsLessTheHiddenOnesAndManagesThePile() throws Exception {
        long now = System.currentTimeMillis();
        // Air Fryer carries a checkout discount: 25.00 less 15% is 21.25, which the row shows as
        // the approximate checkout price. Desk Lamp overrides the rating and count that deal()
        // sets.
        store(deal("B0DEAL0001", "Echo Dot", 29.99, 40),
                deal("B0DEAL0002", "Air Fryer", 25, 50).put("chk", 15).put("cp", 21.25).put("cv", 2),
                deal("B0DEAL0003", "Desk Lamp", 12, 20).put("rating", 4.0).put("count", 20));
        // Price log with two entries, 40.00 ten days ago and 35.00 five days ago. The current
        // 29.99 is below both, so the row says lowest in 10 days.
        DealLog.prefs(c).edit().putString("B0DEAL0001", (now - 10 * DAY) + ":40.00;" + (now - 5 * DAY) + ":35.00").apply();
        // Desk Lamp is hidden before launch, so it is missing from the first list.
        NotInterested.hide(c, Collections.singleton(Deals.load(c).get("B0DEAL0003")), now);

        // The open_deals extra makes the activity open on the deals list at launch.
        MainActivity a = Host.launch(new Intent().putExtra("open_deals", true));
        assertEquals(Arrays.asList(Deals.SITEWIDE,
                "Air Fryer\n$25.00  -50%\n\u2248 $21.25 at checkout (15% off)\nnew",
                "Echo Dot\n$29.99  -40% · lowest in 10 days\nnew"), rows(a));
        TextView badge = row(a, "Echo Dot").findViewById(R.id.badge);
        assertEquals("A", badge.getText().toString());
        assertEquals("1 deal ready · 4 not loaded", Host.text(a, R.id.summary));

        row(a, "Echo Dot").performClick();
        // A row tap starts an activity whose data is the product page URL built from the asin.
        assertEquals("https://www.amazon.com/dp/B0DEAL0001", shadowOf(a).getNextStartedActivity().getDataString());
        row(a, "Air Fryer").findViewById(R.id.hide).performClick();
        assertTrue(NotInterested.hidden(c, "B0DEAL0002"));
        // Hiding redraws the list: Air Fryer is gone, and Echo Dot no longer shows new.
        assertEquals(Arrays.asList(Deals.SITEWIDE, "Echo Dot\n$29.99  -40% · lowest in 10 days"), rows(a));

        // The pile lists both hidden deals with Desk Lamp first. Tapping an item restores that one
        // deal, and the negative button restores the rest.
        a.findViewById(R.id.hidden).performClick();
        AlertDialog pile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, pile.getListView().getCount());
        assertEquals("Desk Lamp", pile.getListView().getItemAtPosition(0));
        shadowOf(pile).clickOnItem(0);
        assertTrue(rows(a).contains("Desk Lamp\n$12.00  -20%\nnew"));
        a.findViewById(R.id.hidden).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(NotInterested.hidden(c, "B0DEAL0002"));

        // The watch button adds the deal to WatchStore under its product URL, with the deal title
        // as its name.
        row(a, "Desk Lamp").findViewById(R.id.watch).performClick();
        assertEquals("Desk Lamp", WatchStore.get(c, "https://www.amazon.com/dp/B0DEAL0003").getString("name"));
    }

    /**
     * Deals saved with a dept key list under their own section, in the stored section order.
     */
    @Test
    public void sectionsMoveAndSkipAndTheListHonoursThem() throws Exception {
        learnDepartments();
        store(deal("B0DEAL0001", "Echo Dot", 29.99, 40).put("dept", "Electronics"),
                deal("B0DEAL0002", "Air Fryer", 25, 50).put("dept", "Home & Kitchen"));
        MainActivity a = Host.launch(new Intent().putExtra("open_deals", true));
        assertEquals(Arrays.asList("Electronics", "Echo Dot\n$29.99  -40%\nnew",
                "Home & Kitchen", "Air Fryer\n$25.00  -50%\nnew"), rows(a));

        a.findViewById(R.id.sections).performClick();
        // The section rows sit two levels down: they are the first child of the custom view's
        // first child.
        ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        LinearLayout rows = (LinearLayout) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        // Each up tap must update Deals.orderedSections at once, because the loop rereads it and
        // would never end otherwise.
        while (Deals.orderedSections(c).indexOf("Home & Kitchen") > Deals.orderedSections(c).indexOf("Electronics")) {
            sectionRow(rows, "Home & Kitchen").findViewById(R.id.up).performClick();
        }
        ((CheckBox) sectionRow(rows, "Electronics").findViewById(R.id.skip)).setChecked(true);
        // With Electronics ticked as skipped, OK saves both changes. The list then shows only Home
        // & Kitchen, and the skipped section drops out of the stale list.
        Host.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Home & Kitchen", "Air Fryer\n$25.00  -50%"), rows(a));
        assertFalse(Deals.staleSections(c, System.currentTimeMillis()).contains("Electronics"));
        assertTrue(Deals.staleSections(c, System.currentTimeMillis()).contains("Home & Kitchen"));
    }

    /**
     * Matches a section by its exact label, unlike row, which matches a prefix.
     */
    private static View sectionRow(LinearLayout rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.text);
            if (text.getText().toString().equals(name)) return rows.getChildAt(i);
        }
        throw new AssertionError(name + " not in the sections");
    }

    /**
     * Settings saves the words, one per line, and the minimum discount.
     */
    @Test
    public void aRefreshNotifiesDealsMatchingTheWordsAndTheTapOpensThem() throws Exception {
        MainActivity a = Host.launch(new Intent());
        a.findViewById(R.id.settings).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) settings.findViewById(R.id.words)).setText("echo dot\nair fryer");
        ((EditText) settings.findViewById(R.id.min_pct)).setText("35");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(35f, KeywordAlerts.minPct(c), 0.001);

        a.findViewById(R.id.refresh).performClick();
        Map<String, JSONObject> pages = new HashMap<>();
        // Echo-Dot (5th Gen) matches the words echo dot despite the hyphen and the extra words,
        // and its 40% clears 35%. Air Fryer XL matches its words, but its 30% is under 35%, so
        // only one deal is notified.
        pages.put(Harvester.START, page(deal("B0DEAL0001", "Echo-Dot (5th Gen)", 29.99, 40),
                deal("B0DEAL0002", "Air Fryer XL", 60, 30)));
        Host.harvest(a, pages);

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the keyword alert by the id it is posted under.
        Notification n = shadowOf(nm).getNotification(7301);
        assertEquals("1 deal matches your words", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Echo-Dot (5th Gen) $29.99 (-40%)", n.extras.getString(Notification.EXTRA_TEXT));
        // Switching to the watch list first shows that the notification's intent brings the deals
        // list back on its own.
        a.findViewById(R.id.watches).performClick();
        a.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(rows(a).contains("Echo-Dot (5th Gen)\n$29.99  -40%"));
    }
}
