package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** WatchSync's merge and push rules. */
public class WatchSyncTest {
    private static JSONObject mine(String asin, long upd, String mode, double target) throws Exception {
        return new JSONObject().put("url", "https://www.amazon.com/dp/" + asin).put("upd", upd)
                .put("added", 1).put("mode", mode).put("target", target);
    }

    @Test
    public void planDeletesAdoptsAndTakesOnlyNewerSettings() throws Exception {
        JSONArray local = new JSONArray()
                .put(mine("B0KEEP0001", 100, "drop", -1))
                .put(mine("B0DEL00001", 100, "drop", -1))
                .put(mine("B0OLDDEL01", 100, "drop", -1))
                .put(mine("B0NEWER001", 100, "drop", -1))
                .put(new JSONObject().put("url", "https://example.com/kettle"));
        JSONArray pc = new JSONArray()
                .put(new JSONObject().put("id", "B0DEL00001").put("updated", 100).put("deleted", true))
                .put(new JSONObject().put("id", "B0OLDDEL01").put("updated", 99).put("deleted", true))
                .put(new JSONObject().put("id", "B0NEWER001").put("updated", 101).put("target", 20))
                .put(new JSONObject().put("id", "B0KEEP0001").put("updated", 100).put("target", 5))
                .put(new JSONObject().put("id", "B0PCONLY01").put("updated", 50).put("title", "Monitor")
                        .put("price", 199.99).put("img", "http://insecure/img.jpg"))
                .put(new JSONObject().put("id", "bad-id").put("updated", 500));
        JSONArray merged = WatchSync.plan(local, pc, 1234);

        assertEquals(5, merged.length());
        assertEquals("B0KEEP0001", WatchStore.asinOf(merged.getJSONObject(0).getString("url")));
        assertEquals("drop", merged.getJSONObject(0).getString("mode"));
        assertEquals("B0OLDDEL01", WatchStore.asinOf(merged.getJSONObject(1).getString("url")));
        JSONObject newer = merged.getJSONObject(2);
        assertEquals("target", newer.getString("mode"));
        assertEquals(20, newer.getDouble("target"), 0);
        assertEquals(101, newer.getLong("upd"));
        assertEquals("https://example.com/kettle", merged.getJSONObject(3).getString("url"));
        JSONObject adopted = merged.getJSONObject(4);
        assertEquals("Monitor", adopted.getString("name"));
        assertEquals("", adopted.getString("img"));
        assertEquals(1234, adopted.getLong("added"));
        assertEquals("drop", adopted.getString("mode"));
        assertTrue(adopted.getBoolean("fromPc"));
    }

    @Test
    public void payloadSendsWatchesWithTargetsThenTombstones() throws Exception {
        JSONArray local = new JSONArray().put(mine("B0TARGET01", 7, "target", 25).put("name", "Kettle"))
                .put(mine("B0DROP0001", 3, "drop", 25))
                .put(new JSONObject().put("url", "https://example.com/no-asin"));
        JSONArray out = WatchSync.payload(local, new JSONObject().put("B0GONE0001", 42));

        assertEquals(3, out.length());
        assertEquals("B0TARGET01", out.getJSONObject(0).getString("id"));
        assertEquals(7, out.getJSONObject(0).getLong("updated"));
        assertEquals(25, out.getJSONObject(0).getDouble("target"), 0);
        assertFalse(out.getJSONObject(1).has("target"));
        JSONObject tomb = out.getJSONObject(2);
        assertEquals("B0GONE0001", tomb.getString("id"));
        assertEquals(42, tomb.getLong("updated"));
        assertTrue(tomb.getBoolean("deleted"));
    }
}
