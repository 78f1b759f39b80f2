/*
 * Sorts price-history readings into offer classes from the offer and seller text of each reading's
 * snapshot, then builds per-class views of that history. Each reading is a JSON array of time,
 * price and snapshot; series and delivered both pick readings by running of on the snapshot. judge
 * rates a current price against the prices series returns, and alertNote chains the two. coupon
 * parses the snapshot's coupon and its conditions and feeds alertCoupon, couponText and the totals
 * in delivered. No state is kept between calls.
 */
package net.fenmeno.haul;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offer classes (Amazon, other sellers, used/renewed) and what they cost once
 * you actually get them: shipping and coupons included, or excluded if they
 * only apply with conditions.
 */
final class OfferClass {

  static final String AMAZON = "amazon", THIRD = "3p", USED = "used";

  static final String[] ALL = {AMAZON, THIRD, USED};

  private OfferClass() {}

  /**
   * Used markers are checked before the seller, so a seller text containing both "amazon" and
   * "warehouse" lands in USED. An empty seller gives "", which equals no class, so such readings
   * drop out of per-class series and delivered and appear only when series is asked for all
   * classes.
   */
  static String of(JSONObject offer) {
    if (offer == null) return "";
    final String o = offer.optString("offer", "").toLowerCase(Locale.US);
    final String s = offer.optString("seller", "").toLowerCase(Locale.US);
    if (o.contains("used") || o.contains("renewed") || o.contains("refurb")
        || s.contains("warehouse") || s.contains("renewed")) {
      return USED;
    }
    if (s.isEmpty()) return "";
    if (s.contains("amazon")) return AMAZON;
    return THIRD;
  }

  /** True when the inventory state is unavailable and the ASIN is unchanged, or
   *  either ASIN is unknown. */
  static boolean backInStock(int inventory, String prevAsin, String currentAsin) {
    if (inventory != PriceState.UNAVAILABLE) return false;
    // The compare ignores case, so "ab1" and "AB1" count as the same ASIN.
    final String was = prevAsin == null ? "" : prevAsin.toUpperCase(Locale.US);
    final String now = currentAsin == null ? "" : currentAsin.toUpperCase(Locale.US);
    return was.isEmpty() || now.isEmpty() || was.equals(now);
  }

  static String label(String k) {
    // A null key, "" from of, or any unknown key falls to "Any seller".
    switch (k == null ? "" : k) {
      case AMAZON: return "Amazon";
      case THIRD: return "Other sellers (new)";
      case USED: return "Used / renewed";
      default: return "Any seller";
    }
  }

  /** [0]=epoch times, [1]=prices, for one offer class (or all). */
  static Object[] series(JSONArray price, String offer) {
    List<Long> ts = new ArrayList<>();
    List<Double> ps = new ArrayList<>();
    // A reading is skipped when it is not an array, or its price is missing (read as -1) or not
    // positive. A null or empty offer keeps every class. The two lists stay parallel and in input
    // order, unsorted.
    for (int i = 0; price != null && i < price.length(); i++) {
      JSONArray p = price.optJSONArray(i);
      if (p == null) continue;
      double pr = p.optDouble(1, -1);
      if (pr <= 0) continue;
      if (offer != null && !offer.isEmpty() && !offer.equals(of(p.optJSONObject(2)))) continue;
      ts.add(p.optLong(0));
      ps.add(pr);
    }
    long[] times = new long[ts.size()];
    double[] prices = new double[ps.size()];
    for (int i = 0; i < times.length; i++) {
      times[i] = ts.get(i);
      prices[i] = ps.get(i);
    }
    return new Object[] {times, prices};
  }

  /** The classes an item has ever had, in a stable order. */
  static List<String> present(JSONArray price) {
    List<String> out = new ArrayList<>();
    // The result follows the order of ALL, not the order classes first appear in the history.
    for (String k : ALL) {
      Object[] sl = series(price, k);
      if (((long[]) sl[0]).length > 0) out.add(k);
    }
    return out;
  }

  /** A plain judgement of a price against its history. */
  static final class Verdict {
    String level = "unknown";
    String text = "";
    double pctBelow;
    int n, days;
  }

  static Verdict judge(long[] ts, double[] prices, double current) {
    Verdict v = new Verdict();
    // n counts every reading, even on the early return below.
    v.n = prices.length;
    if (prices.length == 0 || current <= 0) {
      v.text = "No readings of this offer yet.";
      return v;
    }
    long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
    for (long t : ts) {
      lo = Math.min(lo, t);
      hi = Math.max(hi, t);
    }
    // Span from earliest to latest reading, rounded and at least 1: readings 3.4 days apart give
    // 3.
    v.days = (int) Math.max(1, Math.round((hi - lo) / 86_400_000d));
    int below = 0;
    // Counts readings priced more than current; the 0.004 margin, under half a cent, keeps equal
    // prices from counting through float noise. Prices 10, 12, 15 with current 12 count only 15,
    // so pctBelow is about 33.
    for (double p : prices) if (p > current + 0.004) below++;
    v.pctBelow = 100.0 * below / prices.length;

    double[] s = prices.clone();
    Arrays.sort(s);
    String span = String.format(Locale.US, "%d reading%s over %d day%s",
        v.n, v.n == 1 ? "" : "s", v.days, v.days == 1 ? "" : "s");
    // Fewer than 8 readings or under 7 days of span is too little to rank against.
    if (v.n < 8 || v.days < 7) {
      v.level = "few";
      v.text = "Not enough history to judge yet (" + span + ").";
    } else {
      // Percentiles are taken by flooring an index into the sorted copy: with 20 readings p10 is
      // s[1], p25 s[4] and p75 s[14]. The bands are tested from lowest up, so the lowest matching
      // band wins.
      double p10 = s[(int) Math.floor((s.length - 1) * 0.10)];
      double p25 = s[(int) Math.floor((s.length - 1) * 0.25)];
      double p75 = s[(int) Math.floor((s.length - 1) * 0.75)];
      if (current <= p10 + 0.004) {
        v.level = "unusual";
        v.text = String.format(Locale.US,
            "Unusually low: below %.0f%% of %s.", v.pctBelow, span);
      } else if (current <= p25 + 0.004) {
        v.level = "low";
        v.text = String.format(Locale.US, "Low: below %.0f%% of %s.", v.pctBelow, span);
      } else if (current >= p75 - 0.004) {
        v.level = "high";
        v.text = "Higher than usual (" + span + ").";
      } else {
        v.level = "typical";
        v.text = "A typical price for this offer (" + span + ").";
      }
    }
    return v;
  }

  /** The trailing alert clause for an item, or "" unless the current price
   *  judges low or unusually low. */
  static String alertNote(JSONArray price, String offer, double current) {
    Object[] sl = series(price, offer);
    Verdict v = judge((long[]) sl[0], (double[]) sl[1], current);
    if ("unusual".equals(v.level) || "low".equals(v.level)) return " · " + v.text;
    return "";
  }

  /** The coupon clause for an alert, only when the coupon applies without
   *  conditions; otherwise "". */
  static String alertCoupon(JSONObject snap, double current) {
    if (snap == null) return "";
    double[] c = coupon(snap, current);
    // c[1] is 0 only when the coupon has no conditions or just needs clipping.
    if (c[0] > 0 && c[1] == 0) return " · " + couponText(snap, current);
    return "";
  }

  /** [0]=discount in dollars, [1]=1 when blocked by conditions. */
  static double[] coupon(JSONObject snap, double current) {
    if (snap == null || current <= 0) return new double[] {0, 0};
    // "$" is stripped; a trailing "%" makes it a share of current, so "15%" at 40.00 gives 6.00,
    // while "5" means 5.00. An unparsable value yields no coupon.
    String raw = snap.optString("coupon", "").replace("$", "").trim();
    String cond = snap.optString("ccond", "").toLowerCase(Locale.US);
    if (raw.isEmpty()) return new double[] {0, 0};
    double d;
    try {
      d = raw.endsWith("%") ? current * Double.parseDouble(raw.substring(0, raw.length() - 1)) / 100
          : Double.parseDouble(raw);
    } catch (NumberFormatException e) {
      return new double[] {0, 0};
    }
    // The discount never exceeds the price and is rounded to cents.
    d = Math.min(d, current);
    boolean blocked = !cond.isEmpty() && !cond.equals("clip");
    return new double[] {Math.round(d * 100.0) / 100.0, blocked ? 1 : 0};
  }

  /** The coupon sentence, naming its conditions when it has any. */
  static String couponText(JSONObject snap, double current) {
    double[] c = coupon(snap, current);
    if (c[0] <= 0) return "";
    String cond = snap.optString("ccond", "").toLowerCase(Locale.US);
    // A conditional coupon is named by the first matching condition and is left out of the price
    // shown.
    if (c[1] > 0) {
      String why = cond.contains("sns") ? "with Subscribe & Save"
          : cond.contains("prime") ? "for Prime members"
          : cond.contains("first") ? "on a first order" : "with conditions";
      return String.format(Locale.US, "Coupon −$%.2f only %s (not counted)", c[0], why);
    }
    return String.format(Locale.US, "Coupon −$%.2f%s: about $%.2f after it", c[0],
        cond.equals("clip") ? " (clip it on the page)" : "", current - c[0]);
  }

  /** Shipping as dollars, from the scraped label. NaN means the label gave
   *  no amount. */
  static double ship(JSONObject snap) {
    String s = snap == null ? "" : snap.optString("ship", "").trim();
    // A null snapshot or blank label means no amount is known; a label starting with FREE in any
    // case means zero.
    if (s.isEmpty()) return Double.NaN;
    if (s.toUpperCase(Locale.US).startsWith("FREE")) return 0;
    // The first number in the label is taken as the charge.
    Matcher m = Pattern.compile("(\\d+(?:\\.\\d{1,2})?)").matcher(s.replace(",", ""));
    // Commas are removed first, so "1,299.00" reads as 1299.00.
    return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
  }

  /** Delivered price per offer class: item + shipping - unconditional coupon,
   *  with the cheapest total and the cheapest item price marked. */
  static final class Delivered {
    String cls = "";
    double price, ship = Double.NaN, coupon, total;
    long t;
    boolean cheapest, cheapestItem;
  }

  static List<Delivered> delivered(JSONArray price, long now, long maxAgeMs) {
    List<Delivered> out = new ArrayList<>();
    for (String k : ALL) {
      Delivered best = null;
      for (int i = 0; price != null && i < price.length(); i++) {
        JSONArray p = price.optJSONArray(i);
        if (p == null) continue;
        double pr = p.optDouble(1, -1);
        long t = p.optLong(0);
        JSONObject snap = p.optJSONObject(2);
        // Only readings of this class no older than maxAgeMs count. Equal times let the later
        // entry replace the earlier, as only a strictly newer best is kept.
        if (pr <= 0 || !k.equals(of(snap)) || now - t > maxAgeMs) continue;
        if (best != null && best.t > t) continue;
        Delivered d = new Delivered();
        d.cls = k;
        d.t = t;
        d.price = pr;
        d.ship = ship(snap);
        double[] c = coupon(snap, pr);
        // A conditional coupon is not subtracted.
        d.coupon = c[1] == 0 ? c[0] : 0;
        // Unknown shipping adds nothing to the total but stays NaN so the text can say it isn't
        // shown.
        d.total = Math.round((pr + (Double.isNaN(d.ship) ? 0 : d.ship) - d.coupon) * 100.0) / 100.0;
        best = d;
      }
      if (best != null) out.add(best);
    }
    // Sorting by total puts the cheapest delivered row first. E.g. Amazon 20.00 with free shipping
    // totals 20.00 and a 3p 18.00 plus 5.00 totals 23.00: Amazon is cheapest, the 3p row
    // cheapestItem. A strict less-than keeps the earlier, cheaper-total row on an item-price tie.
    out.sort((a, b) -> Double.compare(a.total, b.total));
    if (!out.isEmpty()) {
      out.get(0).cheapest = true;
      Delivered cheapItem = out.get(0);
      for (Delivered d : out) if (d.price < cheapItem.price) cheapItem = d;
      cheapItem.cheapestItem = true;
    }
    return out;
  }

  /** Plain-prose lines for the item's delivered-price card. */
  static String deliveredText(List<Delivered> ds) {
    StringBuilder sb = new StringBuilder();
    for (Delivered d : ds) {
      if (sb.length() > 0) sb.append("\n");
      sb.append(label(d.cls)).append(":  ")
          .append(String.format(Locale.US, "$%.2f", d.price));
      sb.append(Double.isNaN(d.ship) ? " + shipping not shown"
          : d.ship == 0 ? " + free shipping"
          : String.format(Locale.US, " + $%.2f shipping", d.ship));
      if (d.coupon > 0) sb.append(String.format(Locale.US, " - $%.2f coupon", d.coupon));
      sb.append(String.format(Locale.US, " = $%.2f", d.total));
      // The marker is shown only when there are rows to compare.
      if (d.cheapest && ds.size() > 1) sb.append("  ← cheapest delivered");
    }
    // When the lowest item price is not the lowest delivered price, say so.
    if (ds.size() > 1 && !ds.get(0).cheapestItem) {
      // Reached only when the cheapest delivered row does not also have the lowest item price.
      Delivered item = null;
      for (Delivered d : ds) if (d.cheapestItem) item = d;
      if (item != null) {
        sb.append("\n").append(label(item.cls)).append(" has the lowest item price but")
            .append(" costs more once shipping and coupons are counted.");
      }
    }
    return sb.toString();
  }
}
