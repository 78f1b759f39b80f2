/*
 * Builds one user-agent string for the harvesting WebViews and keeps it for the rest of the
 * process.
 */
package net.fenmeno.haul;

import android.content.Context;
import android.webkit.WebSettings;

final class Net {
    private Net() {}

    private static String ua;

    synchronized static String userAgent(Context context) {
        if (ua == null) {
            // This fixed string is used only when the device default cannot be read. The same
            // marker stripping below is applied to it.
            String str = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36";
            try {
                str = WebSettings.getDefaultUserAgent(context);  // the device's own WebView UA
            } catch (Throwable ignored) {}
            ua = str.replace("; wv", "").replace(" Version/4.0", "");  // strip the WebView markers
        }
        return ua;
    }
}
