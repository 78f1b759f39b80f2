package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchStoreTest {
    private static final String URL = "https://www.amazon.com/dp/B0ABCDEF12";
    private final Context c = RuntimeEnvironment.getApplication();

    private static JSONObject ev(String seller) throws Exception {
        return new JSONObject().put("asin", "B0ABCDEF12").put("seller", seller);
    }

    @Test
    public void updatePriceReturnsThePreviousPriceOfTheSameOfferOnly() throws Exception {
        WatchStore.replaceAll(c, new JSONArray().put(new JSONObject().put("url", URL).put("price", -1)));

        assertNull(WatchStore.updatePrice(c, URL, "Kettle", 30, ev("Amazon.com")));
        assertEquals(30, WatchStore.updatePrice(c, URL, null, 25, ev("Amazon.com")), 0.001);
        assertTrue(WatchStore.updatePrice(c, URL, null, 20, ev("Gadget Shop")).isNaN());

        JSONObject w = WatchStore.get(c, URL);
        assertEquals("Kettle", w.getString("name"));
        assertEquals(25, w.getDouble("lastPrice"), 0.001);
        assertEquals(20, w.getDouble("lowest"), 0.001);
        assertEquals("3p", w.getString("cls"));
        JSONArray last = w.getJSONArray("hist").getJSONArray(2);
        assertEquals(20, last.getDouble(1), 0.001);
        assertEquals("Gadget Shop", last.getJSONObject(2).getString("seller"));
        assertNull(WatchStore.updatePrice(c, "https://www.amazon.com/dp/B0NOTSTORED", null, 9, null));
    }

    @Test
    public void markAndPutEditOneWatchAndGetHandsOutACopy() throws Exception {
        WatchStore.replaceAll(c, new JSONArray().put(new JSONObject().put("url", URL).put("baseline", true)));
        WatchStore.mark(c, URL, "target", 19.5);
        WatchStore.put(c, URL, "mode", "target");
        WatchStore.put(c, URL, "baseline", null);
        WatchStore.get(c, URL).put("mode", "drop");

        JSONObject w = WatchStore.get(c, URL);
        assertEquals(19.5, w.getDouble("target"), 0.001);
        assertEquals("target", w.getString("mode"));
        assertFalse(w.has("baseline"));
        assertNull(WatchStore.get(c, "https://www.amazon.com/dp/B0OTHER000"));
    }

    @Test
    public void asinOfReadsProductLinksOnly() {
        assertEquals("B0ABCDEF12", WatchStore.asinOf("https://www.amazon.com/Kettle/dp/B0ABCDEF12/ref=x?th=1"));
        assertEquals("B0ABCDEF12", WatchStore.asinOf("https://www.amazon.com/gp/product/B0ABCDEF12"));
        assertEquals("", WatchStore.asinOf("https://www.amazon.com/s?k=kettle"));
        assertEquals("", WatchStore.asinOf("https://www.amazon.com/dp/B0ABCDEF123"));
        assertEquals("", WatchStore.asinOf(null));
    }
}
