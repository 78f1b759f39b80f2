package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The push settings and "Test push" against the ntfy stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static void testPush(MainActivity a, String url, String token) throws Exception {
        a.findViewById(R.id.settings).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.ntfy_on)).setChecked(true);
        ((EditText) d.findViewById(R.id.ntfy_url)).setText(url);
        ((EditText) d.findViewById(R.id.ntfy_topic)).setText("haul");
        ((EditText) d.findViewById(R.id.ntfy_token)).setText(token);
        d.findViewById(R.id.test_push).performClick();
        Host.until(() -> Host.text(a, R.id.status).startsWith("Test push "));
        Host.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void testPushIsSentWithTheTokenAndRefusedWithAnother() throws Exception {
        try (Stub ntfy = new Stub("Ntfy", "0", "tk_good")) {
            MainActivity a = Host.launch(new Intent());
            testPush(a, ntfy.url + "/", "tk_good");
            assertEquals("Test push sent", Host.text(a, R.id.status));
            assertEquals("message topic=haul title=Haul test tags=moneybag click=null body=Test push from Haul",
                    ntfy.next());
            assertTrue(Alerts.prefs(RuntimeEnvironment.getApplication()).getBoolean("ntfyOn", false));

            testPush(a, ntfy.url, "tk_bad");
            assertEquals("Test push failed: Server answered 403 (check the token)", Host.text(a, R.id.status));
        }
    }
}
