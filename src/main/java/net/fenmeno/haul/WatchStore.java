package net.fenmeno.haul;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The watch list: one JSON array of watches in SharedPreferences. Every
 *  member is static and synchronized on WatchStore.class, which WatchSync
 *  also locks around its merge. */
final class WatchStore {
    private static final Pattern ASIN =
            Pattern.compile("/(?:dp|gp/product)/([A-Z0-9]{10})(?=[/?#]|$)");

    private WatchStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("haul_watches", Context.MODE_PRIVATE);
    }

    static synchronized JSONArray load(Context c) {
        try {
            return new JSONArray(prefs(c).getString("watches", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static synchronized void replaceAll(Context c, JSONArray watches) {
        prefs(c).edit().putString("watches", watches.toString()).apply();
    }

    /** The stored watch for this url in the given list, or null. */
    private static JSONObject find(JSONArray all, String url) {
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.optJSONObject(i);
            if (w != null && w.optString("url").equals(url)) return w;
        }
        return null;
    }

    /** A copy of the watch for this url, or null. */
    static synchronized JSONObject get(Context c, String url) {
        JSONObject w = find(load(c), url);
        try {
            return w == null ? null : new JSONObject(w.toString());
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void mark(Context c, String url, String key, double value) {
        put(c, url, key, value);
    }

    /** Sets one field of the watch; a null value removes it. */
    static synchronized void put(Context c, String url, String key, Object value) {
        JSONArray all = load(c);
        JSONObject w = find(all, url);
        if (w == null) return;
        try {
            w.put(key, value);
        } catch (Exception ignored) {
            return;
        }
        replaceAll(c, all);
    }

    /** Records a reading. Returns the previous price of the same offer, null
     *  when there was no earlier reading, NaN when it was of another offer. */
    static synchronized Double updatePrice(Context c, String url, String name, double price,
                                           JSONObject ev) {
        JSONArray all = load(c);
        JSONObject w = find(all, url);
        if (w == null) return null;
        try {
            JSONArray hist = w.optJSONArray("hist");
            if (hist == null) hist = new JSONArray();
            Double prev = null;
            if (PriceEvidence.previousSame(hist, hist.length(), "") > 0) {
                double same = PriceEvidence.previousSame(hist, hist.length(), PriceEvidence.key(ev));
                prev = same > 0 ? same : Double.NaN;
            }
            if (name != null && !name.isEmpty()) w.put("name", name);
            w.put("lastPrice", w.optDouble("price", -1));
            w.put("price", price);
            double low = w.optDouble("lowest", -1);
            w.put("lowest", low > 0 ? Math.min(low, price) : price);
            hist.put(new JSONArray().put(System.currentTimeMillis()).put(price)
                    .put(PriceEvidence.slim(ev)));
            w.put("hist", hist);
            w.put("cls", OfferClass.of(ev));
            replaceAll(c, all);
            return prev;
        } catch (Exception e) {
            return null;
        }
    }

    /** The ASIN of a /dp/ or /gp/product/ link, else "". */
    static String asinOf(String url) {
        Matcher m = ASIN.matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : "";
    }

    /** The page a price check loads for this watch. */
    static String openUrl(JSONObject w) {
        return w.optString("url");
    }
}
