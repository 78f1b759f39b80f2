package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity starts, schedules its periodic work and opens the "url" extra. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsSchedulesAndOpensTheUrlExtra() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://www.amazon.com/dp/B000000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WorkManager work = WorkManager.getInstance(activity);
        for (String name : new String[] {"prices", "pc_deals"}) {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
            assertEquals(1, infos.size());
            assertTrue(infos.get(0).getPeriodicityInfo() != null);
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.amazon.com/dp/B000000001", opened.getDataString());

        activity.onNewIntent(new Intent().putExtra("url", "https://www.amazon.com/dp/B000000002"));
        assertEquals("https://www.amazon.com/dp/B000000002",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
