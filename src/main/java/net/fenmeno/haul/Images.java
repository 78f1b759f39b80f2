/*
 * Shows remote https images in ImageView rows. load tags the view with its URL and clears it, then
 * serves a memory-cache hit at once. Otherwise it downloads and decodes on one of three worker
 * threads, caches the bitmap and posts it back to the main thread, where the tag decides whether
 * the view still wants it.
 */
package net.fenmeno.haul;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Images {
    /** Bitmaps are counted by their bytes, up to an eighth of the heap. */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bm) {
                    return bm.getByteCount();
                }
            };
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    void load(String url, final ImageView view) {
        // The tag records which URL the view currently wants. The main-thread post below compares
        // against it, so a slow download for an earlier item cannot overwrite a recycled row.
        view.setTag(url);
        view.setImageDrawable(null);   // recycled rows must not show the previous item's photo
        if (url == null || !url.startsWith("https://")) return;  // only https images are loaded
        Bitmap hit = cache.get(url);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        pool.execute(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                try (InputStream in = con.getInputStream()) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    // A stream that does not decode yields null; nothing is cached then and the
                    // view stays empty.
                    if (bm == null) return;
                    cache.put(url, bm);
                    main.post(() -> {
                        if (url.equals(view.getTag())) view.setImageBitmap(bm);
                    });
                } finally {
                    con.disconnect();
                }
            } catch (Throwable ignored) {  // on failure the view stays empty
            }
        });
    }
}
