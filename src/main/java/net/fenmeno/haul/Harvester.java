package net.fenmeno.haul;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Loads each Today's Deals section in background WebViews (one per parallel lane), runs the
 *  extractor script there and hands the parsed deals to a callback. The section list, skip rules
 *  and scripts come from outside (see setScripts), so none of that is hardcoded here. */
final class Harvester {
    /**
     * Every callback is invoked on the main thread, from the ui handler or from evaluateJavascript
     * results. count has a default body so implementers may ignore it.
     */
    interface Cb {
        void meta(String deliverTo, boolean signedOut);
        default void count(String section, int cards) {}
        void page(String name, List<Deals.Deal> deals, boolean blocked, boolean capped);
        void progress(int done, int total, String current);
        void done(int okPages, int total);
    }

    // Landing page of Today's Deals; it also lists the department links (see discover).
    static final String START = "https://www.amazon.com/deals";
    static final int LOAD_MORE_ROUNDS = 30;  // minimum load-more rounds on a full pass

    private final Context ctx;
    private final Page[] pages;         // one WebView per parallel lane (see [parallel])
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String extractJs, moreJs, countJs;  // extractor / load-more button / card-count probe
    /**
     * These defaults apply until setScripts parses the rules. cap is actually set in start, from
     * rounds and the full flag.
     */
    private int maxPages = 31, rounds = 4, cap;  // resolved by setScripts; cap = rounds (at least LOAD_MORE_ROUNDS on a full pass)

    private final List<String[]> queue = new ArrayList<>();  // [name, url]
    private final Set<String> queued = new HashSet<>();      // names already added to the queue in this run
    private Set<String> only;           // when non-null, only these section names are queued
    private Cb cb;
    /**
     * run is bumped by every start and cancel. Delayed posts capture it and do nothing once it has
     * changed, so a cancelled or restarted run cannot touch the new one.
     */
    private int nextIdx, finished, okPages, run;
    private boolean running;

    private final class Page {
        final WebView webView;
        String[] job;                       // [name, url] while busy, else null
        boolean busy;
        int gen;                            // bumped per load; late callbacks for a stale load are ignored
        int lastN;                          // card-count progress detection (see round())
        /**
         * flat counts consecutive rounds whose card count did not exceed lastN.
         */
        int flat;
        boolean partial;
        boolean scheduled;                  // an extractor is already queued for this load (onPageFinished may repeat)
        boolean extracted;                  // this load already extracted
        boolean followed;                   // the 'follow' link was already loaded for this job

        Page(WebView webView) {
            this.webView = webView;
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);     // the extractor scripts run in the page
            settings.setDomStorageEnabled(true);
            settings.setUserAgentString(Net.userAgent(webView.getContext()));
            settings.setBlockNetworkImage(true);     // images are not needed for extraction

            webView.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Blocks only non-http(s) links (app intents, market:// and the like).
                    String scheme = request.getUrl().getScheme();
                    return !"https".equals(scheme) && !"http".equals(scheme);
                }

                @Override public void onPageStarted(WebView view, String url, Bitmap icon) {}

                @Override public void onPageFinished(WebView view, String url) {
                    // The scheduled guard stops repeated finish events from starting a second
                    // round chain. The http prefix excludes the about:blank loads from stop and
                    // blank.
                    if (running && busy && job != null && !scheduled && url != null && url.startsWith("http"))
                        scheduleExtract(gen);
                }
            });
        }

        void load(String[] item) {
            // Per-job flags are reset here, including followed, so each section may follow one
            // inner link.
            job = item; busy = true; scheduled = false; extracted = false; followed = false;
            int generation = ++gen;
            webView.loadUrl(item[1]);
            // Extract anyway if the page never reports finished.
            ui.postDelayed(() -> {
                // Skipped when onPageFinished already scheduled the rounds for this load.
                if (generation != gen || !busy || scheduled) return;
                scheduleExtract(generation);   // a page that hangs after loading still yields what rendered
            }, 20000);
            // Hard cap for the whole section (load + load-more rounds), growing with the round cap,
            // so one hung page cannot stall the refresh.
            ui.postDelayed(() -> {
                // The timeout is 45 s plus 2 s per round: cap 4 gives 53 s and cap 30 gives 105 s.
                // A follow load keeps the same gen, so this timer still covers it.
                if (generation != gen || !busy || job == null || !running) return;
                Log.i("HAUL-DEALS", "section timeout " + job[0]);
                gen++;   // invalidate this load's pending rounds / its extract
                try { webView.stopLoading(); } catch (Throwable ignored) {}
                // A timed-out section reports no deals, not blocked, capped. For the landing page
                // this means discover(null), which may fall back to the static list.
                pageDone(this, null, new ArrayList<>(), false, true);
            }, 45000 + cap * 2000L);
        }

        void stop() {
            // Bumping gen drops every pending round, extract and timeout callback of the current
            // load.
            busy = false; job = null; gen++;
            try { webView.stopLoading(); webView.loadUrl("about:blank"); } catch (Throwable ignored) {}
        }

        void blank() {
            try { webView.loadUrl("about:blank"); } catch (Throwable ignored) {}
        }

        /** Before the first round: give the page a moment to settle. */
        private static final long MORE_READY_DELAY_MS = 2500L;
        /** Wait after each load-more press. */
        private static final long MORE_AFTER_CLICK_MS = 1400L;

        private void scheduleExtract(int generation) {
            // lastN starts at -1 so the first count, even 0, counts as growth and resets flat.
            scheduled = true; partial = false; lastN = -1; flat = 0;
            ui.postDelayed(() -> round(generation, 0), MORE_READY_DELAY_MS);
        }

        /** Presses load-more until the card count stops growing twice with no more button, or the
         *  round cap is hit, then extracts. */
        private void round(int generation, int clicks) {
            if (generation != gen || !busy || job == null) return;
            if (countJs == null) {   // no count script: fall back to a fixed round count
                if (clicks >= cap) { extract(generation); return; }
                webView.evaluateJavascript(moreJs, null);
                ui.postDelayed(() -> round(generation, clicks + 1), MORE_AFTER_CLICK_MS);
                return;
            }
            webView.evaluateJavascript(countJs, value -> {
                if (generation != gen || !busy || job == null) return;
                int n = 0; boolean more = false;
                try {
                    // evaluateJavascript hands back a JSON-encoded value. The count script returns
                    // a JSON string, so it is decoded once to a Java string and then parsed as an
                    // object. Any other result leaves n = 0 and more = false.
                    Object decoded = new JSONTokener(value).nextValue();
                    if (decoded instanceof String) {
                        JSONObject result = new JSONObject((String) decoded);
                        n = result.optInt("n");
                        more = result.optBoolean("more");
                    }
                } catch (Throwable ignored) {}
                if (n > lastN) { lastN = n; flat = 0; } else flat++;
                try { cb.count(job[0], n); } catch (Throwable ignored) {}
                // Pressing continues until the count has been flat twice with no button, or clicks
                // reaches cap. Counts 20, 40, 40, 40 with more false stop on the fourth probe.
                // With cap 0, extraction follows the first probe.
                if (!(flat >= 2 && !more) && clicks < cap) {
                    webView.evaluateJavascript(moreJs, null);
                    ui.postDelayed(() -> round(generation, clicks + 1), MORE_AFTER_CLICK_MS);
                } else {
                    partial = !(flat >= 2 && !more);   // cap hit before the page ran out
                    ui.postDelayed(() -> extract(generation), 400);
                }
            });
        }

        private void extract(int generation) {
            // extracted keeps a late fallback timer from running the extractor a second time on
            // the same load.
            if (generation != gen || extracted || !running || !busy) return;
            extracted = true;
            webView.evaluateJavascript(extractJs, value -> {
                if (generation != gen || !running || job == null) return;
                JSONObject parsed = null;
                try {
                    Object decoded = new JSONTokener(value).nextValue();
                    if (decoded instanceof String) parsed = new JSONObject((String) decoded);
                } catch (Throwable ignored) {}
                String follow = parsed == null ? "" : parsed.optString("follow", "");
                // Only one follow per job, and only to an amazon.com https URL. Clearing extracted
                // and scheduled lets the followed page's onPageFinished start a fresh round chain
                // under the same gen.
                if (!followed && follow.startsWith("https://www.amazon.com/")) {
                    // The extractor pointed at an inner department page: load it once and extract there.
                    followed = true; extracted = false; scheduled = false;
                    Log.i("HAUL-DEALS", "follow dept=" + job[0] + " " + follow);
                    webView.loadUrl(follow);
                    return;
                }
                // A missing or unparseable result yields an empty deal list.
                List<Deals.Deal> deals = parsed == null ? new ArrayList<>() : Deals.parse(parsed.toString(), job[0]);
                if (parsed != null) {
                    // Diagnostics: counts, a few sample deals and the extractor's hi/skip notes.
                    try {
                        StringBuilder sample = new StringBuilder();
                        for (int i = 0; i < Math.min(3, deals.size()); i++)
                            sample.append(" | ").append(deals.get(i).title.length() > 40
                                ? deals.get(i).title.substring(0, 40) : deals.get(i).title)
                                .append(" $").append(deals.get(i).price).append(" -").append(deals.get(i).pct).append('%');
                        Log.i("HAUL-DEALS", "page dept=" + job[0] + " deals=" + deals.size()
                            + " cards=" + parsed.optInt("cards") + " nodisc=" + parsed.optInt("nodisc")
                            + " noprice=" + parsed.optInt("noprice") + " signedOut=" + parsed.optBoolean("signedOut")
                            + " deliverTo=" + parsed.optString("deliverTo") + " title=" + parsed.optString("title") + sample);
                        JSONArray hi = parsed.optJSONArray("hi");
                        for (int i = 0; hi != null && i < hi.length(); i++)
                            Log.i("HAUL-DEALS", "hi dept=" + job[0] + " " + hi.optJSONObject(i));
                        JSONArray skips = parsed.optJSONArray("skip");
                        for (int i = 0; skips != null && i < skips.length(); i++)
                            Log.i("HAUL-DEALS", "skip dept=" + job[0] + " " + skips.optJSONObject(i));
                    } catch (Throwable ignored) {}
                }
                // Robot-check / error pages that yield no deals are reported as blocked.
                String title = parsed == null ? "" : parsed.optString("title", "").toLowerCase();
                // A page counts as blocked only when it gave no deals and its title looks like a
                // robot-check or error page.
                boolean blocked = deals.isEmpty() && (title.contains("robot") || title.contains("captcha") || title.contains("sorry"));
                pageDone(this, parsed, deals, blocked, partial);
            });
        }
    }

    Harvester(WebView... webViews) {   // one WebView per parallel lane (see [parallel])
        // At least one WebView is required; webViews[0] throws on an empty array.
        ctx = webViews[0].getContext();
        pages = new Page[webViews.length];
        for (int i = 0; i < webViews.length; i++) pages[i] = new Page(webViews[i]);
    }

    void setScripts(String rulesJson, String extractScript, String moreScript) {
        setScripts(rulesJson, extractScript, moreScript, null);
    }

    /** The rules JSON rides in a window variable that each script reads when it runs. */
    void setScripts(String rulesJson, String extractScript, String moreScript, String countScript) {
        // rulesJson is spliced in as a JavaScript expression, so it must be valid JSON. Each
        // script carries its own copy because every navigation clears window.
        String rules = "window.__haulRules=" + rulesJson + ";";
        extractJs = rules + extractScript;
        moreJs = rules + moreScript;
        // A null count script leaves countJs as it was.
        if (countScript != null) countJs = rules + countScript;
        try {
            JSONObject json = new JSONObject(rulesJson);
            // maxPages is at least 1. rounds is clamped to 0..10, so a rule of 25 becomes 10.
            maxPages = Math.max(1, json.optInt("maxPages", 31));   // caps how many sections one run queues
            rounds = Math.max(0, Math.min(10, json.optInt("moreRounds", 4)));
        } catch (Exception ignored) {}   // keep the defaults
    }

    boolean running() { return running; }

    int parallel() { return pages.length; }

    void start(Cb callback, Set<String> onlySections) {
        start(callback, onlySections, false);
    }

    /** [full] raises the load-more round cap to at least LOAD_MORE_ROUNDS. */
    void start(Cb callback, Set<String> onlySections, boolean full) {
        // Ignored while a run is active; call cancel first to restart.
        if (running) return;
        // For example, rounds 4 gives cap 4 normally and 30 on a full pass.
        cap = full ? Math.max(rounds, LOAD_MORE_ROUNDS) : rounds;
        cb = callback; only = onlySections; running = true; nextIdx = 0; finished = 0; okPages = 0;
        queue.clear(); queued.clear(); run++;
        // The landing page bypasses wanted, which rejects it by name. It is always queue index 0,
        // and it also counts toward maxPages.
        add(Deals.SITEWIDE, START);
        // Previously saved department links first, then discover() queues whatever else exists.
        Map<String, String> urls = Deals.deptUrls(ctx);
        for (String name : Deals.orderedSections(ctx)) {
            String u = urls.get(name);
            if (u != null && wanted(name, u)) add(name, u);
        }
        Log.i("HAUL-DEALS", "refresh start queued=" + queue.size() + " parallel=" + pages.length);
        pump();
    }

    void cancel() {
        // Cancelling never calls cb.done.
        running = false; run++;
        for (Page page : pages) page.stop();
    }

    private boolean wanted(String name, String url) {
        // queue includes the landing page, so maxPages 31 allows the landing page plus 30
        // sections.
        if (Deals.SITEWIDE.equals(name) || queued.contains(name) || queue.size() >= maxPages) return false;
        if (Deals.skipped(ctx, name, url)) return false;
        // The only filter never applies to the landing page.
        return only == null || only.contains(name);
    }

    private void add(String name, String url) { queue.add(new String[]{ name, url }); queued.add(name); }

    /** Hands the next queued job to every idle page, staggering the starts 500 ms apart, and ends
     *  the run once every page is idle and the queue is drained. */
    private void pump() {
        if (!running) return;
        int delayed = 0;
        boolean allIdle = true;
        for (Page page : pages) {
            if (page.busy) { allIdle = false; continue; }
            if (nextIdx < queue.size()) {
                String[] item = queue.get(nextIdx++);
                // Pages started in the same pump load 0, 500, 1000 ms apart.
                int captured = run; int stagger = 500 * delayed++;
                // The page is marked busy before its delayed load runs, so the next pump cannot
                // hand it a second job.
                page.busy = true; page.job = item; allIdle = false;
                ui.postDelayed(() -> { if (running && captured == run) page.load(item); }, stagger);
            }
        }
        // discover can still grow the queue while the landing page is loading. The run ends only
        // when every page is idle and nothing is left to hand out.
        if (!allIdle || nextIdx < queue.size()) {
            StringBuilder working = new StringBuilder();
            for (Page page : pages) {
                if (page.busy && page.job != null) {
                    if (working.length() > 0) working.append(", ");
                    working.append(page.job[0]);
                }
            }
            // The total can grow mid-run as departments are discovered.
            cb.progress(finished, queue.size(), working.toString());
            return;
        }
        running = false;
        cb.done(okPages, queue.size());
        for (Page page : pages) page.blank();   // drop the last pages from memory
    }

    private void pageDone(Page page, JSONObject parsed, List<Deals.Deal> deals, boolean blocked, boolean capped) {
        String name = page.job[0];
        // okPages counts pages with at least one deal, blocked or not.
        if (!deals.isEmpty()) okPages++;
        try {
            if (Deals.SITEWIDE.equals(name)) {   // the landing page carries delivery info and the department links
                if (parsed != null) cb.meta(parsed.optString("deliverTo", ""), parsed.optBoolean("signedOut", false));
                discover(parsed == null ? null : parsed.optJSONArray("depts"));
            }
            cb.page(name, deals, blocked, capped);
        } catch (Throwable e) {
            Reporter.caught(ctx, e, "harvest page");
        }
        // This bookkeeping runs even when a callback threw, so the run still advances.
        finished++;
        // The new gen drops this load's pending timers, so its timeout cannot end the next job.
        page.busy = false; page.job = null; page.gen++;
        int captured = run;
        // The captured run keeps a stale pump from restarting a cancelled or new run.
        ui.postDelayed(() -> { if (captured == run) pump(); }, 400);
    }

    /** Queues the department links found on the landing page and saves them for the next run.
     *  With nothing found and nothing else queued, the static list (index 1..) is used. */
    private void discover(JSONArray depts) {
        Map<String, String> found = new HashMap<>();
        List<String> names = new ArrayList<>();
        if (depts != null) for (int i = 0; i < depts.length(); i++) {
            JSONObject dept = depts.optJSONObject(i);
            if (dept == null) continue;
            String url = dept.optString("url", "");
            String label = dept.optString("label", "");
            if (url.startsWith("https://www.amazon.com/") && !label.isEmpty()) { names.add(label); found.put(label, url); }
        }
        if (!names.isEmpty()) {
            Deals.rememberDepts(ctx, names);
            Deals.saveDeptUrls(ctx, found);   // feeds the next refresh's pre-load
        }
        // The static list is used only when the landing page yielded no departments and nothing
        // else was queued. Index 0 is skipped.
        if (found.isEmpty() && queue.size() <= 1)
            for (int i = 1; i < Deals.PAGES.length; i++) found.put(Deals.PAGES[i][0], Deals.url(Deals.PAGES[i][1]));
        // Known section order first...
        for (String name : Deals.orderedSections(ctx)) {
            String u = found.get(name);
            if (u != null && wanted(name, u)) add(name, u);
        }
        // ...then anything else discovered.
        for (Map.Entry<String, String> e : found.entrySet())
            if (wanted(e.getKey(), e.getValue())) add(e.getKey(), e.getValue());
    }
}
