package net.fenmeno.haul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Notification on a fresh deal naming your words at a deep enough discount.
 *  "Already told" is remembered per ASIN with its price for 7 days: a deal stays quiet while its
 *  price is at or above what you were told; a deeper cut alerts again. */
final class KeywordAlerts {
    static final String CHANNEL = "keyword_deals";
    private static final long WEEK = 7L * DealLog.DAY;
    private static final int MAX_WORDS = 30;

    private KeywordAlerts() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("haul_keywords", Context.MODE_PRIVATE);
    }

    /** One entry per line, split into lowercase tokens; lines shorter than 2 characters are
     *  ignored, at most 30 lines. */
    static List<String[]> lines(String raw) {
        List<String[]> out = new ArrayList<>();
        if (raw == null) return out;
        for (String line : raw.split("\n")) {
            String l = line.trim().toLowerCase(Locale.ROOT);
            // Only accepted lines count toward MAX_WORDS. Punctuation in tokens is removed later,
            // in match.
            if (l.length() >= 2 && out.size() < MAX_WORDS) out.add(l.split("\\s+"));
        }
        return out;
    }

    /** The first line whose tokens all start a word of the title, at a discount of at least
     *  [minPct] — null if none. Case and punctuation are ignored. */
    static String match(Deals.Deal deal, List<String[]> words, double minPct) {
        if (deal == null || deal.title == null || deal.pct < minPct) return null;
        // The title is padded and punctuation runs become spaces: "Echo-Dot (5th Gen)" becomes "
        // echo dot 5th gen ". Each token must then start a word, in any order, so "ech" matches
        // "echo".
        String title = " " + deal.title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        for (String[] line : words) {
            boolean all = true;
            for (String w : line) {
                String clean = w.replaceAll("[^\\p{L}\\p{N}]+", "");
                // A token made only of punctuation cleans to "" and matches every title.
                if (!title.contains(" " + clean)) { all = false; break; }
            }
            if (all) return String.join(" ", line);
        }
        return null;
    }

    /** Matching deals not announced in the last week at an equal or lower price, deepest discount first. */
    static List<Deals.Deal> fresh(Collection<Deals.Deal> deals, List<String[]> words, double minPct,
                                  String told, long now) {
        List<Deals.Deal> out = new ArrayList<>();
        for (Deals.Deal deal : deals) {
            if (match(deal, words, minPct) == null) continue;
            boolean announced = false;
            // told holds entries of the form "asin:price:millis;". Entries that do not split into
            // three parts, or do not parse, are ignored.
            for (String entry : (told == null ? "" : told).split(";")) {
                String[] p = entry.split(":");
                if (p.length != 3 || !p[0].equals(deal.asin)) continue;
                try {
                    double was = Double.parseDouble(p[1]);
                    // Half a cent of tolerance for rounding.
                    if (was <= deal.price + 0.004 && now - Long.parseLong(p[2]) < WEEK) announced = true;
                } catch (NumberFormatException ignored) {}
            }
            if (!announced) out.add(deal);
        }
        // Deepest discount first, so the notification text leads with the best three.
        out.sort((a, b) -> Double.compare(b.pct, a.pct));
        return out;
    }

    /** "Title $price (-pct%) · Title $price (-pct%) +1 more". Long titles clipped with an ellipsis. */
    static String text(List<Deals.Deal> fresh) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(3, fresh.size()); i++) {
            Deals.Deal d = fresh.get(i);
            // The cut keeps 39 characters plus the ellipsis, so a clipped title is exactly 40
            // characters.
            String t = d.title.length() > 40 ? d.title.substring(0, 39) + "\u2026" : d.title;
            sb.append(i == 0 ? "" : " \u00b7 ").append(t)
                    .append(String.format(Locale.US, " $%.2f (-%.0f%%)", d.price, d.pct));
        }
        // For example, five deals show three entries plus " +2 more".
        if (fresh.size() > 3) sb.append(" +").append(fresh.size() - 3).append(" more");
        return sb.toString();
    }

    static String words(Context context) { return prefs(context).getString("words", ""); }

    /** The minimum discount (percent) for keyword alerts. */
    static float minPct(Context context) { return prefs(context).getFloat("minPct", 30f); }

    static void set(Context context, String words, float minPct) {
        prefs(context).edit().putString("words", words == null ? "" : words.trim()).putFloat("minPct", minPct).apply();
    }
    /** Matches the given deals against the saved words; posts at most one notification and
     *  remembers what was told. Errors are swallowed. */
    static void check(Context context, Collection<Deals.Deal> deals) {
        try {
            List<String[]> words = lines(words(context));
            if (words.isEmpty()) return;
            long now = System.currentTimeMillis();
            String told = prefs(context).getString("told", "");
            List<Deals.Deal> fresh = fresh(deals, words, minPct(context), told, now);
            if (fresh.isEmpty()) return;
            // Record, prune entries older than a week, cap the size (oldest out).
            StringBuilder kept = new StringBuilder();
            for (String entry : told.split(";")) {
                String[] p = entry.split(":");
                try { if (p.length == 3 && now - Long.parseLong(p[2]) < WEEK) kept.append(entry).append(';'); }
                catch (NumberFormatException ignored) {}
            }
            for (Deals.Deal d : fresh) kept.append(d.asin).append(':').append(d.price).append(':').append(now).append(';');
            // Over 20,000 characters only the tail, the newest entries, is kept. The cut can fall
            // mid-entry.
            prefs(context).edit().putString("told",
                    kept.length() > 20_000 ? kept.substring(kept.length() - 20_000) : kept.toString()).apply();

            // Tap opens the app with the "open_deals" extra.
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel that already exists has no effect beyond updating its name.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Deals matching your words",
                        NotificationManager.IMPORTANCE_DEFAULT));
                // The fixed id 7301 means each alert replaces the previous one, and their
                // PendingIntents share one request code.
                PendingIntent open = PendingIntent.getActivity(context, 7301,
                        new Intent(context, MainActivity.class).putExtra("open_deals", true)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                String text = text(fresh);
                nm.notify(7301, new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_bell)
                        .setContentTitle(fresh.size() + (fresh.size() == 1 ? " deal matches" : " deals match") + " your words")
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentIntent(open).setAutoCancel(true).build());
            }
        } catch (Throwable ignored) {}
    }
}
