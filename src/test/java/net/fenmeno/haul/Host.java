package net.fenmeno.haul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.time.Duration;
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

    static MainActivity launch(Intent intent) {
        work.clear();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(work::add).build());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Clicks a button of the dialog on screen and lets its handler run. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, without moving its clock, until the condition holds (30 s at most). */
    static void until(BooleanSupplier condition) throws Exception {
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

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The running price check's WebView, or null when no check runs. */
    static WebView checker() throws Exception {
        Field current = PriceChecker.class.getDeclaredField("current");
        current.setAccessible(true);
        Object checker = current.get(null);
        if (checker == null) return null;
        Field view = PriceChecker.class.getDeclaredField("webView");
        view.setAccessible(true);
        return (WebView) view.get(checker);
    }

    static void finishLoad(WebView view) {
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
    }

    /** Answers the script last run in the view with this value, as JSON encodes a string. */
    static void answer(WebView view, String value) {
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
    }

    /** One product page of a running check: price.js gives this result; with no price read, the
     *  page's HTML holds none either. Then the check moves on. */
    static void product(JSONObject result) throws Exception {
        WebView view = checker();
        finishLoad(view);
        idle(2300);
        answer(view, result.toString());
        if (result.optDouble("price", -1) <= 0) answer(view, "<html></html>");
        idle(2600);
    }
}
