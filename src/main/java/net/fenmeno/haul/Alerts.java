package net.fenmeno.haul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/** Price-drop alerts, posted as local notifications and, when enabled,
    pushed to an ntfy server.  A watched item alerts when its price
    reaches the shopper's target, or otherwise drops below its base
    price; a per-item cooldown keeps the same drop from alerting again. */
final class Alerts {
    static final String CHANNEL = "price_alerts";
    static final String CHANNEL_CHECK = "price_check";

    private Alerts() {}

    /** Default push server and topic. */
    static final String DEF_NTFY = "https://ntfy.example:8447";
    static final String DEF_TOPIC = "purr";

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences("haul_alerts", Context.MODE_PRIVATE);
    }

    private static String money(double p) {
        return String.format(Locale.US, "$%.2f", p);
    }

    /** Fire an alert when the tracked price has dropped below the base price
        for this item.  Returns true when it posted. */
    static boolean check(final Context c, JSONObject item,
                         double oldPrice, double price) {
        return check(c, item, oldPrice, price, null);
    }

    /** Items marked as a baseline pick never alert. */
    static boolean quiet(JSONObject item) {
        return item != null && item.optBoolean("baseline", false);
    }

    /** check() with an optional coupon clip to restate in the alert text. */
    static boolean check(final Context c, JSONObject item, double oldPrice,
                         double price, JSONObject clip) {
        if (item == null || price <= 0) return false;
        final String url = item.optString("url");
        double target = item.optDouble("target", -1);
        boolean targetBuy = "target".equals(item.optString("mode"))
                && target > 0;
        // Firing: the target the buyer typed, else any drop below base.
        if (!(targetBuy ? price <= target + 0.004
                        : oldPrice > 0 && price < oldPrice - 0.004))
            return false;
        // Skip a price that was already alerted, and repeats inside the
        // cooldown.
        if (Math.abs(item.optDouble("alerted", -1) - price) < 0.005)
            return false;
        // Inside the six-hour window, only a price at least a cent below the last alerted one
        // passes.
        if (!pastCooldown(item.optDouble("alerted", -1),
                (long) item.optDouble("alertedAt", 0), price,
                System.currentTimeMillis())) return false;
        // The price and time are stored before posting, so the next check compares against this
        // alert.
        WatchStore.mark(c, url, "alerted", price);
        WatchStore.mark(c, url, "alertedAt", System.currentTimeMillis());
        // The drop is stated from the old price when it is higher, else
        // from the price the item was added at.
        double prior = oldPrice > price + 0.004 ? oldPrice
                : item.optDouble("addedPrice", -1);
        // This is built even when unused. For example, a price of 20.00 from 25.00 gives round(0.2
        // * 100) = 20, shown as "−20%".
        String dropLine = String.format(Locale.US,
                "%s: now %s (was %s, \u2212%d%%)",
                item.optString("name", "Product"), money(price),
                money(prior),
                Math.round((1 - price / prior) * 100));
        // The drop wording appears only when prior is at least a cent above the price. Otherwise
        // the target wording is used.
        String msg = (prior > price + 0.004 ? dropLine
                : String.format(Locale.US, "%s: now %s (target %s)",
                item.optString("name", "Product"), money(price),
                money(target)))
                + OfferClass.alertNote(item.optJSONArray("hist"),
                        item.optString("cls", ""), price)
                + OfferClass.alertCoupon(clip, price);
        // The local notification is posted first. The ntfy result string is discarded.
        post(c, url, msg);
        if (prefs(c).getBoolean("ntfyOn", false))
            new Thread(() -> ntfy(c, "Haul price alert", msg, url)).start();
        return true;
    }

    /** A checkout-only discount posted to the same alerts (tagged #chk).
        The tiers text, when present, stands in for the single checkout
        price. */
    static void checkoutLow(final Context c, JSONObject item,
                            double shelf, double checkoutPrice, String tiers) {
        // tiers must not be null. An empty string means the single checkout price is shown.
        String msg = String.format(Locale.US,
                "%s: %s - shelf price %s",
                item.optString("name", "Product"),
                tiers.isEmpty() ? money(checkoutPrice) + " at checkout"
                        : tiers,
                money(shelf));
        // The "#chk" suffix changes the hash, so this notification does not replace the item's
        // price alert.
        post(c, item.optString("url") + "#chk", msg);
    }

    /** A Subscribe & Save price drop.  Posted to the shared alerts (#sns);
        ntfy too when the shopper has push on. */
    static void snsLow(final Context c, JSONObject item,
                       double sns, double shelf) {
        String msg = String.format(Locale.US,
                "%s: Subscribe & Save now %s (was as low as %s)",
                item.optString("name", "Product"), money(sns), money(shelf));
        post(c, item.optString("url") + "#sns", msg);
        if (prefs(c).getBoolean("ntfyOn", false))
            new Thread(() -> ntfy(c, "Haul: Subscribe & Save drop", msg,
                    item.optString("url"))).start();
    }

    /** A tracked item came back in stock.  Posted to the shared alerts;
        ntfy too when the shopper has push on, like snsLow(). */
    static void backInStock(final Context c, JSONObject item,
                            double price) {
        String msg = String.format(Locale.US,
                "%s is back in stock: %s", item.optString("name", "Product"),
                money(price));
        // The plain URL is used, so this replaces any price alert still showing for the item.
        post(c, item.optString("url"), msg);
        if (prefs(c).getBoolean("ntfyOn", false))
            new Thread(() -> ntfy(c, "Haul: back in stock", msg,
                    item.optString("url"))).start();
    }

    private static void post(Context c, String url, String msg) {
        // When notifications are off, the alert is dropped and never queued.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled())
            return;
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Re-creating an existing channel keeps the user's settings for it. Renaming CHANNEL would
        // start a new channel.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Price alerts", NotificationManager.IMPORTANCE_DEFAULT));
        Intent tap = new Intent(c, MainActivity.class)
                .putExtra("url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One notification and tap target per URL.
        final int pendingTag = Math.abs(url.hashCode());
        PendingIntent pi = PendingIntent.getActivity(c, pendingTag, tap,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(pendingTag, new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle("Haul price alert")
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(pi)
                .setAutoCancel(true).build());
    }

    /** A low-importance reminder that opens the app to run a price check. */
    static void postTapToCheck(final Context c) {
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled())
            return;
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_CHECK, "Price check reminders",
                NotificationManager.IMPORTANCE_LOW));
        // A fixed id of 7001 keeps at most one reminder showing. Each new reminder replaces the
        // last.
        PendingIntent tap = PendingIntent.getActivity(c, 7001,
                new Intent(c, MainActivity.class).putExtra("check", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(7001, new NotificationCompat.Builder(c, CHANNEL_CHECK)
                .setSmallIcon(R.drawable.ic_bell_outline)
                .setContentTitle("Haul")
                .setContentText("Tap to check prices")
                .setContentIntent(tap).setAutoCancel(true).build());
    }

    /**
     * Returns null on success, otherwise a short message for the user.
     */
    static String ntfy(Context c, String title, String body, String click) {
        SharedPreferences p = prefs(c);
        String base = p.getString("ntfyUrl", DEF_NTFY).trim();
        String topic = p.getString("ntfyTopic", DEF_TOPIC).trim();
        String token = p.getString("ntfyToken", "").trim();
        if (base.isEmpty() || topic.isEmpty()) return "Server URL and topic are needed";
        HttpURLConnection conn = null;
        try {
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            conn = (HttpURLConnection) new URL(base + "/" + topic).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Title", title);
            conn.setRequestProperty("Tags", "moneybag");
            // Only https links become the notification's click action.
            if (click != null && click.startsWith("https://"))
                conn.setRequestProperty("Click", click);
            if (!token.isEmpty())
                conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Reading the response code completes the request. Any status outside 2xx becomes an
            // error message.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "Server answered " + code
                        + (code == 401 || code == 403 ? " (check the token)" : "");
            }
            return null;
        } catch (Throwable e) {   // never take the caller down
            return e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** True when nothing was alerted yet, the last alert is outside the
        cooldown window (or dated in the future), or the price has dropped
        below the alerted price. */
    static boolean pastCooldown(double alerted, long alertedAt,
                                double price, long now) {
        // A clock set back before alertedAt counts as expired. For example, after an alert at
        // 20.00, two hours later 19.99 passes but 20.00 does not.
        if (alerted <= 0 || alertedAt <= 0 || now - alertedAt >= COOLDOWN_MS
                || now < alertedAt) return true;
        return price < alerted - 0.004;
    }

    /** The cooldown's window: six hours. */
    static final long COOLDOWN_MS = 6L * 60 * 60 * 1000;
}
