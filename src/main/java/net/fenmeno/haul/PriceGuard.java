package net.fenmeno.haul;

import org.json.JSONObject;

/**
 * Guard against an implausible price being recorded: a price that is not
 * finite or not positive is suspect, and so is a jump of at least $1000 and
 * at least 50x over the watch's reference price (lastPrice, else addedPrice,
 * else lowest). Without a reference nothing is suspect.
 */
final class PriceGuard {
  private PriceGuard() {}

  private static final double MAX_JUMP_RATIO = 50.0;
  private static final double MAX_JUMP_ABS = 1000.0;

  static boolean suspect(double newPrice, JSONObject watch) {
    if (!Double.isFinite(newPrice) || newPrice <= 0)
      return true;
    if (watch == null)
      return false;
    double ref = watch.optDouble("lastPrice", -1);
    if (ref <= 0 || !Double.isFinite(ref))
      ref = watch.optDouble("addedPrice", -1);
    if (ref <= 0 || !Double.isFinite(ref))
      ref = watch.optDouble("lowest", -1);
    if (ref <= 0 || !Double.isFinite(ref))
      return false;
    // Both limits must hold. Example: ref 20 and new 1020 is suspect (+1000, 51x); ref 30 and new
    // 1200 is not (40x).
    return (newPrice - ref) >= MAX_JUMP_ABS && (newPrice / ref) >= MAX_JUMP_RATIO;
  }

  /** The watch's price when it is plausible, else the first valid of
   * lastPrice, addedPrice and lowest, else -1. */
  static double lastPlausible(JSONObject watch) {
    if (watch == null)
      return -1;
    double cur = watch.optDouble("price", -1);
    // The current price is checked against the same watch's reference, so a wild value falls
    // through to the stored fields.
    if (!suspect(cur, watch))
      return cur;
    String[] fallbacks = { "lastPrice", "addedPrice", "lowest" };
    for (String k : fallbacks) {
      double v = watch.optDouble(k, -1);
      if (v > 0 && Double.isFinite(v))
        return v;
    }
    return -1;
  }
}
