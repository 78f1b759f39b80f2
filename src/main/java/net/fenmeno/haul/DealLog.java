package net.fenmeno.haul;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Price history per deal item, so the scanner can say "lowest in 6
    weeks" instead of just "20% off".  One compact string per item --
    "ms:price;ms:price;..." -- capped at MAX entries. */
final class DealLog {
    static final int MAX = 40;
    /**
     * This is a day in milliseconds, matching the timestamps stored in the history.
     */
    static final long DAY = 24L * 3600 * 1000;
    // Readings older than 60 days are dropped; MAX caps the rest.
    static final long KEEP = 60L * DAY;

    private DealLog() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("deal_prices", Context.MODE_PRIVATE);
    }

    /** Adds each deal's current price to its item's history. */
    static void record(Context c, List<Deals.Deal> deals, long now) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor ed = p.edit();
        // Non-positive prices are skipped. All items go through one editor and are saved once.
        for (Deals.Deal d : deals)
            if (d.price > 0) ed.putString(d.asin,
                    add(p.getString(d.asin, ""), now, d.price));
        ed.apply();
    }

    static String get(Context c, String asin) {
        return prefs(c).getString(asin, "");
    }

    static String add(String history, long now, double price) {
        long[] old = times(history);
        double[] ps = prices(history);
        // A repeat of the latest price within half a day replaces that
        // reading.  Readings older than KEEP go, then the oldest ones
        // beyond MAX - 1.
        int keep = old.length;
        // For example, 12.00 read again within twelve hours replaces the last 12.00 reading,
        // moving its time to now.
        if (keep > 0 && Math.abs(ps[keep - 1] - price) < 0.005
            && now - old[keep - 1] < DAY / 2) keep--;
        int drop = 0;
        // Only readings that survive KEEP are counted. The excess over MAX - 1 is then removed,
        // oldest first.
        for (int i = 0; i < keep; i++)
            if (now - old[i] <= KEEP) drop++;
        drop = Math.max(0, drop - (MAX - 1));   // room for the new one
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keep; i++) {
            if (now - old[i] > KEEP) continue;
            if (drop > 0) { drop--; continue; }
            sb.append(old[i]).append(':').append(fmt(ps[i])).append(';');
        }
        // The new reading is always last and has no trailing ';'. This keeps entries in time
        // order.
        return sb.append(now).append(':').append(fmt(price)).toString();
    }

    static String fmt(double p) {
        // Locale.US keeps the '.' decimal that Double.parseDouble reads back.
        return String.format(Locale.US, "%.2f", p);
    }

    static long[] times(String history) {
        if (history == null || history.isEmpty()) return new long[0];
        String[] parts = history.split(";");
        long[] out = new long[parts.length];
        int n = 0;
        for (String part : parts) {
            int i = part.indexOf(':');
            // Entries with no ':' or an empty time are skipped.
            if (i <= 0) continue;
            try { out[n++] = Long.parseLong(part.substring(0, i)); }
            catch (NumberFormatException ignored) {}
        }
        return Arrays.copyOf(out, n);
    }

    static double[] prices(String history) {
        if (history == null || history.isEmpty()) return new double[0];
        String[] parts = history.split(";");
        double[] out = new double[parts.length];
        int n = 0;
        for (String part : parts) {
            int i = part.indexOf(':');
            if (i <= 0) continue;
            try { out[n++] = Double.parseDouble(part.substring(i + 1)); }
            catch (NumberFormatException ignored) {}
        }
        return Arrays.copyOf(out, n);
    }

    /** Days since the first reading when the price is at or below every
        other reading and that span is at least three days; else 0.
        Readings of this same price from the last half day don't count
        as other readings. */
    static int lowestDays(String history, double price, long now) {
        long[] ts = times(history);
        double[] ps = prices(history);
        if (ts.length < 2 || price <= 0) return 0;
        // The oldest reading comes first, because add() appends in time order.
        long first = ts[0];
        boolean sawOther = false;
        for (int i = 0; i < ts.length; i++) {
            // This skips the current reading just recorded by add(), so it cannot count as its own
            // rival.
            if (now - ts[i] < DAY / 2 && Math.abs(ps[i] - price) < 0.005)
                continue;
            if (ps[i] < price - 0.004) return 0;   // not the low
            sawOther = true;
        }
        // For example, a first reading ten days ago with every reading at or above the price gives
        // 10.
        int days = (int) ((now - first) / DAY);
        return sawOther && days >= 3 ? days : 0;
    }

    /** How far the price sits from the median of the item's readings:
        < 1 below, > 1 above, NaN until there are at least three
        readings. */
    static double vsUsual(String history, double price) {
        double[] ps = prices(history);
        if (ps.length < 3 || price <= 0) return Double.NaN;
        double[] s = ps.clone();
        Arrays.sort(s);
        // For example, readings of 10, 12 and 14 give a median of 12, so a price of 9 gives 0.75.
        double median = s.length % 2 == 1 ? s[s.length / 2]
                : (s[s.length / 2 - 1] + s[s.length / 2]) / 2.0;
        return median > 0 ? price / median : Double.NaN;
    }
}
