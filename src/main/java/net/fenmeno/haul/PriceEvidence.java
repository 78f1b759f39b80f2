package net.fenmeno.haul;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers over the offer evidence (`ev`) that price.js reports with each
 * read (ASIN, variant, seller, shipping, coupon, condition, Subscribe & Save,
 * checkout discount). They build a comparability key so prices are only
 * compared across the same offer, and the human-readable tags quoted in
 * alerts.
 */
final class PriceEvidence {
  private PriceEvidence() {}

  /** Keeps only the known ev fields, trimmed and cut to 60 characters. */
  static JSONObject slim(JSONObject ev) {
    JSONObject out = new JSONObject();
    if (ev == null)
      return out;
    try {
      for (String key : new String[] {"asin", "variant", "seller", "ship",
          "coupon", "cond", "offer", "ccond", "sns", "chk"}) {
        String v = ev.optString(key, "").trim();
        if (!v.isEmpty()) {
          out.put(key, v.length() > 60 ? v.substring(0, 60) : v);
        }
      }
    } catch (Exception ignored) {
    }
    return out;
  }

  /** The comparability key: ASIN + seller + condition class (+ "used").
   * Two reads with differing non-empty keys are different offers. The
   * condition is normalized to a sorted, comma-joined token list so word
   * order never splits one offer into two series. */
  static String key(JSONObject ev) {
    if (ev == null)
      return "";
    // Normalized so that case and punctuation differences do not split one offer. Example: seller
    // "Acme, Inc." becomes "acme inc".
    String asin = ev.optString("asin", "").toUpperCase(java.util.Locale.US);
    String seller = ev.optString("seller", "").toLowerCase(java.util.Locale.US)
        .replaceAll("[^a-z0-9]+", " ").trim();
    // An empty key is compatible with any other key in previousSame and lowestSame.
    if (asin.isEmpty() && seller.isEmpty())
      return "";
    String cond = normCond(ev.optString("cond", ""));
    return asin + "|" + seller + (cond.isEmpty() ? "" : "|" + cond)
        + ("used".equals(OfferClass.of(ev)) ? "|used" : "");
  }

  /** The known condition tokens (prime, sns, qty, tradein) found in
   * {@code cond}, sorted and joined with ",". */
  static String normCond(String cond) {
    java.util.TreeSet<String> tok = new java.util.TreeSet<>();
    // Example: "SNS + Prime" gives "prime,sns". Unknown words are dropped, and the TreeSet removes
    // duplicates and fixes the order.
    for (String c : String.valueOf(cond).toLowerCase(java.util.Locale.US).split("[^a-z]+")) {
      if (c.equals("prime") || c.equals("sns") || c.equals("qty") || c.equals("tradein"))
        tok.add(c);
    }
    return String.join(",", tok);
  }

  /** Human condition tags for a cond string ("prime" -> "Prime-only
   * price", "prime,sns" -> "Prime-only price, Subscribe & Save price"). */
  static String condText(String cond) {
    StringBuilder b = new StringBuilder();
    // An empty cond splits to a single "" token, which maps to no tag, so the result is "".
    for (String c : normCond(cond).split(",")) {
      String t = c.equals("prime") ? "Prime-only price"
          : c.equals("sns") ? "Subscribe & Save price"
              : c.equals("qty") ? "price when buying several"
                  : c.equals("tradein") ? "price with a trade-in" : "";
      if (!t.isEmpty()) {
        if (b.length() > 0)
          b.append(", ");
        b.append(t);
      }
    }
    return b.toString();
  }

  /** The i-th log entry's ev object (element 2), or null. */
  private static JSONObject evAt(JSONArray p, int i) {
    // Each log entry is an array holding the price at index 1 and the ev object at index 2.
    JSONArray e = p.optJSONArray(i);
    return e == null ? null : e.optJSONObject(2);
  }

  private static double priceAt(JSONArray p, int i) {
    JSONArray e = p.optJSONArray(i);
    return e == null ? -1 : e.optDouble(1, -1);
  }

  /** The price of the most recent positive entry before index
   * {@code before}, or -1. When that entry carries a non-empty key that
   * differs from a non-empty {@code wantKey}, the offer changed between
   * reads and -1 is returned (not comparable). */
  static double previousSame(JSONArray p, int before, String wantKey) {
    if (p == null)
      return -1;
    // Clamps before to the log length. Only the nearest positive entry is considered: on an offer
    // mismatch it returns -1 instead of searching further back.
    for (int i = Math.min(before, p.length()) - 1; i >= 0; i--) {
      double v = priceAt(p, i);
      if (v <= 0)
        continue;
      String k = key(evAt(p, i));
      if (!wantKey.isEmpty() && !k.isEmpty() && !k.equals(wantKey))
        return -1;
      return v;
    }
    return -1;
  }

  /** The lowest positive price among entries whose key is compatible with
   * {@code wantKey} (either key empty, or equal), else -1. */
  static double lowestSame(JSONArray p, String wantKey) {
    if (p == null)
      return -1;
    double low = -1;
    for (int i = 0; i < p.length(); i++) {
      double v = priceAt(p, i);
      if (v <= 0)
        continue;
      String k = key(evAt(p, i));
      if (!wantKey.isEmpty() && !k.isEmpty() && !k.equals(wantKey))
        continue;
      if (low < 0 || v < low)
        low = v;
    }
    return low;
  }

  /** The Subscribe & Save $ captured from an ev ({@code sns:"29.32/1"} →
   * 29.32), or 0 when absent. */
  static double sns(JSONObject ev) {
    // Commas are removed first, so "1,029.32/1" gives 1029.32. Only the first number counts, with
    // at most two decimals.
    String v = ev == null ? "" : ev.optString("sns", "").replace(",", "");
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(\\d+(?:\\.\\d{1,2})?)").matcher(v);
    return m.find() ? Double.parseDouble(m.group(1)) : 0;
  }

  /** {latest, lowest, count} of the Subscribe & Save prices in a log, or
   * null when none is recorded. */
  static double[] snsStats(JSONArray p) {
    double latest = 0;
    double lowest = 0;
    int count = 0;
    for (int i = 0; p != null && i < p.length(); i++) {
      JSONArray e = p.optJSONArray(i);
      double v = e == null ? 0 : sns(e.optJSONObject(2));
      if (v <= 0)
        continue;
      lowest = lowest == 0 ? v : Math.min(lowest, v);
      count++;
      // latest is the last positive entry in log order, not the lowest one.
      latest = v;
    }
    if (count == 0)
      return null;
    return new double[] {latest, lowest, count};
  }

  /** {pct, flat} from ev.chk, or null when absent/unreadable. A percentage
   * (ending in "%") is only accepted below 100; otherwise the number is a
   * flat dollar amount off. */
  static double[] checkout(JSONObject ev) {
    String c = ev == null ? "" : ev.optString("chk", "").replace(",", "").trim();
    if (c.isEmpty())
      return null;
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(\\d+(?:\\.\\d{1,2})?)").matcher(c);
    if (!m.find())
      return null;
    double n = Double.parseDouble(m.group(1));
    if (n <= 0)
      return null;
    // Example: "15%" gives {15, 0}, "100%" gives null, and "$5" gives {0, 5}.
    if (c.endsWith("%"))
      return n < 100 ? new double[] {n, 0} : null; // only a partial %
    return new double[] {0, n};
  }

  static double checkoutPrice(double advertised, JSONObject ev) {
    double[] d = checkout(ev);
    if (d == null || advertised <= 0)
      return -1;
    double after = d[0] > 0
        ? advertised * (1 - d[0] / 100)
        : advertised - d[1];
    // Rounded to cents. Example: 39.99 at 15% is 33.9915, which becomes 33.99; a flat 5 gives
    // 34.99.
    after = Math.round(after * 100) / 100.0;
    // A discount that does not lower the price, or that reaches zero or below, counts as no
    // checkout price.
    return after > 0 && after < advertised ? after : -1;
  }

  /** The short checkout line: price after checkout and percent off. */
  static String checkoutLine(double afterAmount, double pct) {
    return String.format(java.util.Locale.US,
        "\u2248 $%.2f at checkout (%d%% off)", afterAmount, Math.round(pct));
  }

  /** The checkout text quoted in alerts, or "" when there is no checkout
   * discount; a flat discount is shown as its percent of the price. */
  static String checkoutText(JSONObject ev, double advertised) {
    double after = checkoutPrice(advertised, ev);
    if (after < 0)
      return "";
    // Never null here, because after >= 0 requires a readable checkout value.
    double[] d = checkout(ev);
    // Example: a flat 5 on 39.99 gives 34.99, which is about 12.5% off and is shown as 13%.
    double pct = d[0] > 0 ? d[0] : (1 - after / advertised) * 100;
    return String.format(java.util.Locale.US,
        "\u2248 $%.2f at checkout (%d%% off, taken on the final payment page)",
        after, Math.round(pct));
  }

  /** Tags describing the evidence ("sold by X · free shipping · Prime-only
   * price") or "" when there's nothing notable. */
  static String describe(JSONObject ev) {
    if (ev == null)
      return "";
    StringBuilder b = new StringBuilder();
    String variant = ev.optString("variant", "");
    String seller = ev.optString("seller", "");
    String ship = ev.optString("ship", "");
    String coupon = ev.optString("coupon", "");
    if (!variant.isEmpty())
      b.append(variant);
    if (!seller.isEmpty())
      b.append(b.length() > 0 ? " · " : "").append("sold by ").append(seller);
    if (!ship.isEmpty()) {
      b.append(b.length() > 0 ? " · " : "")
          .append("FREE".equalsIgnoreCase(ship) ? "free shipping" : ship + " shipping");
    }
    if (!coupon.isEmpty()) {
      // The coupon is reported as advertised; it is not subtracted from the price.
      b.append(b.length() > 0 ? " · " : "")
          .append(coupon).append(" coupon (not taken off the price)");
    }
    // Checkout discount: percent or flat amount.
    double[] chk = checkout(ev);
    if (chk != null) {
      b.append(b.length() > 0 ? " · " : "").append(
          chk[0] > 0
              ? String.format(java.util.Locale.US, "save %d%% at checkout",
                  Math.round(chk[0]))
              : String.format(java.util.Locale.US, "$%.2f off at checkout", chk[1]));
    }
    // A captured Subscribe & Save price.
    double snsPrice = sns(ev);
    if (snsPrice > 0) {
      b.append(b.length() > 0 ? " · " : "").append(
          String.format(java.util.Locale.US, "Subscribe & Save $%.2f", snsPrice));
    }
    // Condition tags last.
    String cond = condText(ev.optString("cond", ""));
    if (!cond.isEmpty())
      b.append(b.length() > 0 ? " · " : "").append(cond);
    return b.toString();
  }
}
