package net.fenmeno.haul;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Background price checker: one check-and-notify cycle.
 *
 * <p>Starts {@link PriceChecker} on the main thread and waits for it to finish. If a check
 * is already running, the checker refuses to start and this cycle is skipped.
 */
public class PriceWorker extends Worker {
    public PriceWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            // With an empty watch list, needsCheck and lastWorker are left untouched.
            if (WatchStore.load(ctx).length() == 0) {
                return Result.success(); // nothing to watch
            }

            final CountDownLatch done = new CountDownLatch(1);
            // The latch orders these writes on the main thread before the reads after await().
            final int[] counts = {-1, 0}; // [0]=-2 (didn't start) | -1 unknown | first done() count | [1]=second done() count
            final Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                try {
                    boolean started = PriceChecker.start(ctx, new PriceChecker.Cb() {
                        @Override
                        public void progress(int checked, int total, String item) {
                        }

                        @Override
                        public void done(int ok, int total, int alerted) {
                            counts[0] = ok;
                            counts[1] = total;
                            done.countDown();
                        }
                    });
                    if (!started) {
                        counts[0] = -2; // a check is already running; skip this cycle
                        done.countDown();
                    }
                } catch (Throwable error) {
                    // counts[0] stays -1 here, so the cycle is recorded as failed.
                    Reporter.caught(ctx, error, "PriceWorker start");
                    done.countDown();
                }
            });

            // On timeout counts[0] is still -1 unless done() arrived, so the cycle counts as
            // failed. The cancel is posted but not awaited.
            if (!done.await(9, TimeUnit.MINUTES)) {
                main.post(PriceChecker::cancel); // stop the in-process checker
            }
            if (counts[0] == -2) {
                return Result.success(); // busy; skipped
            }

            // a cycle that didn't finish with a positive count is flagged for the UI and
            // raises a tap-to-check reminder; a good cycle clears the flag. the result stays
            // SUCCESS either way.
            boolean failed = counts[0] <= 0;
            // lastWorker reads like "ok 4/12 @<epoch millis>"; a failed start shows "fail -1/0".
            Alerts.prefs(ctx).edit().putBoolean("needsCheck", failed)
                    .putString("lastWorker",
                            (failed ? "fail " : "ok ") + counts[0] + "/" + counts[1]
                                    + " @" + System.currentTimeMillis())
                    .apply();
            if (failed) {
                Alerts.postTapToCheck(ctx);
            }
        } catch (Throwable error) {
            Reporter.caught(ctx, error, "PriceWorker");
        }
        // Always SUCCESS, even after a caught error, so WorkManager never retries this run with
        // backoff.
        return Result.success();
    }
}
