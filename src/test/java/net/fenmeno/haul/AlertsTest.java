package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that alerts and the price guard rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String URL = "https://www.amazon.com/dp/B0ABCDEF12";
    private static final long HOUR = 3_600_000L;
    private final Context c = RuntimeEnvironment.getApplication();

    private JSONObject stored(JSONObject w) throws Exception {
        WatchStore.replaceAll(c, new JSONArray().put(w.put("url", URL).put("name", "Kettle")));
        return WatchStore.get(c, URL);
    }

    @Test
    public void targetModeFiresAtTheTargetOnly() throws Exception {
        JSONObject w = stored(new JSONObject().put("mode", "target").put("target", 25));
        assertFalse(Alerts.check(c, w, 30, 25.01));
        assertTrue(Alerts.check(c, w, 30, 25));
        assertEquals(25, WatchStore.get(c, URL).getDouble("alerted"), 0.001);
    }

    @Test
    public void dropModeNeedsACentBelowThePreviousPrice() throws Exception {
        JSONObject w = stored(new JSONObject().put("mode", "drop"));
        assertFalse(Alerts.check(c, w, -1, 20));
        assertFalse(Alerts.check(c, w, 20, 19.999));
        assertTrue(Alerts.check(c, w, 20, 19.99));
    }

    @Test
    public void aRepeatWaitsOutTheCooldownUnlessItIsLower() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject w = stored(new JSONObject().put("mode", "drop").put("alerted", 20).put("alertedAt", now - 2 * HOUR));
        assertFalse(Alerts.check(c, w, 25, 20));
        assertTrue(Alerts.pastCooldown(20, now - 2 * HOUR, 19.99, now));
        assertFalse(Alerts.pastCooldown(20, now - 2 * HOUR, 20.5, now));
        assertTrue(Alerts.pastCooldown(20, now - 7 * HOUR, 20.5, now));
        assertTrue(Alerts.pastCooldown(20, now + HOUR, 20.5, now));
        assertTrue(Alerts.check(c, stored(w.put("alertedAt", now - 7 * HOUR)), 25, 20.5));
    }

    @Test
    public void theGuardFlagsOnlyAJumpThatIsBothLargeAndManyFold() throws Exception {
        assertTrue(PriceGuard.suspect(Double.NaN, null));
        assertTrue(PriceGuard.suspect(0, null));
        assertFalse(PriceGuard.suspect(5000, null));
        assertTrue(PriceGuard.suspect(1020, new JSONObject().put("lastPrice", 20)));
        assertFalse(PriceGuard.suspect(1200, new JSONObject().put("lastPrice", 30)));
        assertFalse(PriceGuard.suspect(40, new JSONObject().put("lastPrice", 0.5)));
        assertTrue(PriceGuard.suspect(1100, new JSONObject().put("lastPrice", -1).put("addedPrice", 20)));

        assertEquals(22, PriceGuard.lastPlausible(new JSONObject().put("price", 22).put("lastPrice", 20)), 0.001);
        assertEquals(20, PriceGuard.lastPlausible(new JSONObject().put("price", 1500).put("lastPrice", 20)), 0.001);
        assertEquals(-1, PriceGuard.lastPlausible(new JSONObject().put("price", -1)), 0.001);
    }
}
