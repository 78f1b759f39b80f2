package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash is queued and the next start sends it, cleaned, to the report stand-in; a caught
 *  error is sent at once. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void aCrashReachesTheReportStandInWithoutItsSecrets() throws Exception {
        try (Stub reports = new Stub("Reports", "8790", "haul-dev-reports")) {
            Thread.setDefaultUncaughtExceptionHandler(null);
            Host.launch(new Intent());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("lost https://www.amazon.com/dp/B0ABCDEF12?tag=me-20 with Bearer tk_secret"));
            Host.launch(new Intent());

            String line = reports.next();
            assertTrue(line, line.startsWith("reports "));
            JSONObject body = new JSONObject(line.substring("reports ".length()));
            assertEquals("haul", body.getString("app"));
            JSONObject report = body.getJSONArray("reports").getJSONObject(0);
            assertEquals("native", report.getString("kind"));
            assertEquals("Uncaught java.lang.IllegalStateException: lost "
                    + "https://www.amazon.com/dp/B0ABCDEF12?[removed] with Bearer [removed]", report.getString("message"));
            assertEquals("thread " + Thread.currentThread().getName(), report.getString("context"));

            SharedPreferences queue = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("haul_reports", Context.MODE_PRIVATE);
            Host.until(() -> queue.getString("q", "").equals("[]"));
            Reporter.caught(RuntimeEnvironment.getApplication(), new IOException("timed out"), "watch sync");
            report = new JSONObject(reports.next().substring("reports ".length()))
                    .getJSONArray("reports").getJSONObject(0);
            assertEquals("caught", report.getString("kind"));
            assertEquals("java.io.IOException: timed out", report.getString("message"));
            assertEquals("watch sync", report.getString("context"));
        }
    }
}
