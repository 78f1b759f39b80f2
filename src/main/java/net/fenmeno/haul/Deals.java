/*
 * Models one scraped deal, converts it to and from JSON, and keeps the app's state in one private
 * SharedPreferences file named "haul_deals". Deals from a payload pass through Deal.of, are merged
 * by ASIN keeping the deeper discount, saved as one JSON array with a timestamp, and reloaded
 * filtered to recent sightings. The same file holds per-ASIN seen times and low-price history,
 * section order, timestamps and stats, learned department URLs, skip flags and known department
 * names. Section lists start from Today's Deals plus known departments, then drop names without a
 * stored URL or marked skipped.
 */
package net.fenmeno.haul;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The deal model plus the helpers that store and read deals and sections. */
final class Deals {

    /**
     * Mutable record of one deal; asin is the key used by merge, load and the seen cache. json()
     * writes fields under the same keys of() reads, so a saved deal reads back through of().
     */
    static final class Deal {
        String asin, title, img, dept;
        double price, list, pct, off;
        boolean prime;
        double rating; long count;
        long seen;
        String alm = "";
        String src = "";
        double chk, cp;  // optional Amazon Coupon discount: percent and the after-coupon price
        boolean chkOnly;
        int rv;          // review count, used to reject barely reviewed Fresh / Whole Foods items
        /**
         * Optional fields are written only when set, so missing keys read back as their defaults;
         * a coupon is always written with cv 2 so of() keeps it. A put that throws (org.json
         * rejects NaN or infinite doubles) is swallowed, returning the fields written so far.
         */
        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("asin", asin); o.put("title", title); o.put("img", img); o.put("dept", dept);
                o.put("price", price); o.put("list", list); o.put("pct", pct); o.put("off", off);
                o.put("prime", prime); o.put("rating", rating); o.put("count", count); o.put("seen", seen);
                if (alm != null && !alm.isEmpty()) o.put("alm", alm);
                if (chk > 0) { o.put("chk", chk); o.put("cp", cp); if (chkOnly) o.put("chkOnly", true); o.put("cv", 2); }
                if (rv > 0) o.put("rv", rv);
                if (src != null && !src.isEmpty()) o.put("src", src);
            } catch (Exception ignored) {}
            return o;
        }
        /**
         * Returns null for null input, for a thinly reviewed Fresh / Whole Foods item, or for a
         * deal failing the final checks. dept is only the fallback when the object has no "dept"
         * key; off falls back to list minus price, floored at zero (list 25, price 20 gives 5).
         */
        static Deal of(JSONObject o, String dept) {
            if (o == null) return null;
            Deal d = new Deal();
            d.asin = o.optString("asin", "");
            d.title = o.optString("title", "");
            d.img = o.optString("img", "");
            d.dept = o.optString("dept", dept == null ? SITEWIDE : dept);
            d.price = o.optDouble("price", 0);
            d.list = o.optDouble("list", 0);
            d.pct = o.optDouble("pct", 0);
            d.off = o.optDouble("off", Math.max(0, d.list - d.price));
            d.prime = o.optBoolean("prime", false);
            d.rating = o.optDouble("rating", 0);
            d.count = o.optLong("count", 0);
            d.seen = o.optLong("seen", 0);
            d.alm = o.optString("alm", "");
            d.chk = o.optDouble("chk", 0);
            d.cp = o.optDouble("cp", 0);
            // A coupon only ever makes something cheaper. Reject any caption that disagrees,
            // whatever it came from.
            if (d.chk <= 0 || d.chk >= 100 || d.cp <= 0 || d.cp >= d.price) { d.chk = 0; d.cp = 0; }
            // chkOnly survives only if a valid coupon survived the checks above.
            d.chkOnly = d.chk > 0 && o.optBoolean("chkOnly", false);
            d.rv = o.optInt("rv", 0);
            d.src = o.optString("src", "");
            // Fresh / Whole Foods listings with fewer than six reviews are dropped.
            if (d.rv < 6 && (d.dept.startsWith("Amazon Fresh") || d.dept.startsWith("Whole Foods"))) return null;
            // A stored coupon caption is only honoured if it came from the current schema (cv 2).
            // Dropping it reverts the price, percent and off to the uncouponed ones.
            if (d.chk > 0 && o.optInt("cv", 0) != 2) {
                d.chk = 0; d.cp = 0; d.chkOnly = false;
                // Recomputes from list and price, e.g. list 40 and price 30 give 1 - 0.75 = 0.25,
                // so pct 25; off rounds to cents, so list 19.99 and price 14.50 give 5.49.
                d.pct = d.list > d.price ? Math.round((1 - d.price / d.list) * 100) : 0;
                d.off = Math.max(0, Math.round((d.list - d.price) * 100) / 100.0);
            }
            // Rejects a deal whose ASIN is not ten characters, whose price is zero or negative, or
            // whose percent is 0 or less or 100 or more.
            return d.asin.length() == 10 && !(d.price <= 0) && !(d.pct <= 0) && !(d.pct >= 100) ? d : null;
        }
    }

    /**
     * Section name for the sitewide deals page; never skipped and always first in the section
     * catalogue.
     */
    static final String SITEWIDE = "Today's Deals";
    /**
     * Brand ids used by alm() and the EXTRA storefront URLs.
     */
    static final String ALM_FRESH = "QW1hem9uIEZyZXNo";
    static final String ALM_WFM = "VUZHIFdob2xlIEZvb2Rz";
    /**
     * 48 hours in milliseconds: 48 * 3,600,000 = 172,800,000.
     */
    static final long SEEN_MS = 48L * 3600_000L;

    // (name, Amazon departmentId)
    static final String[][] PAGES = {
        {SITEWIDE, ""},
        {"Electronics", "493964"}, {"Home & Kitchen", "1063498"}, {"Appliances", "2619526011"},
        {"Clothing & Shoes", "7141124011"}, {"Beauty", "11055981"},
        {"Health & Household", "3760931"}, {"Grocery", "16310211"}, {"Baby", "165797011"},
        {"Toys & Games", "165795011"}, {"Video Games", "11846801"}, {"Books", "1000"},
        {"Sports & Outdoors", "3375301"}, {"Patio & Garden", "3238155011"},
        {"Tools & Home", "468240"}, {"Automotive", "15690151"},
        {"Pet Supplies", "2619534011"}, {"Office", "1084128"}, {"Cell Phones", "2335753011"},
        {"Amazon Devices", "16333373011"}, {"Arts & Crafts", "2617942011"},
        {"Industrial", "16310161"},
    };

    // Amazon deal pages that are not department pages.
    static final String[][] EXTRA = {
        {"Amazon Fresh deals", "https://www.amazon.com/alm/storefront?almBrandId=" + ALM_FRESH},
        {"Whole Foods deals",  "https://www.amazon.com/alm/storefront?almBrandId=" + ALM_WFM},
        {"Fresh produce",      "https://www.amazon.com/s?k=fresh+produce&i=same-day-grocery"},
        {"Early Black Friday deals", "https://www.amazon.com/blackfriday"},
    };

    /**
     * Null or empty dept gives the plain deals page. Otherwise the department filter JSON is
     * quoted as a JSON string, URL-encoded with spaces as %20, then encoded again, so a quote
     * character ends up as %2522. An encoding failure falls back to the plain page.
     */
    static String url(String dept) {
        if (dept == null || dept.isEmpty()) return "https://www.amazon.com/deals";
        try {
            String q = JSONObject.quote(
                    "{\"state\":{\"refinementFilters\":{\"departments\":[\"" + dept + "\"]}},\"version\":1}");
            return "https://www.amazon.com/deals?discounts-widget="
                    + URLEncoder.encode(URLEncoder.encode(q, "UTF-8").replace("+", "%20"), "UTF-8");
        } catch (Exception e) { return "https://www.amazon.com/deals"; }
    }

    /**
     * ASIN to last-seen milliseconds, read from "seenDeals" on first use; both users are
     * synchronized on the class.
     */
    private static Map<String, Long> seenCache;

    /**
     * True only if the ASIN was last seen less than SEEN_MS before nowMs: seen at t, a check at
     * t+47h is true, at t+48h false. Unreadable stored JSON leaves an empty cache.
     */
    static synchronized boolean seenRecently(Context c, String asin, long nowMs) {
        if (seenCache == null) {
            seenCache = new HashMap<>();
            try {
                JSONObject o = new JSONObject(settings(c).getString("seenDeals", "{}"));
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next(); seenCache.put(k, o.optLong(k));
                }
            } catch (Exception ignored) {}
        }
        Long last = seenCache.get(asin);
        return last != null && nowMs - last < SEEN_MS;
    }

    static synchronized void markSeen(Context c, String asin, long nowMs) {
        // Ensures seenCache is loaded and non-null before the put below.
        seenRecently(c, asin, nowMs); // load cache
        seenCache.put(asin, nowMs);
        JSONObject o = new JSONObject();
        try {
            // Entries older than SEEN_MS are left out of the saved JSON, though they stay in the
            // in-memory cache until the process ends.
            for (Map.Entry<String, Long> e : seenCache.entrySet())
                if (nowMs - e.getValue() < SEEN_MS) o.put(e.getKey(), e.getValue());
        } catch (Exception ignored) {}
        settings(c).edit().putString("seenDeals", o.toString()).apply();
    }

    /** The Amazon Fresh / Whole Foods brand id a deal belongs to, "" if neither.
     *  A recorded almBrandId wins over the department name. */
    static String alm(Deal d) {
        if (d == null) return "";
        // A recorded id must be 4 to 40 letters, digits, '=' or '%'; a URL-encoded '=' (%3D) is
        // turned back into '='. Anything else falls through to the department name.
        if (d.alm != null && d.alm.matches("[A-Za-z0-9=%]{4,40}")) return d.alm.replace("%3D", "=");
        String dd = d.dept == null ? "" : d.dept;
        if (dd.startsWith("Whole Foods")) return ALM_WFM;
        // "Fresh produce" matches the EXTRA page name exactly.
        if (dd.startsWith("Amazon Fresh") || dd.equals("Fresh produce")) return ALM_FRESH;
        return "";
    }

    /** Amazon Fresh / Whole Foods items get the store's almBrandId and "fpw=alm"; other deals
     *  get a plain /dp/ link. */
    static String link(Deal d) {
        String a = alm(d);
        String u = "https://www.amazon.com/dp/" + d.asin;
        // A store item gives ".../dp/<asin>?almBrandId=<id>&fpw=alm"; any other gives the bare
        // /dp/ URL.
        return a.isEmpty() ? u : u + "?almBrandId=" + a + "&fpw=alm";
    }

    /**
     * Per ASIN the deal with the higher pct is kept; on a tie the existing one stays. The kept
     * object is changed in place: prime becomes true if either had it, and rating and count are
     * copied from the other when the keeper has no rating. Example: stored pct 20 with prime, new
     * pct 30 without, so the new deal is kept and marked prime.
     */
    static void merge(Map<String, Deal> into, List<Deal> add) {
        for (Deal d : add) {
            Deal cur = into.get(d.asin);
            if (cur == null) { into.put(d.asin, d); continue; }
            Deal keep = d.pct > cur.pct ? d : cur;
            Deal other = (keep == d) ? cur : d;
            keep.prime = keep.prime || other.prime;
            if (keep.rating <= 0 && other.rating > 0) { keep.rating = other.rating; keep.count = other.count; }
            into.put(d.asin, keep);
        }
    }

    // ---- storage (prefs) ------------------------------------------------------------
    private static SharedPreferences prefs(Context c) {
        // Every helper reads and writes this one private file, whichever Context is passed.
        return c.getApplicationContext().getSharedPreferences("haul_deals", Context.MODE_PRIVATE);
    }

    static SharedPreferences settings(Context c) { return prefs(c); }

    /**
     * Replaces the whole stored list with the map's values and records now under "ts", which
     * lastUpdated returns.
     */
    static synchronized void save(Context c, Map<String, Deal> deals, long now) {
        JSONArray a = new JSONArray();
        for (Deal d : deals.values()) a.put(d.json());
        prefs(c).edit().putString("deals", a.toString()).putLong("ts", now).apply();
    }

    /** Raw stored deals. */
    static synchronized JSONArray stored(Context c) {
        try { return new JSONArray(prefs(c).getString("deals", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Stored deals carry their own dept, so null is passed and a missing one becomes Today's
     * Deals. Corrupt JSON yields an empty map; a later entry with the same ASIN overwrites an
     * earlier one.
     */
    static synchronized Map<String, Deal> load(Context c) {
        Map<String, Deal> m = new HashMap<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("deals", "[]"));
            // Only deals seen within the last day are kept.
            long now = System.currentTimeMillis();
            for (int i = 0; i < a.length(); i++) {
                Deal d = Deal.of(a.optJSONObject(i), null);
                if (d != null && recentPrice(d.seen, now)) m.put(d.asin, d);
            }
        } catch (Exception ignored) {}
        return m;
    }

    /** True if the deal was seen within the day before now. seen=0 is unknown age and
     *  does not count as recent. */
    static boolean recentPrice(long seen, long now) {
        // A seen time in the future is not recent, and an age exactly equal to DealLog.DAY is
        // already too old.
        return seen > 0 && seen <= now && now - seen < DealLog.DAY;
    }

    static long lastUpdated(Context c) {
        return prefs(c).getLong("ts", 0);
    }

    /** Stores a low price for an item, whether it is a real reference, and when it was stored. */
    static void setHistory(Context c, String asin, double low90, boolean real) {
        // Stored as "low|flag|time", e.g. "12.5|1|<ms>", under "h_" plus the ASIN.
        prefs(c).edit().putString("h_" + asin, low90 + "|" + (real ? 1 : 0) + "|" + System.currentTimeMillis()).apply();
    }
    // Returns {low price, real flag} for an item, or null if none is stored.
    static double[] history(Context c, String asin) {
        String s = prefs(c).getString("h_" + asin, null);
        if (s == null) return null;
        // The flag comes back as 1.0 or 0.0; the stored time is not returned. A malformed value
        // gives null.
        try { String[] p = s.split("\\|"); return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])}; }
        catch (Exception e) { return null; }
    }

    // ---- parse a JSON payload with a "deals" array into deals for a department ------
    static List<Deal> parse(String body, String dept) {
        List<Deal> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray ds = root.optJSONArray("deals");
            if (ds != null) for (int i = 0; i < ds.length(); i++) {
                Deal d = Deal.of(ds.optJSONObject(i), dept);
                // The section name replaces any dept in the payload, and seen is stamped now so
                // load() treats the deal as recent.
                if (d != null) { d.dept = dept; d.seen = System.currentTimeMillis(); out.add(d); }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ---- section order (user-customisable) -------------------------------------------
    static List<String> orderedSections(Context c) {
        List<String> cat = new ArrayList<>();
        cat.add(SITEWIDE); cat.addAll(knownDepts(c));
        // The catalogue is Today's Deals followed by the known departments; Sections applies the
        // saved "sectionOrder" to it.
        return Sections.ordered(cat, Sections.parse(prefs(c).getString("sectionOrder", "")));
    }
    static void setSectionOrder(Context c, List<String> order) {
        prefs(c).edit().putString("sectionOrder", Sections.format(order)).apply();
    }

    // ---- live section pages --------------------------------------------------------
    // Stored department page URLs (only amazon.com ones), plus the EXTRA pages.
    static synchronized Map<String, String> deptUrls(Context c) {
        Map<String, String> m = new HashMap<>();
        try {
            JSONObject o = new JSONObject(prefs(c).getString("deptUrls", "{}"));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next(); String v = o.optString(k, "");
                if (v.startsWith("https://www.amazon.com/")) m.put(k, v);
            }
        } catch (Exception ignored) {}
        // EXTRA pages win over stored ones with the same name.
        for (String[] e : EXTRA) m.put(e[0], e[1]);
        return m;
    }
    static synchronized void saveDeptUrls(Context c, Map<String, String> urls) {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : urls.entrySet()) o.put(e.getKey(), e.getValue());
            prefs(c).edit().putString("deptUrls", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Last fetch time of a section under "sec_" plus its name; 0 means never fetched.
     */
    static long sectionTs(Context c, String name) {
        return prefs(c).getLong("sec_" + name, 0);
    }
    static void setSectionTs(Context c, String name, long t) {
        prefs(c).edit().putLong("sec_" + name, t).apply();
    }

    // Per-section scan result (count, all-empty flag) from the last sync
    static int[] sectionStat(Context c, String name) {
        String s = prefs(c).getString("st_" + name, null);
        if (s == null) return null;
        // Returns {count, 1 if all empty else 0}; a missing or malformed value gives null.
        try { String[] p = s.split("\\|"); return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])}; }
        catch (Exception e) { return null; }
    }
    static void setSectionStat(Context c, String name, int count, boolean allEmpty) {
        prefs(c).edit().putString("st_" + name, count + "|" + (allEmpty ? 1 : 0)).apply();
    }

    /** Sections worth surfacing: Today's Deals plus any known page, minus skipped ones */
    static List<String> activeSections(Context c) {
        List<String> out = new ArrayList<>();
        Map<String, String> learned = deptUrls(c);
        for (String name : orderedSections(c)) {
            // Apart from Today's Deals, a section needs a stored or EXTRA URL to be listed; its
            // URL is passed so the URL form of the book check also applies.
            if (!SITEWIDE.equals(name) && !learned.containsKey(name)) continue;
            if (skipped(c, name, learned.get(name))) continue;
            out.add(name);
        }
        return out;
    }

    /** Last update time of the installed package, cached; 0 if it cannot be read. */
    private static long updatedCache = -1;
    static long appUpdated(Context c) {
        // -1 means not read yet; a failed read caches 0 so it is not retried in this process.
        if (updatedCache < 0) try {
            updatedCache = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) { updatedCache = 0; }
        return updatedCache;
    }
    static boolean oldSection(Context c, String name, long since) {
        long ts = sectionTs(c, name);
        // Old if never fetched, fetched before since, or judged stale by Sections against
        // MAX_AGE_MS.
        return ts == 0 || ts < since || Sections.stale(ts, System.currentTimeMillis(), Sections.MAX_AGE_MS);
    }
    static Set<String> staleSections(Context c, long now) {
        Set<String> out = new HashSet<>();
        Map<String, String> learned = deptUrls(c);
        for (String name : orderedSections(c)) {
            if (!SITEWIDE.equals(name) && !learned.containsKey(name)) continue;
            // Passing a null URL means only the name decides the default book skip here.
            if (skipped(c, name, null)) continue;
            // A section fetched before the package's last update also counts as stale, so each
            // section is refetched after an update.
            if (Sections.stale(sectionTs(c, name), now, Sections.MAX_AGE_MS)
                    || sectionTs(c, name) < appUpdated(c)) out.add(name);
        }
        return out;
    }

    // ---- department filtering (books skip) -----------------------------------------
    // Names like audiobooks/Kindle/Audible are hidden by default unless the user
    // sets them otherwise.
    private static final Pattern BOOKISH = Pattern
            .compile("(?i)\\b(audible|books?|kindle)\\b");

    static boolean bookish(String dept, String url) {
        if (dept != null && BOOKISH.matcher(dept).find()) return true;
        String u = url == null ? "" : url.toLowerCase(Locale.US);
        // URLs are lowercased with Locale.US before looking for the Kindle or Audible paths.
        return u.contains("/kindle") || u.contains("/audible");
    }

    static boolean skipped(Context c, String dept, String url) {
        // Today's Deals and empty names are never skipped; an explicit entry in "skipDepts" wins
        // over the book default.
        if (dept == null || dept.isEmpty() || SITEWIDE.equals(dept)) return false;
        SharedPreferences p = prefs(c);
        try {
            JSONObject o = new JSONObject(p.getString("skipDepts", "{}"));
            if (o.has(dept)) return o.optBoolean(dept);
        } catch (Exception ignored) {}
        return bookish(dept, url); // default: hide audiobook/Kindle/Audible noise
    }

    static void setSkipped(Context c, String dept, boolean skip) {
        SharedPreferences p = prefs(c);
        try {
            JSONObject o = new JSONObject(p.getString("skipDepts", "{}"));
            // False is stored too, so a user can unhide a department the book rule would hide.
            o.put(dept, skip);
            p.edit().putString("skipDepts", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ---- live department discovery --------------------------------------------------
    static synchronized List<String> knownDepts(Context c) {
        // Seed with the fallback so live depts and fallback names merge
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Case-insensitive set, so "Books" and "books" collapse to the first one added, and the
        // result comes back sorted ignoring case. PAGES starts at index 1 to leave out Today's
        // Deals, which callers add themselves.
        try {
            JSONArray a = new JSONArray(prefs(c).getString("knownDepts", "[]"));
            for (int i = 0; i < a.length(); i++) set.add(a.optString(i));
        } catch (Exception ignored) {}
        for (int i = 1; i < PAGES.length; i++) set.add(PAGES[i][0]);
        for (String[] e : EXTRA) set.add(e[0]);
        return new ArrayList<>(set);
    }

    /**
     * Stores the union of the saved names and the new ones, deduplicated ignoring case; the PAGES
     * and EXTRA fallback names are not written.
     */
    static synchronized void rememberDepts(Context c, List<String> depts) {
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            JSONArray a = new JSONArray(prefs(c).getString("knownDepts", "[]"));
            for (int i = 0; i < a.length(); i++) set.add(a.optString(i));
        } catch (Exception ignored) {}
        set.addAll(depts);
        JSONArray out = new JSONArray(new ArrayList<>(set));
        prefs(c).edit().putString("knownDepts", out.toString()).apply();
    }
}
