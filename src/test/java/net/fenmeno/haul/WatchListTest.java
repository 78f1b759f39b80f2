package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The watch list and the item detail, through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
    private static final String URL = "https://www.amazon.com/dp/B0ABCDEF12";
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void addsAPastedLinkAndRemovesIt() throws Exception {
        WatchSync.tombstone(c, "B0ABCDEF12", 1);
        MainActivity a = Host.launch(new Intent());
        ((EditText) a.findViewById(R.id.link)).setText("https://www.amazon.com/Kettle/dp/B0ABCDEF12/ref=sr_1?th=1");
        a.findViewById(R.id.add).performClick();

        JSONObject w = WatchStore.get(c, URL);
        assertEquals("B0ABCDEF12", w.getString("asin"));
        assertEquals("drop", w.getString("mode"));
        assertTrue(w.getLong("upd") > 0);
        assertEquals("{}", PcDeals.prefs(c).getString("watch_tombs", ""));
        LinearLayout list = a.findViewById(R.id.list);
        assertEquals(1, list.getChildCount());
        ((EditText) a.findViewById(R.id.link)).setText("https://www.amazon.com/s?k=kettle");
        a.findViewById(R.id.add).performClick();
        assertEquals("That isn't an Amazon product link", Host.text(a, R.id.status));

        list.getChildAt(0).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(WatchStore.get(c, URL));
        assertEquals(0, list.getChildCount());
        assertTrue(new JSONObject(PcDeals.prefs(c).getString("watch_tombs", "{}")).has("B0ABCDEF12"));
    }

    @Test
    public void rowAndDetailShowTheReadingsAndSaveTheEdits() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject amazon = new JSONObject().put("asin", "B0ABCDEF12").put("seller", "Amazon.com")
                .put("ship", "FREE").put("coupon", "$5").put("ccond", "clip").put("sns", "28.50");
        JSONArray hist = new JSONArray()
                .put(new JSONArray().put(now - 3_600_000).put(34.0).put(new JSONObject().put("seller", "Gadget Shop").put("ship", "$4.99")))
                .put(new JSONArray().put(now).put(30.0).put(amazon));
        WatchStore.replaceAll(c, new JSONArray().put(new JSONObject().put("url", URL).put("name", "Kettle")
                .put("price", 30.0).put("hist", hist).put("pstate", 2).put("rating", 4.6)
                .put("ratingCount", 1200).put("mode", "drop").put("upd", 5)));
        MainActivity a = Host.launch(new Intent());
        LinearLayout list = a.findViewById(R.id.list);
        String row = ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString();
        assertEquals("Kettle\n$30.00\nCurrently unavailable at the last check; keeping the last good price $30.00", row);

        list.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Amazon: Not enough history to judge yet (1 reading over 1 day)."));
        assertTrue(text, text.contains("Other sellers (new): Not enough history"));
        assertTrue(text, text.contains("Amazon:  $30.00 + free shipping - $5.00 coupon = $25.00  ← cheapest delivered"));
        assertTrue(text, text.contains("Last reading: sold by Amazon.com · free shipping · $5 coupon (not taken off the price) · Subscribe & Save $28.50"));
        assertTrue(text, text.contains("Subscribe & Save: $28.50 now, lowest $28.50 (1 readings)"));
        assertTrue(text, text.contains("Coupon −$5.00 (clip it on the page): about $25.00 after it"));
        assertTrue(text, text.contains("Trust: A\n4.6★ from 1,200 ratings"));

        ((EditText) dialog.findViewById(R.id.target)).setText("27.5");
        ((CheckBox) dialog.findViewById(R.id.stock)).setChecked(true);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        JSONObject w = WatchStore.get(c, URL);
        assertEquals("target", w.getString("mode"));
        assertEquals(27.5, w.getDouble("target"), 0.001);
        assertEquals(1, w.getInt("stockAlert"));
        assertTrue(w.getLong("upd") >= now);

        list.getChildAt(0).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("27.50", ((EditText) dialog.findViewById(R.id.target)).getText().toString());
        ((EditText) dialog.findViewById(R.id.target)).setText("");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("drop", WatchStore.get(c, URL).getString("mode"));
        assertFalse(WatchStore.get(c, URL).getDouble("target") > 0);

        list.getChildAt(0).performClick();
        Host.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(URL, shadowOf(a).getNextStartedActivity().getDataString());
    }
}
