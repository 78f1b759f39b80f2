package net.fenmeno.haul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: starts MainActivity as a launcher would, with the extra named by
 *  -Dextra=name or -Dextra=name=value, lets the main looper run and prints the screen.
 *  Run with: mvn -q test -Dtest=Run [-Dextra=check] */
@RunWith(RobolectricTestRunner.class)
public class Run {
    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainActivity.class);
        String extra = System.getProperty("extra", "");
        if (!extra.isEmpty()) {
            String[] kv = extra.split("=", 2);
            if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
            else intent.putExtra(kv[0], true);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen ==");
        print(activity.getWindow().getDecorView(), "");
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== opened: " + opened.getAction() + " " + opened.getDataString());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) {
            System.out.println(indent + "[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v instanceof TextView) {
            System.out.println(indent + "(" + ((TextView) v).getHint() + ")");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
