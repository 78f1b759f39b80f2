package net.fenmeno.haul;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the daily list Haul builds on the PC (Den) and writes it into the
 * deals table the app already reads.
 */
final class PcDeals {

  /** Default address of the PC. */
  static final String DEFAULT_URL = "https://den.example:8443";

  private PcDeals() {}

  static SharedPreferences prefs(Context c) {
    return Deals.settings(c);
  }

  static boolean configured(Context c) {
    return !prefs(c).getString("pc_key", "").trim().isEmpty();
  }

  /** True when endedAt is at or after today's 05:30 and no more than a
   *  minute past now. */
  static boolean today(long endedAt, long now) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(now);
    c.set(Calendar.HOUR_OF_DAY, 5);
    c.set(Calendar.MINUTE, 30);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // Uses the device time zone. The one-minute allowance accepts an end time slightly ahead of
    // this device's clock.
    return endedAt >= c.getTimeInMillis() && endedAt <= now + 60_000;
  }

  /** The deals inside one payload, keyed by ASIN. */
  static Map<String, Deals.Deal> deals(JSONObject body) {
    Map<String, Deals.Deal> out = new HashMap<>();
    JSONArray arr = body == null ? null : body.optJSONArray("deals");
    if (arr == null) return out;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject t = arr.optJSONObject(i);
      // A repeated ASIN keeps the later entry. Entries that Deal.of rejects are skipped.
      Deals.Deal d = Deals.Deal.of(t, t == null ? null : t.optString("dept", null));
      if (d != null) out.put(d.asin, d);
    }
    return out;
  }

  /** Fetches the daily list from the PC and, when it is newer than what is
   *  already here, saves it into the table. */
  static Result sync(Context c) {
    Result r = new Result();
    if (!configured(c)) {
      r.why = "PC list not set up";
      return r;
    }
    // Sync the watch list first; a failure there is only reported.
    try {
      // Runs before the fetch, so the watch list syncs even when the deal fetch then fails.
      WatchSync.sync(c);
    } catch (Throwable t) {
      Reporter.caught(c, t, "watch sync");
    }
    String base =
        prefs(c).getString("pc_url", DEFAULT_URL).trim().replaceAll("/+$", "");
    String key = prefs(c).getString("pc_key", "").trim();
    JSONObject body;
    try {
      HttpURLConnection conn =
          (HttpURLConnection) new URL(base + "/api/haul/latest").openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(20000);
      conn.setRequestProperty("Authorization", "Bearer " + key);
      conn.setRequestProperty("Accept", "application/json");
      int code = conn.getResponseCode();
      // Any other answer is not read, so its connection is closed here.
      if (code != 200) conn.disconnect();
      if (code == 404) {
        r.why = "the PC hasn't made a list yet";
        return r;
      }
      if (code == 401 || code == 403) {
        r.why = "Den didn't accept the key";
        return r;
      }
      if (code != 200) {
        r.why = "Den answered " + code;
        return r;
      }
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        long total = 0;
        while ((n = in.read(buf)) > 0) {
          bo.write(buf, 0, n);
          total += n;
          // Reading stops past about 30 MB. The throw is caught below and reported as unreachable,
          // like any network or JSON failure.
          if (total > 30_000_000) throw new IllegalStateException("too big");
        }
        body = new JSONObject(bo.toString("UTF-8"));
      }
    } catch (Exception e) {
      r.why = "the PC (Den) isn't reachable";
      return r;
    }

    if (!"haul-daily".equals(body.optString("format"))) {
      r.why = "Den sent something else";
      return r;
    }
    r.endedAt = body.optLong("endedAt", 0);
    r.summary = body.optString("summary", "");
    r.complete = body.optBoolean("complete", false);

    long saved = prefs(c).getLong("pc_ts", 0);
    // Only apply a run newer than the saved one and not older than what is shown.
    if (!newer(r.endedAt, saved, Deals.lastUpdated(c))) {
      r.why = "already up to date";
      return r;
    }

    Map<String, Deals.Deal> deals = deals(body);
    // An empty list leaves the table and pc_ts unchanged, so a later sync can still apply this
    // run.
    if (deals.isEmpty()) {
      r.why =
          "the PC list is empty"
              + (body.optBoolean("signedOut")
                  ? " (Haul on the PC is signed out)"
                  : "");
      return r;
    }
    Deals.save(c, deals, r.endedAt);
    // Record each section's run time and deal count.
    JSONArray secs = body.optJSONArray("sections");
    if (secs != null) {
      for (int i = 0; i < secs.length(); i++) {
        JSONObject s = secs.optJSONObject(i);
        if (s == null) continue;
        String name = s.optString("label", "");
        if (name.isEmpty()) continue;
        Deals.setSectionTs(c, name, r.endedAt);
        Deals.setSectionStat(
            c,
            name,
            s.optInt("deals", 0),
            s.optBoolean("partial", false) || s.optBoolean("blocked", false));
      }
    }
    // pc_ts is written only after the table is saved. line() shows the summary only while pc_ts
    // equals Deals.lastUpdated.
    prefs(c)
        .edit()
        .putLong("pc_ts", r.endedAt)
        .putString("pc_summary", r.summary)
        .apply();
    r.applied = true;
    return r;
  }

  /** The saved PC summary line for the table, or "" when the table isn't
   *  from the PC's latest run. */
  static String line(Context c) {
    long pts = prefs(c).getLong("pc_ts", 0);
    if (pts <= 0 || pts != Deals.lastUpdated(c)) return "";
    return prefs(c).getString("pc_summary", "");
  }

  /** Newer than saved, and not more than 10 min older than what's shown. */
  static boolean newer(long endedAt, long saved, long updated) {
    // endedAt 0 means the payload had no time and is never applied.
    return endedAt > 0 && endedAt > saved && endedAt > updated - 600_000;
  }

  static final class Result {
    boolean applied, complete;
    long endedAt;
    String why = "", summary = "";
  }
}
