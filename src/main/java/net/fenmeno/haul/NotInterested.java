package net.fenmeno.haul;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * "Not interested" pile. Saved as one pref string (asin -> {t, title}),
 * capped at MAX entries.
 */
final class NotInterested {

  static final int MAX = 2000;
  private static JSONObject cache;

  private NotInterested() {}

  /**
   * Parses the saved string once and keeps the object; every later change edits it in place. A
   * missing or unparsable value starts an empty pile instead of failing.
   */
  static synchronized JSONObject all(Context c) {
    if (cache == null) {
      try {
        cache = new JSONObject(Deals.settings(c).getString("notInterested", "{}"));
      } catch (Exception e) {
        cache = new JSONObject();
      }
    }
    return cache;
  }

  static synchronized boolean hidden(Context c, String asin) {
    return all(c).has(asin);
  }

  /** Adds deals to the pile, stamped with the given time "t" and a title
   *  cut to 80 characters. */
  static synchronized void hide(Context c, Collection<Deals.Deal> deals, long now) {
    JSONObject all = all(c);
    try {
      for (Deals.Deal d : deals) {
        // A repeated ASIN replaces its old entry, so hiding it again refreshes its time and title.
        all.put(d.asin,
            new JSONObject().put("t", now)
                .put("title", d.title == null ? ""
                    : d.title.length() > 80 ? d.title.substring(0, 80) : d.title));
      }
    } catch (Exception ignored) {
    }
    // Trims only after every deal is added. Entries stamped now are the newest, so they survive
    // unless more than MAX are added at once.
    cache = trim(all, MAX);
    save(c);
  }

  static synchronized void unhide(Context c, String asin) {
    all(c).remove(asin);
    save(c);
  }

  static synchronized void clear(Context c) {
    cache = new JSONObject();
    save(c);
  }

  private static void save(Context c) {
    Deals.settings(c).edit().putString("notInterested", cache.toString()).apply();
  }

  /** Keeps the max entries with the newest "t"; older ones fall off. */
  static JSONObject trim(JSONObject all, int max) {
    // Within the limit the same object comes back, not a copy.
    if (all.length() <= max) return all;
    List<String> keys = new ArrayList<>();
    Iterator<String> it = all.keys();
    while (it.hasNext()) keys.add(it.next());
    // Newest "t" first, so the first max keys are the ones kept.
    keys.sort((ka, kb) -> Long.compare(
        all.optJSONObject(kb).optLong("t"), all.optJSONObject(ka).optLong("t")));
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < max; i++) out.put(keys.get(i), all.get(keys.get(i)));
    } catch (Exception ignored) {
    }
    return out;
  }
}
