package net.fenmeno.haul;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

/** Background worker that fetches the PC's daily list when a key is set,
 *  it is 06:00 or later, and today's run hasn't been applied yet. */
public class PcDealsWorker extends Worker {

  public PcDealsWorker(Context c, WorkerParameters p) {
    super(c, p);
  }

  @Override
  public Result doWork() {
    Context c = getApplicationContext();
    long now = System.currentTimeMillis();
    // Once a run ending after today's 05:30 is recorded, later runs that day make no request.
    if (!PcDeals.configured(c)
        || PcDeals.today(PcDeals.prefs(c).getLong("pc_ts", 0), now)) {
      return Result.success();
    }
    // Before 06:00 nothing is fetched. Success is returned so WorkManager does not retry.
    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6) {
      return Result.success();
    }
    try {
      PcDeals.sync(c);
    } catch (Throwable t) {
      Reporter.caught(c, t, "pc deals worker");
    }
    // Success even after a failure, so WorkManager never retries this run.
    return Result.success();
  }
}
