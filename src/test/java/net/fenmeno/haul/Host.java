/*
 * Helpers that start MainActivity with fresh state, drive the main looper and answer the WebViews
 * of a deal refresh or a price check the way real pages and their scripts would. launch must run
 * first in each test: it clears cached static state, cancels any price check and installs a
 * WorkManager that only queues work into the work list. harvest and product reach private fields
 * by reflection (the activity's harvester, its page lanes, the checker's WebView). They call
 * onPageFinished for each newly loaded URL and feed each script callback a JSON-quoted string.
 * Looper time moves only through idle, press and the waits inside harvest and product.
 */
package net.fenmeno.haul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The host's part in tests: starts MainActivity, runs the main looper, and plays the page's
 *  part for a WebView, which under Robolectric loads no page and runs no script: the load
 *  finishes, and each script is answered with what it would return. */
final class Host {
    private Host() {}

    /** The background work that WorkManager was asked to run, held until a test runs it. */
    static final List<Runnable> work = new ArrayList<>();

    /** Starts MainActivity as a new process would, with none of the last one's memory. */
    static MainActivity launch(Intent intent) throws Exception {
        // Ends any check a previous test left running, since PriceChecker keeps the current check
        // in a static field.
        PriceChecker.cancel();
        // Nulls the static caches of Deals and NotInterested so that nothing cached by an earlier
        // test survives. A renamed field makes getDeclaredField throw here.
        for (String[] f : new String[][] {{"Deals", "seenCache"}, {"NotInterested", "cache"}}) {
            Field field = Class.forName("net.fenmeno.haul." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        work.clear();
        // The previous test's work database is closed before a new test WorkManager is set up for
        // the application.
        WorkManagerTestInitHelper.closeWorkDatabase();
        // The executor only adds each runnable to work, so background work runs only when a test
        // runs those runnables itself.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(work::add).build());
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Clicks a button of the dialog on screen and lets its handler run. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The click handler may post tasks to the main looper, so the looper is drained before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, without moving its clock, until the condition holds (30 s at most). */
    static void until(BooleanSupplier condition) throws Exception {
        // The deadline uses wall-clock time because the condition usually waits on another thread;
        // the 20 ms sleep gives that thread time to progress between passes.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due within that
     * span.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The running price check's WebView, or null when no check runs. */
    static WebView checker() throws Exception {
        // current is static, so no owner is passed; webView belongs to the running check.
        Object checker = field(null, PriceChecker.class, "current");
        return checker == null ? null : (WebView) field(checker, PriceChecker.class, "webView");
    }

    static void finishLoad(WebView view) {
        ShadowWebView page = shadowOf(view);
        // Reports the last loaded URL as finished to the view's client, which is all a page load
        // amounts to here.
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
    }

    /** Answers the script last run in the view with this value, as JSON encodes a string. */
    static void answer(WebView view, String value) {
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
    }

    /**
     * Reads a private field by reflection; a wrong name throws NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String asset(String name) throws Exception {
        // Reads a script from the app's assets through a path relative to the working directory.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
    }

    /** Plays Amazon's deal pages for the main screen's running refresh: each page loads, its
     *  card count stops growing with no more to load, and the extractor gives what pages holds
     *  for the page's URL (a page without deals for any other). */
    static void harvest(MainActivity activity, Map<String, JSONObject> pages) throws Exception {
        // The condition never holds, so this runs until the refresh ends. The extra second of
        // looper time then lets the tasks posted at its end run.
        harvest(activity, pages, () -> false);
        idle(1000);
    }

    /** As above, until the refresh ends or the condition holds. */
    static void harvest(MainActivity activity, Map<String, JSONObject> pages, BooleanSupplier until)
            throws Exception {
        // The harvester holds several lanes, each with its own WebView, and every pass serves all
        // of them.
        Harvester harvester = (Harvester) field(activity, MainActivity.class, "harvester");
        Object[] lanes = (Object[]) field(harvester, Harvester.class, "pages");
        String count = asset("deals-count.js");
        String extract = asset("deals-extract.js");
        Map<WebView, String> loaded = new HashMap<>();
        Set<Object> answered = new HashSet<>();
        // At most 2000 passes of 200 ms of looper time each, about 400 seconds, before the loop
        // gives up without failing.
        for (int i = 0; i < 2000 && harvester.running() && !until.getAsBoolean(); i++) {
            for (Object lane : lanes) {
                WebView view = (WebView) field(lane, lane.getClass(), "webView");
                ShadowWebView page = shadowOf(view);
                String url = page.getLastLoadedUrl();
                // onPageFinished fires once per new URL in each view; loads that are not http are
                // skipped.
                if (url != null && url.startsWith("http") && !url.equals(loaded.get(view))) {
                    loaded.put(view, url);
                    page.getWebViewClient().onPageFinished(view, url);
                }
                ValueCallback<String> callback = page.getLastEvaluatedJavascriptCallback();
                // The answered set makes sure each callback is fed only once, so a script the app
                // has not rerun is not answered twice.
                if (callback == null || !answered.add(callback)) continue;
                String script = page.getLastEvaluatedJavascript();
                // Scripts are recognised by ending with the asset's text. The count answer reports
                // ten cards with no more to load, which lets the app move on to extraction.
                if (script.endsWith(count)) {
                    callback.onReceiveValue(JSONObject.quote("{\"n\":10,\"more\":false}"));
                } else if (script.endsWith(extract)) {
                    // url is the view's last loaded URL, so a page missing from pages yields an
                    // empty deal list.
                    JSONObject result = pages.get(url);
                    callback.onReceiveValue(JSONObject.quote(
                            result == null ? "{\"deals\":[]}" : result.toString()));
                }
            }
            // Moves the looper clock between passes so that delayed steps of the refresh fall due.
            idle(200);
        }
    }

    /** One product page of a running check: price.js gives this result; with no price read, the
     *  page's HTML holds none either. Then the check moves on. */
    static void product(JSONObject result) throws Exception {
        // A check must be running, or finishLoad fails on the null view.
        WebView view = checker();
        finishLoad(view);
        idle(2300);
        answer(view, result.toString());
        // optDouble gives -1 when price is missing. So a missing, zero or negative price also
        // answers the check's next script, the page HTML, with a page that holds nothing.
        if (result.optDouble("price", -1) <= 0) answer(view, "<html></html>");
        idle(2600);
    }
}
