package net.fenmeno.haul;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Background price checker: one hidden WebView reused across items, running
 * price.js with the current rules.json injected. Each item is freshly loaded
 * and read after a fixed delay (or a per-item timeout), with a fixed pause
 * between items. One instance runs at a time; results are reported through
 * the callback.
 */
final class PriceChecker {

  interface Cb {
    void progress(int done, int total, String name);

    void done(int ok, int total, int alerted);
  }

  static final int MAX = 40;
  private static PriceChecker current;

  private final Context appContext;
  private final Cb callback;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private final List<JSONObject> queue = new ArrayList<>();
  private WebView webView;
  private String pageScript;
  private int idx, gen, ok, hits;
  private boolean read;

  private PriceChecker(Context context, Cb callback) {
    this.appContext = context.getApplicationContext();
    this.callback = callback;
  }

  static boolean busy() {
    return current != null;
  }

  /** Starts a sweep of the least recently checked watches (up to MAX). False
   * when there's nothing to check, a sweep is already running, or starting
   * failed. */
  static boolean start(Context context, Cb callback) {
    // Only one sweep may run at a time; this check and the assignment below share the static
    // field.
    if (current != null) return false;
    PriceChecker pc = new PriceChecker(context, callback);
    JSONArray all = WatchStore.load(context);
    List<JSONObject> watched = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject w = all.optJSONObject(i);
      // Only https watches are queued, and a null entry is skipped.
      if (w != null && w.optString("url").startsWith("https://")) watched.add(w);
    }
    if (watched.isEmpty()) return false;
    // Least recently tried first: a read stamps "checked", a failed or quarantined one "pstateAt",
    // and a watch with neither sorts as 0, so never-tried watches lead the queue.
    Collections.sort(watched, Comparator.comparingDouble(
        w -> Math.max(w.optDouble("checked", 0), w.optDouble("pstateAt", 0))));
    for (int i = 0; i < watched.size() && i < MAX; i++) pc.queue.add(watched.get(i));
    // Must be set before begin(), because next() does nothing unless this instance is current.
    current = pc;
    try {
      pc.begin();
      return true;
    } catch (Throwable t) {
      // A failed start clears the slot so a later start() can run.
      current = null;
      Reporter.caught(context, t, "PriceChecker.start");
      return false;
    }
  }

  /** Aborts an in-flight sweep; pending results are ignored. */
  static void cancel() {
    PriceChecker pc = current;
    if (pc != null) pc.finish();
  }

  private void begin() {
    // Built once per sweep. The rules are assigned to a page global before price.js runs, so the
    // script can read them. If the asset fails to load, only the assignment remains.
    pageScript = "window.__haulRules=" + rules(appContext) + ";" + asset(appContext, "price.js");
    webView = new WebView(appContext);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setUserAgentString(Net.userAgent(appContext));
    s.setBlockNetworkImage(true); // images never loaded — price is text
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        String sc = r.getUrl().getScheme();
        // Returning true stops the WebView from following any other scheme.
        return !"https".equals(sc) && !"http".equals(sc); // only http(s) loads proceed
      }

      @Override public void onPageFinished(WebView v, String url) {
        // Captures the generation of this page load. If the item has moved on by the time the
        // delay fires, readPage drops the call.
        int g = gen;
        if (url == null || !url.startsWith("http")) return;
        // Each finished http(s) page schedules a read. The read flag makes sure only the first one
        // per item runs.
        uiHandler.postDelayed(() -> readPage(g), 2200);
      }
    });
    next();
  }

  private void next() {
    if (current != this) return;
    if (idx >= queue.size()) {
      finish();
      return;
    }
    // A new generation invalidates every delayed read and JS callback still pending from the
    // previous item.
    gen++;
    read = false;
    int g = gen;
    JSONObject w = queue.get(idx);
    callback.progress(idx, queue.size(), w.optString("name"));
    webView.loadUrl(WatchStore.openUrl(w));
    // Fallback read in case onPageFinished never fires or its read is never reached.
    uiHandler.postDelayed(() -> readPage(g), 16000); // hard cap per item
  }

  private void readPage(int g) {
    // Runs at most once per item: a stale generation, a repeat, or a finished sweep returns here.
    if (g != gen || read || current != this) return;
    read = true;
    webView.evaluateJavascript(pageScript, result -> {
      if (g != gen || current != this) return;
      // evaluateJavascript hands back a JSON-encoded value. obj() decodes the string literal and
      // then parses it as an object; anything else gives null.
      JSONObject obj = obj(result);
      double rulePrice = obj != null ? obj.optDouble("price", -1) : -1;
      if (rulePrice > 0) {
        got(obj, rulePrice);
        return;
      }
      // Rules found no price: fall back to parsing the page HTML.
      webView.evaluateJavascript("document.documentElement.outerHTML", html -> {
        if (g != gen || current != this) return;
        double p = -1;
        try {
          // The HTML also arrives as a JSON string literal and must be decoded before it is
          // parsed.
          Object decoded = new JSONTokener(html).nextValue();
          if (decoded instanceof String) {
            p = PriceParser.fromHtml((String) decoded);
          }
        } catch (Throwable ignored) {
        }
        got(obj, p);
      });
    });
  }

  private void got(JSONObject obj, double p) {
    String url = queue.get(idx).optString("url");
    try {
      JSONObject ev = obj != null ? obj.optJSONObject("ev") : null;
      Log.i("HAUL-PRICE", "read price=" + p
          + " how=" + (obj != null ? obj.optString("how") : "fallback")
          + " blocked=" + (obj != null && obj.optBoolean("blocked", false))
          + " asin=" + (ev != null ? ev.optString("asin") : "")
          + " ev=" + PriceEvidence.describe(ev));
      // Read before any update, so every comparison below uses the stored values from before this
      // check.
      JSONObject before = WatchStore.get(appContext, url);
      // Implausible jump: don't record it as the price, mark the state and
      // move on to the next item.
      if (p > 0 && PriceGuard.suspect(p, before)) {
        Log.w("HAUL-PRICE", "quarantined implausible price=" + p
            + " asin=" + WatchStore.asinOf(url));
        WatchStore.mark(appContext, url, "pstate", PriceState.UNREADABLE);
        WatchStore.mark(appContext, url, "pstateAt", System.currentTimeMillis());
        idx++;
        // The quarantined path returns early, so it must advance and schedule the next item
        // itself.
        uiHandler.postDelayed(this::next, 2500);
        return;
      }
      Double prev = null;
      if (p > 0) {
        ok++;
        prev = WatchStore.updatePrice(appContext, url,
            obj != null ? obj.optString("name", null) : null, p,
            obj != null ? obj.optJSONObject("ev") : null);
        if (obj != null && obj.optJSONArray("vars") != null
            && obj.optJSONArray("vars").length() > 1) {
          WatchStore.put(appContext, url, "vars", obj.optJSONArray("vars"));
        }
        WatchStore.mark(appContext, url, "checked", System.currentTimeMillis());
        if (obj != null && obj.optDouble("rating", 0) > 0) {
          WatchStore.mark(appContext, url, "rating", obj.optDouble("rating"));
          if (obj.optLong("count", 0) > 0)
            WatchStore.mark(appContext, url, "ratingCount", obj.optLong("count"));
        }
        boolean quiet = Alerts.quiet(before);
        if (quiet) {
          // A quiet watch sends no alerts and discards its saved baseline.
          WatchStore.put(appContext, url, "baseline", null);
        }
        // A NaN prev skips Alerts.check; a null prev is passed on as -1.
        if (!quiet && before != null && !(prev != null && prev.isNaN())) {
          if (Alerts.check(appContext, before, prev != null ? prev : -1, p,
              obj != null ? obj.optJSONObject("ev") : null)) hits++;
        }
        // Lowest Subscribe & Save price seen; alert when it drops below it.
        double sns = PriceEvidence.sns(obj != null ? obj.optJSONObject("ev") : null);
        // A stored value of 0 means no earlier low has been seen.
        double seenSns = before != null ? before.optDouble("snsLow", 0) : 0;
        if (sns > 0) {
          WatchStore.mark(appContext, url, "snsLow",
              seenSns > 0 ? Math.min(seenSns, sns) : sns);
          // A new low has to be at least about half a cent lower. Example: seen 29.32 gives a
          // threshold of 29.316, so 29.32 does not alert and 29.31 does.
          if (!quiet && seenSns > 0 && sns < seenSns - 0.004) {
            Alerts.snsLow(appContext, before, sns, seenSns);
            hits++;
          }
        }
        // Lowest checkout price seen; alert on a new low, or when the
        // checkout price meets a target the listed price does not.
        double chk = PriceEvidence.checkoutPrice(p,
            obj != null ? obj.optJSONObject("ev") : null);
        double seenChk = before != null ? before.optDouble("chkLow", 0) : 0;
        if (chk > 0) {
          WatchStore.mark(appContext, url, "chkLow",
              seenChk > 0 ? Math.min(seenChk, chk) : chk);
          double tgt = before != null ? before.optDouble("target", -1) : -1;
          // Example: target 25, listed 27, checkout 24.30 alerts even though the listed price
          // misses the target.
          boolean chkTarget = before != null && "target".equals(before.optString("mode"))
              && tgt > 0 && chk <= tgt && p > tgt;
          // The first checkout price ever seen for a watch alerts, because seenChk is still 0.
          if (!quiet && before != null && (seenChk <= 0
              || chk < seenChk - 0.004 || chkTarget)) {
            Alerts.checkoutLow(appContext, before, p, chk,
                PriceEvidence.checkoutText(obj != null ? obj.optJSONObject("ev") : null, p));
            hits++;
          }
        }
        // Back-in-stock alert for watches that opted in, decided from the
        // previous price state and the ASINs.
        if (!quiet && before != null && before.optDouble("stockAlert", 0) > 0
            && OfferClass.backInStock(before.optInt("pstate", 0),
                WatchStore.asinOf(url), ev == null ? "" : ev.optString("asin"))) {
          Alerts.backInStock(appContext, before, p);
          hits++;
        }
        // A successful read resets the price state.
        WatchStore.mark(appContext, url, "pstate", PriceState.OK);
      } else {
        // No price: record why it read as it did.
        WatchStore.mark(appContext, url, "pstate",
            PriceState.classify(p,
                obj != null && obj.optBoolean("blocked", false),
                obj != null && obj.optBoolean("unavailable", false)));
        WatchStore.mark(appContext, url, "pstateAt", System.currentTimeMillis());
      }
    } catch (Throwable t) {
      // Any failure still falls through to idx++ below, so one bad item never stalls the sweep.
      Reporter.caught(appContext, t, "PriceChecker.got"); // caller survives, loop continues
    }
    idx++;
    uiHandler.postDelayed(this::next, 2500);
  }

  private void finish() {
    // Idempotent: cancel() and the end of the queue can both call this, and only the first call
    // acts.
    if (current != this) return;
    current = null;
    // Makes every pending delayed read and JS callback for this sweep return early.
    gen++;
    Alerts.prefs(appContext).edit()
        .putLong("lastCheck", System.currentTimeMillis())
        .putInt("lastOk", ok).putInt("lastN", queue.size())
        .apply();
    try {
      if (webView != null) {
        webView.stopLoading(); // cancel any still-pending item load
        webView.destroy();
      }
    } catch (Throwable ignored) {
    }
    webView = null;
    try {
      callback.done(ok, queue.size(), hits);
    } catch (Throwable t) {
      Reporter.caught(appContext, t, "PriceChecker.done");
    }
  }

  private static JSONObject obj(String evalResult) {
    try {
      Object v = new JSONTokener(evalResult).nextValue();
      if (v instanceof String) return new JSONObject((String) v);
    } catch (Throwable ignored) {
    }
    return null;
  }

  static String asset(Context c, String name) {
    try (InputStream in = c.getAssets().open(name)) {
      return new String(Reporter.readAll(in), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /** A valid rules.json in the files dir wins; the bundled copy is the fallback. */
  static String rules(Context c) {
    try {
      File f = new File(c.getFilesDir(), "rules.json");
      if (f.exists()) {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Throws when the file is not a JSON object, which sends control to the bundled copy.
        new JSONObject(s); // validate
        return s;
      }
    } catch (Exception ignored) {
    }
    try (InputStream in = c.getAssets().open("rules.json")) {
      return new String(Reporter.readAll(in), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // With no readable rules at all, price.js still gets an empty object.
      return "{}";
    }
  }
}
