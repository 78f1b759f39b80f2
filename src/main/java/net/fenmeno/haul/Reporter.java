/*
 * Queues crash and caught-error reports in private SharedPreferences and uploads the whole queue
 * as one JSON POST on a background thread. install chains an uncaught-exception handler that only
 * enqueues, then starts a flush for entries left by a prior run; caught enqueues and flushes at
 * once. enqueue and the removal after an upload both lock on the Reporter class, so a report
 * written while an upload is in flight isn't removed with the sent batch. Every text field passes
 * through clean, and the queue is capped at MAXQ entries.
 */
package net.fenmeno.haul;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Collects crashes and caught errors in a local queue and sends them
 *  to the endpoint named in report-config.json. */
final class Reporter {
    private static final String PREF = "haul_reports";
    private static final String KEY = "q";
    /**
     * Once a new entry pushes the queue past this many, enqueue drops the oldest.
     */
    private static final int MAXQ = 30;

    private Reporter() {
    }

    static void install(Context context) {
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        // No flush happens inside the handler; after enqueueing, the previous default handler
        // still runs, so the platform's normal crash behaviour follows.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                enqueue(context, "native", "Uncaught " + error, stack(error), "thread " + thread.getName());
            } catch (Throwable ignored) {
                // a reporter must never get in the way of crash handling
            }
            if (prior != null) {
                prior.uncaughtException(thread, error);
            }
        });
        flush(context); // drain anything queued by a prior run
    }

    /**
     * Any failure while recording is swallowed, so reporting never throws into the caller's own
     * error handling.
     */
    static void caught(Context context, Throwable error, String where) {
        try {
            enqueue(context, "caught", String.valueOf(error), stack(error), where);
            flush(context);
        } catch (Throwable ignored) {
        }
    }

    private static String stack(Throwable error) {
        StringWriter strings = new StringWriter();
        error.printStackTrace(new PrintWriter(strings));
        return strings.toString();
    }

    // strip url query/fragment and bearer tokens before anything leaves the device
    private static String clean(String value, int max) {
        String text = value == null ? "" : value;
        // A URL with a query or fragment keeps its scheme, host and path, and everything from the
        // first ? or # up to a space or quote becomes ?[removed]. Truncation to max happens after
        // both replacements, with "..." appended past max.
        text = text.replaceAll("(https?://[^\\s?#\"')]+)[?#][^\\s\"')]*", "$1?[removed]")
                .replaceAll("Bearer\\s+\\S+", "Bearer [removed]");
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }

    /**
     * Synchronized with the removal in flush(). A corrupt stored queue is replaced by an empty one,
     * dropping its entries.
     */
    private static synchronized void enqueue(Context context, String kind, String message,
                                             String stack, String where) throws Exception {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONArray arr;
        try {
            arr = new JSONArray(prefs.getString(KEY, "[]"));
        } catch (Exception ignored) {
            arr = new JSONArray();
        }
        String version = "";
        try {
            // A failed versionName lookup leaves version empty instead of aborting the report.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        JSONObject r = new JSONObject();
        r.put("at", System.currentTimeMillis());
        r.put("kind", kind);
        r.put("version", version);
        r.put("screen", "MainActivity");
        r.put("message", clean(message, 800));
        r.put("stack", clean(stack, 3000));
        r.put("context", clean(where, 1000));
        r.put("log", new JSONArray());
        arr.put(r);
        // keep only the newest MAXQ entries
        JSONArray kept = new JSONArray();
        // Example: 30 stored entries plus the new one make 31, so copying starts at index 1 and
        // the oldest is dropped.
        for (int i = Math.max(0, arr.length() - MAXQ); i < arr.length(); i++) {
            kept.put(arr.get(i));
        }
        // commit writes synchronously, unlike apply, so the entry is stored before the uncaught
        // handler hands over to the prior handler.
        prefs.edit().putString(KEY, kept.toString()).commit();
    }

    static void flush(Context context) {
        final Context app = context.getApplicationContext();
        // Network I/O runs on a separate thread named haul-report so the caller doesn't block;
        // each flush call starts a new thread.
        new Thread(() -> {
            try {
                SharedPreferences prefs =
                        app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                // This snapshot is exactly what gets sent, and it is also the set matched for
                // removal after a 2xx reply.
                JSONArray queue = new JSONArray(prefs.getString(KEY, "[]"));
                if (queue.length() == 0) {
                    return;
                }
                JSONObject config;
                try (InputStream in = app.getAssets().open("report-config.json")) {
                    config = new JSONObject(new String(readAll(in), "UTF-8"));
                }
                // Trailing slashes are trimmed so the path joins as a single "/api/reports". A url
                // not starting with "http" or a blank key returns with the queue untouched. A
                // missing asset throws into the outer catch.
                String endpoint = config.optString("url", "").replaceAll("/+$", "");
                String key = config.optString("key", "");
                if (!endpoint.startsWith("http") || key.isEmpty()) {
                    return;
                }
                JSONObject body = new JSONObject();
                body.put("app", "haul");
                body.put("reports", queue);
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(endpoint + "/api/reports").openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Report-Key", key);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                // getResponseCode sends the request and waits for the reply, bounded by the 8 s
                // read timeout.
                int code = conn.getResponseCode();
                conn.disconnect();
                // Only a 2xx response removes the sent reports; any other code leaves them for the
                // next flush.
                if (code >= 200 && code < 300) {
                    // same lock as enqueue, so the removal can't interleave with a write; reports
                    // queued while this one was sending stay
                    synchronized (Reporter.class) {
                        // Entries are matched by their JSON text, so any stored entry textually
                        // identical to a sent one is removed as well.
                        Set<String> sent = new HashSet<>();
                        for (int i = 0; i < queue.length(); i++) sent.add(queue.get(i).toString());
                        // The queue is read again under the lock because enqueue may have appended
                        // since the snapshot was sent.
                        JSONArray now = new JSONArray(prefs.getString(KEY, "[]")), left = new JSONArray();
                        for (int i = 0; i < now.length(); i++) {
                            if (!sent.contains(now.get(i).toString())) left.put(now.get(i));
                        }
                        prefs.edit().putString(KEY, left.toString()).commit();
                    }
                }
            } catch (Throwable ignored) {
                // offline or misconfigured; the queue waits for the next flush
            }
        }, "haul-report").start();
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // read returns -1 at end of stream, ending the loop; the 8 KB chunk limits each copy, not
        // the total size.
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
