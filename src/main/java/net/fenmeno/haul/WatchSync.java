package net.fenmeno.haul;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Two-way watchlist sync with the PC (the Den).  This device pushes its watches
 *  plus tombstones for the ones it removed, and merges the PC's list back in:
 *
 *    PC item newer than ours                       -> PC's mode/target win
 *    PC item marked deleted, not older than ours   -> deletion wins
 *    only the PC has it                            -> adopted, tagged fromPc
 *
 *  Tombstones carry a *deletion*, which an absent item would otherwise not show.
 *  They are kept for 30 days and then pruned. */
final class WatchSync {
    private WatchSync() { }

    /** Record that the watch for this ASIN was removed at the given time. */
    static void tombstone(Context c, String asin, long at) {
        if (asin == null || asin.isEmpty()) return;
        try {
            // A later removal overwrites the earlier stamp for the same ASIN. Unparseable stored
            // JSON makes the call do nothing.
            JSONObject tombs = new JSONObject(PcDeals.prefs(c).getString("watch_tombs", "{}"));
            tombs.put(asin, at);
            PcDeals.prefs(c).edit().putString("watch_tombs", tombs.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** Forget the tombstones of these ASINs, e.g. when they are watched again. */
    static void untomb(Context c, Collection<String> asins) {
        try {
            JSONObject tombs = new JSONObject(PcDeals.prefs(c).getString("watch_tombs", "{}"));
            for (String a : asins) {
                tombs.remove(a);
            }
            PcDeals.prefs(c).edit().putString("watch_tombs", tombs.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** When an item was last touched: the later of its edit and add stamps. */
    static long updated(JSONObject it) {
        // Missing stamps count as 0, so an item with neither stamp loses to any positive PC stamp.
        return Math.max(it.optLong("upd", 0), it.optLong("added", 0));
    }

    /** Merge the PC's watchlist into the local one.
     *
     *  An item adopts the PC's mode/target only when the PC's stamp is strictly
     *  newer.  A PC item may carry {@code deleted:true} with its own timestamp; it
     *  removes the local watch when that stamp is not older than the local one.
     *
     *  @param local    the local watchlist array; PC-only items are appended to it
     *  @param pc       the PC's items, each {id,updated,title,img,price,target,deleted}
     *  @param nowMs    the instant a newly-adopted PC item is recorded as added
     *  @return the merged watchlist, without the items the PC deleted */
    static JSONArray plan(JSONArray local, JSONArray pc, long nowMs) throws Exception {
        Map<String, JSONObject> byAsin = new HashMap<>();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < local.length(); i++) {
            JSONObject w = local.optJSONObject(i);
            if (w == null) continue;
            String a = WatchStore.asinOf(w.optString("url"));
            // A local watch whose URL yields no ASIN is never matched against the PC, but it is
            // still kept in the result.
            if (!a.isEmpty()) byAsin.put(a, w);
        }
        Set<String> removed = new HashSet<>();
        for (int i = 0; pc != null && i < pc.length(); i++) {
            JSONObject pcw = pc.optJSONObject(i);
            if (pcw == null) continue;
            String a = pcw.optString("id", "");
            // Only ids of exactly ten uppercase letters or digits take part; any other PC entry is
            // skipped, so it neither adds nor deletes anything.
            if (!a.matches("[A-Z0-9]{10}")) continue;
            JSONObject mine = byAsin.get(a);
            long pcUpdated = pcw.optLong("updated", 0);
            if (pcw.optBoolean("deleted", false)) {
                // The PC deleted it.  The delete wins only if it is not older than
                // our last word on this item.
                if (mine != null && pcUpdated >= updated(mine)) removed.add(a);
                continue;
            }
            if (mine == null) {
                // PC-only: adopt it, tagged fromPc.
                JSONObject w = new JSONObject()
                        .put("url", "https://www.amazon.com/dp/" + a)
                        .put("asin", a)
                        .put("name", pcw.optString("title", "").isEmpty() ? "Product"
                                : pcw.optString("title"))
                        .put("img", pcw.optString("img", "").startsWith("https://")
                                ? pcw.optString("img") : "")
                        .put("price", pcw.optDouble("price", -1) > 0 ? pcw.optDouble("price") : -1)
                        .put("added", nowMs).put("upd", pcUpdated)
                        .put("qty", 1)
                        // no reading of our own yet
                        .put("lastPrice", -1).put("lowest", -1)
                        .put("addedPrice", pcw.optDouble("price", -1) > 0
                                ? pcw.optDouble("price") : -1)
                        .put("fromPc", true)
                        .put("baseline", true)
                        .put("mode", pcw.optDouble("target", -1) > 0 ? "target" : "drop")
                        .put("target", pcw.optDouble("target", -1) > 0
                                ? pcw.optDouble("target") : -1);
                // Registering the adopted item means a later PC entry with the same id merges into
                // it instead of adding a second copy.
                byAsin.put(a, w);
                local.put(w);
                continue;
            }
            // Both sides have it.  Adopt the PC's watch-settings only if the PC has
            // edited it since our last change.
            if (pcUpdated > updated(mine)) {
                // Equal stamps leave the local mode and target alone.
                mine.put("mode", pcw.optDouble("target", -1) > 0 ? "target" : "drop")
                    .put("target", pcw.optDouble("target", -1) > 0
                            ? pcw.optDouble("target") : -1)
                    .put("upd", pcUpdated);
            }
        }
        // Apply removals.
        for (int i = 0; i < local.length(); i++) {
            JSONObject w = local.optJSONObject(i);
            if (w != null && !removed.contains(WatchStore.asinOf(w.optString("url")))) {
                kept.put(w);
            }
        }
        return kept;
    }

    /** Push this device's watches and tombstones up, pull the PC's list down, and
     *  merge.  A failure leaves the local list untouched.  Run off the main thread.
     *  Returns a status line for the user, or "" when no PC is configured. */
    static synchronized String sync(Context c) {
        if (!PcDeals.configured(c)) return "";
        String base = PcDeals.prefs(c).getString("pc_url", PcDeals.DEFAULT_URL).trim()
                .replaceAll("/+$", "");
        String key = PcDeals.prefs(c).getString("pc_key", "").trim();
        try {
            JSONObject tombs = new JSONObject(PcDeals.prefs(c).getString("watch_tombs", "{}"));
            JSONArray mine = WatchStore.load(c);
            byte[] body = new JSONObject()
                    .put("items", payload(mine, tombs))
                    .toString().getBytes("UTF-8");
            HttpURLConnection conn = (HttpURLConnection)
                    new URL(base + "/api/haul/watchlist").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + key);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            // A non-200 answer returns before anything is read, so the local list and the
            // tombstones stay as they were.
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                return "watchlist sync: Den answered " + code;
            }
            JSONObject remote;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The loop ends when read returns 0 or -1.
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                remote = new JSONObject(out.toString("UTF-8"));
            }

            // The merge and replaceAll run under the WatchStore.class monitor, so code locking
            // that class cannot interleave with them.
            synchronized (WatchStore.class) {
                // Re-read at merge time: the list may have changed while the request
                // was in flight.
                JSONArray local = WatchStore.load(c);
                int before = local.length();
                // A reply without an "items" array passes null, which plan treats as an empty PC
                // list.
                JSONArray merged = plan(local, remote.optJSONArray("items"),
                        System.currentTimeMillis());
                WatchStore.replaceAll(c, merged);
                // Keep only tombstones from the last 30 days.
                long cutoff = System.currentTimeMillis() - 2592000000L;
                JSONObject keptTombs = new JSONObject();
                // Re-read too, so a removal made while the request was in flight is kept.
                tombs = new JSONObject(PcDeals.prefs(c).getString("watch_tombs", "{}"));
                Iterator<String> it = tombs.keys();
                while (it.hasNext()) {
                    String a = it.next();
                    // A stamp exactly at the cutoff is dropped.
                    if (tombs.optLong(a) > cutoff) keptTombs.put(a, tombs.optLong(a));
                }
                PcDeals.prefs(c).edit()
                        .putString("watch_tombs", keptTombs.toString())
                        .putLong("watch_synced", System.currentTimeMillis()).apply();
                // This is a net count. Three adopted and one removed reports "2 added from the
                // PC", and equal adds and removals report "in sync".
                int d = merged.length() - before;
                return d == 0 ? "watchlist in sync"
                        : "watchlist: " + (d > 0 ? (d + " added from the PC")
                        : (-d + " removed on the PC"));
            }
        } catch (Exception e) {
            // Every failure gets this same message, including bad JSON from the PC and a malformed
            // URL.
            return "watchlist sync: the PC (Den) isn't reachable";
        }
    }

    /** The items to send to the PC: each local watch, then a deleted marker for
     *  every tombstone. */
    static JSONArray payload(JSONArray local, JSONObject tombs) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < local.length(); i++) {
            JSONObject w = local.optJSONObject(i);
            if (w == null) continue;
            String a = WatchStore.asinOf(w.optString("url"));
            if (a.isEmpty()) continue;
            JSONObject item = new JSONObject()
                    .put("id", a)
                    .put("updated", updated(w))
                    .put("title", w.optString("name", ""))
                    .put("img", w.optString("img", ""))
                    .put("price", w.optDouble("price", -1));
            // A target is sent only in target mode with a positive value. Without one, plan on the
            // other side falls back to drop mode.
            if ("target".equals(w.optString("mode")) && w.optDouble("target", -1) > 0) {
                item.put("target", w.optDouble("target"));
            }
            out.put(item);
        }
        if (tombs != null) {
            Iterator<String> it = tombs.keys();
            while (it.hasNext()) {
                String a = it.next();
                out.put(new JSONObject().put("id", a).put("updated", tombs.optLong(a)).put("deleted", true));
            }
        }
        return out;
    }
}
