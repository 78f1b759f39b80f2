/*
 * Computes a 0–100 trust score and a letter grade for a product listing from its aggregate rating,
 * rating count, star histogram, age, brand and storefront data, plus an optional list of reviews.
 * score() maps a Bayesian-adjusted rating onto 0–100, subtracts fixed penalties for listing
 * signals, then subtracts the totals returned by bought() and hijack(). Those two scan the review
 * texts with regexes, word-shingle similarity and title keyword overlap. Every penalty appends a
 * readable reason, and the text checks also add quoted evidence to the Result. score() writes
 * bookkeeping back into the Input, so a caller can pre-fill those fields to override the counts
 * derived from the visible list.
 */
package net.fenmeno.haul;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Trust score: listing (Bayesian rating, review velocity, captured histogram, listing age, brand)
 *  + review-text analysis (incentivized reviews via gift cards / refunds / discounts, mass-scale
 *  copy-paste praise, short generic 5★ reviews, merged listings where reviews are about another
 *  product, variation context, sudden rating jumps, listing hijack / bait-and-switch). */
final class Trust {

    /**
     * Holds only static members and is never instantiated.
     */
    private Trust() {}

    // --- configuration ----------------------------------------------------------------

    static final int    FEW      = 200;
    /**
     * Weight of the prior in bayes(): it acts like 50 phantom ratings, so a listing with 50 real
     * ratings lands halfway between its own rating and PRIOR_R.
     */
    static final double PRIOR_N = 50;
    /**
     * Rating carried by the phantom ratings; small counts are pulled toward 4★.
     */
    static final double PRIOR_R = 4;

    /**
     * Applied with find(), so one matching phrase anywhere flags the whole review; bought() quotes
     * around the first match only.
     */
    static final java.util.regex.Pattern INCENTIVE = java.util.regex.Pattern.compile(
            "gift ?cards?|free in exchange|refund for (?:a |my )?review" +
            "|offered (?:me )?(?:a )?(?:full )?refund|card in the (?:box|package)" +
            "|asked (?:me )?to (?:leave|write|post|change)" +
            "|(?:5|five) stars? for (?:a |the )?(?:refund|gift|free|discount)" +
            "|paid (?:for )?(?:my )?reviews?|review club|compensated" +
            "|discount for (?:a |my |an honest )?review|free product for (?:a |my )?review" +
            "|in exchange for (?:a |my |an )?(?:honest |positive |5 star )?review",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * The alternatives have no word boundaries, so "perfect" also matches inside "perfectly";
     * bought() counts a hit only in five-star reviews under 15 words.
     */
    static final java.util.regex.Pattern GENERIC = java.util.regex.Pattern.compile(
            "great product|highly recommend|works perfectly|works great|love it|exceeded (?:my )?expectations"
            + "|five stars|5 stars|good quality|great quality|as described|perfect|amazing|excellent|awesome",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * A single digit anywhere counts as a detail, so a review saying "5 stars" is never
     * detail-free.
     */
    static final java.util.regex.Pattern NUMBERS = java.util.regex.Pattern.compile("\\d");

    // time span / usage duration mentioned in the review ("after 2 weeks"), (detail-free praise signal)
    static final java.util.regex.Pattern SPAN = java.util.regex.Pattern.compile(
            "\\b(?:after|for|in|within|over)\\s+(?:a|an|one|two|three|few|several|couple(?: of)?|\\d+)"
            + "\\s+(?:days?|weeks?|months?|years?|hours?|uses?|washes)\\b",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    // negative connector — detail-free reviews praise only, without nuance
    static final java.util.regex.Pattern NEGATIVE = java.util.regex.Pattern.compile(
            "\\b(?:but|only issue|only problem|wish|however|though|downside|cons?|complaint|unfortunately|minor issue)\\b",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    // product words for merged listing / topic shift detection
    static final String[] TYPES = {
        "charger","cable","headphones","earbuds","speaker","case","cover","shoes","shirt","dress","pants",
        "lamp","bottle","vacuum","blender","mouse","keyboard","battery","batteries","knife","pan","pot",
        "toy","book","watch","bag","backpack","pillow","sheets","bulb","camera","tripod","drill","phone",
        "tablet","monitor","chair","desk","towel","mug","cup","filter","brush","shampoo","cream","serum",
        "supplement","vitamins","socks","jacket","mattress","router","adapter","stand","mount","light",
        "fan","heater","scale","grill","toothbrush","razor","trimmer","printer","ink","gloves","hat",
        "wallet","sunglasses","blanket","rug","curtains","hose","sprayer","tent","bike"
    };
    /**
     * Title words dropped before keyword matching, on top of words shorter than four letters and
     * all-digit words; compared against the lowercase tokens from words().
     */
    private static final java.util.Set<String> STOP = new java.util.HashSet<>(java.util.Arrays.asList(
            "with","for","and","the","pack","inch","inches","black","white","compatible","new","upgraded",
            "version","from","that","this","your","size","color","style","set","pcs","piece","pieces",
            "men","women","kids","large","small","medium","2024","2025","2026"));

    // --- input / output types ----------------------------------------------------------

    static final class Review {
        /**
         * Defaults to empty so the matchers and words() get a string when the no-arg constructor
         * is used.
         */
        String text = "";
        /**
         * 1 to 5 when known; the checks treat 0 or below as unknown (sorted last, quoted as "?★",
         * skipped by the rating-jump test).
         */
        int stars;
        /**
         * Every check tests day > 0, so day 0 is treated as unknown as well.
         */
        long day = -1;          // days since epoch, -1 = unknown
        /**
         * A review with verified false, or with vine true, counts once toward
         * Input.vineOrUnverified.
         */
        boolean verified;
        boolean vine;
        /**
         * Compared trimmed and lowercased, and only counted when the listing has a title and at
         * least four reviews.
         */
        String variation = "";  // which variation was bought (if stated)
        Review() {}
        /**
         * Reviews built this way are marked verified, and null text becomes empty.
         */
        Review(int stars, String text, long day) {
            this.stars = stars; this.text = text == null ? "" : text; this.day = day; this.verified = true;
        }
    }

    /** listing + reviews. All fields optional (-1/null = unknown). */
    static final class Input {
        /**
         * score() returns an ungraded result when rating or count is 0 or below.
         */
        double rating = -1;
        long count = -1;
        /**
         * Below 90 days a new-listing penalty applies; above 1095 days it combines with
         * RECENT_MODEL on the title.
         */
        int ageDays = -1;                 // listing age in days
        /**
         * bought() takes the maximum of this value and every review day, so a later review date
         * overrides it.
         */
        long today = -1;                  // today as days since epoch (fallback: latest review date)
        /**
         * Index 0 is the 1★ share and index 4 the 5★ share; used only when the array has exactly
         * five entries.
         */
        double[] hist;                    // [1..5] star shares in percent when known
        String brand;                     // null = unknown
        /**
         * False counts as an unknown brand; any non-null value also does so when brand is null.
         */
        Boolean hasStore;                 // seller has its own storefront?
        String title;
        List<Review> list;
        /* bookkeeping (set by score) */
        int reviews;                      // reviews read
        /**
         * Computed by score() only when reviews is still 0 or below, so pre-filled totals from
         * elsewhere are kept.
         */
        int vineOrUnverified;
        /**
         * Built from the list's positive days only when null; score() sorts a copy, never this
         * array.
         */
        long[] reviewDays;
    }

    static final class Result {
        /**
         * Grade "?" and score -1 stay when no rating data is present.
         */
        String grade = "?";
        int score = -1;
        double bayes = -1;
        final List<String> reasons = new ArrayList<>();
        /**
         * Besides incentive quotes, bought() also adds copy-paste, generic, merged-listing,
         * rating-jump and detail-free evidence here.
         */
        final List<String> incentive = new ArrayList<>();   // evidence texts: gift cards / refunds
        final List<String> hijack = new ArrayList<>();      // evidence texts: listing hijack / switch
        /**
         * Each flag is set in the same step that adds its penalty.
         */
        boolean incentiveHit, copyPaste, topicShift, switchComplaint;

        /**
         * Set together with the 20-point penalty in bought().
         */
        boolean jump; // recent reviews suddenly 5★ while older ones are bad
    }

    // --- listing signals ----------------------------------------------------------------

    /** Random brand: 3-8 letters, vowel share < 30%. */
    static boolean randomBrand(String brand) {
        // Null or blank counts as random; otherwise only strings of 3 to 8 capital letters can
        // qualify, with Y counted as a vowel. Example: "ZOPKX" has 1 vowel out of 5, which is 0.2,
        // so true; "AUDIO" has 4 out of 5, so false; "Zopkx" fails the pattern, so false.
        if (brand == null) return true;
        String s = brand.trim();
        if (s.isEmpty()) return true;
        if (!s.matches("[A-Z]{3,8}")) return false;
        int v = 0;
        for (char c : s.toCharArray()) if ("AEIOUY".indexOf(c) >= 0) v++;
        return v * 1.0 / s.length() < 0.30;
    }

    /** Score a listing. Listing signals need input; with a review list it is (re)filled. */
    static Result score(Input in) {
        Result res = new Result();
        // Without a positive rating and count there is nothing to adjust, so no listing or text
        // signals are evaluated.
        if (in == null || in.rating <= 0 || in.count <= 0) {
            res.reasons.add("No rating data");
            return res;
        }
        // Example: 4.8★ from 10 ratings gives (48 + 200) / 60 = 4.13★.
        res.bayes = bayes(in.rating, in.count);
        // Linear map where 3.5★ gives 0 and 4.6★ gives 100, clamped to that range; 4.13★ gives
        // (0.63 / 1.1) × 100 ≈ 57.6. The score only decreases after this point, so 100 stays the
        // ceiling.
        double s = Math.max(0, Math.min(100, (res.bayes - 3.5) / (4.6 - 3.5) * 100));
        res.reasons.add(String.format(Locale.US, "%.1f★ from %,d ratings → adjusted %.2f★",
                in.rating, in.count, res.bayes));
        // Penalties may drive s below zero; the clamp happens only at the end.
        if (in.count < FEW) { s -= 20; res.reasons.add("Few ratings (under " + FEW + ")"); }

        if (in.hist != null && in.hist.length == 5) {
            // Example: 80% at 5★ plus 8% at 1★ is 88, and 2★+3★ at 5 is at most 7, so the J-shape
            // penalty applies.
            double polar = in.hist[4] + in.hist[0];   // 5★+1★
            double meh = in.hist[1] + in.hist[2];     // 2★+3★
            if (polar >= 85 && meh <= 7) {
                s -= 25;
                res.reasons.add(String.format(Locale.US,
                        "J-shaped stars: 5★+1★ = %.0f%%, 2★+3★ = %.0f%%", polar, meh));
            }
        }
        // ageDays of -1 means unknown and skips both branches.
        if (in.ageDays >= 0 && in.ageDays < 90) {
            if (in.count >= 100) {
                s -= 20;
                res.reasons.add("Listed " + in.ageDays + " days ago but already " + in.count + " ratings");
            } else {
                s -= 10;
                res.reasons.add("New listing (" + in.ageDays + " days)");
            }
        }
        // review texts
        if (in.list != null && !in.list.isEmpty()) {
            int sampled = in.list.size();
            // Fill counts only when the caller has not supplied them.
            if (in.reviews <= 0) {
                in.reviews = sampled;
                int vu = 0;
                for (Review r : in.list) if (r.vine || !r.verified) vu++;
                in.vineOrUnverified = vu;
            }
            if (in.reviewDays == null) {
                List<Long> ds = new ArrayList<>();
                for (Review r : in.list) if (r.day > 0) ds.add(r.day);
                in.reviewDays = new long[ds.size()];
                for (int i = 0; i < ds.size(); i++) in.reviewDays[i] = ds.get(i);
            }
            // Both helpers return positive penalty totals and also append their reasons and
            // evidence to res.
            s -= bought(in, res);
            s -= hijack(in, res);
        }
        // old listing advertising a "new model" in the title -- possible hijack rebranding
        if (in.ageDays > 3 * 365 && in.title != null
                && RECENT_MODEL.matcher(in.title).find()) {
            // 3 × 365 = 1095 days; the year figure truncates, so 1100 days is reported as 3 y.
            s -= 8;
            res.reasons.add("Listed over 3 years ago (" + (in.ageDays / 365) + " y) but the title claims a new model");
        }
        // review quality: share of Vine/unverified, time clustering
        if (in.reviews >= 3 && in.vineOrUnverified * 1.0 / in.reviews > 0.3) {
            s -= 15;
            res.reasons.add(in.vineOrUnverified + " of " + in.reviews + " visible reviews are Vine or unverified");
        }
        if (in.reviewDays != null && in.reviewDays.length >= 5) {
            // Sorts a copy so the stored array keeps its order.
            long[] ds = in.reviewDays.clone();
            java.util.Arrays.sort(ds);
            int win = 0;
            // Two pointers: j moves forward until ds[i] − ds[j] ≤ 14, so i − j + 1 is the largest
            // number of reviews within an inclusive 14-day span ending at ds[i]. Days 1, 2, 3, 20,
            // 40 give win = 3.
            for (int i = 0, j = 0; i < ds.length; i++) {
                while (ds[i] - ds[j] > 14) j++;
                win = Math.max(win, i - j + 1);
            }
            // With win 3 of 5 that is 0.6 > 0.4, so 15 points are subtracted.
            if (win * 1.0 / ds.length > 0.4) {
                s -= 15;
                res.reasons.add(win + " of " + ds.length + " visible reviews within 14 days");
            }
        }
        // brand: unknown or random
        if ((in.hasStore != null && !in.hasStore)
                || (in.brand != null && randomBrand(in.brand))
                || (in.brand == null && in.hasStore != null)) {
            // Three triggers: the storefront is known to be absent; a brand is given but looks
            // random (blank counts); or there is no brand while the storefront status is known. If
            // both brand and hasStore are null, no penalty applies.
            s -= 10;
            res.reasons.add("Unknown brand" + (in.brand != null && !in.brand.isEmpty() ? " (" + in.brand + ")" : ""));
        }
        // Clamped at zero after all penalties, then rounded.
        res.score = (int) Math.round(Math.max(0, s));
        // Cut-offs 80 / 65 / 50 / 35; anything under 35 is F.
        res.grade = res.score >= 80 ? "A" : res.score >= 65 ? "B" : res.score >= 50 ? "C" : res.score >= 35 ? "D" : "F";
        return res;
    }

    // --- review text analysis -----------------------------------------------------------

    static List<String> words(String s) {
        // Lowercases with the US locale and keeps runs of a–z, digits and apostrophes; any other
        // character, including accented letters, splits tokens. Null gives an empty list.
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[a-z0-9']+")
                .matcher(s == null ? "" : s.toLowerCase(Locale.US));
        while (m.find()) out.add(m.group());
        return out;
    }

    /**
     * A set of n consecutive words joined by spaces, so repeats collapse; fewer than n words gives
     * an empty set. For example, 4 words with n = 3 give 2 shingles.
     */
    static java.util.Set<String> shingles(List<String> w, int n) {
        java.util.Set<String> s = new java.util.HashSet<>();
        for (int i = 0; i + n <= w.size(); i++) {
            s.add(String.join(" ", w.subList(i, i + n)));
        }
        return s;
    }

    /**
     * Intersection over union; with sizes 4 and 5 sharing 3 shingles the result is 3 / (4 + 5 − 3)
     * = 0.5. An empty side gives 0.
     */
    static double jaccard(java.util.Set<String> a, java.util.Set<String> b) {
        if (a.isEmpty() || b.isEmpty()) return 0;
        int inter = 0;
        for (String x : a) if (b.contains(x)) inter++;
        return inter * 1.0 / (a.size() + b.size() - inter);
    }

    private static String quote(String s, int around) {
        // The window runs from 60 chars before to 80 after the match start, clipped to the text;
        // e.g. around 100 in a 300-char text takes chars 40 to 180, with ellipses on both sides.
        int a = Math.max(0, around - 60), b = Math.min(s.length(), around + 80);
        return "“" + (a > 0 ? "…" : "") + s.substring(a, b).trim() + (b < s.length() ? "…" : "") + "”";
    }
    /**
     * Starts at index 0, so at most the first 80 chars and no leading ellipsis.
     */
    private static String quote(String s) { return quote(s, 0); }

    /** Review text signals. Appends reasons and evidence texts to res; returns penalty points. */
    static double bought(Input in, Result res) {
        // Assumes a non-null list; score() calls this only when the list is non-empty.
        List<Review> list = in.list;
        double pen = 0;
        // most damning first: low ratings count first in the evidence
        List<Review> byRating = new ArrayList<>(list);
        // Unknown stars map to 9 and sort after 5★; the sort is stable, so ties keep list order.
        Collections.sort(byRating, (a, b) ->
                Integer.compare(a.stars > 0 ? a.stars : 9, b.stars > 0 ? b.stars : 9));
        // 1) gift cards / refunds / discount for review
        int inc = 0;
        // Every match is counted, but only the first three get quoted; the 30-point penalty is
        // flat regardless of the count.
        for (Review r : byRating) {
            java.util.regex.Matcher mm = INCENTIVE.matcher(r.text);
            if (mm.find()) {
                inc++;
                if (inc <= 3) res.incentive.add("Mentions an incentive (" + (r.stars > 0 ? r.stars + "★" : "?★") + "): " + quote(r.text, mm.start()));
            }
        }
        if (inc > 0) {
            pen += 30; res.incentiveHit = true;
            res.reasons.add(inc + (inc == 1 ? " review mentions" : " reviews mention") + " gift cards / refunds for reviews");
        }
        // 2) copy-paste praise: almost identical / identical phrase in many 5★ reviews
        List<Review> five = new ArrayList<>();
        // Only exactly 5★ reviews feed the copy-paste, generic and detail-free checks.
        for (Review r : list) if (r.stars == 5) five.add(r);
        List<java.util.Set<String>> sh3 = new ArrayList<>();
        for (Review r : five) sh3.add(shingles(words(r.text), 3));
        java.util.Set<Integer> clustered = new java.util.TreeSet<>();
        String mirrorPair = null;
        // Compares every pair of five-star reviews; both need at least three distinct 3-word
        // shingles and Jaccard ≥ 0.35. mirrorPair keeps the earlier text of the first matching
        // pair.
        for (int i = 0; i < five.size(); i++)
            for (int j = i + 1; j < five.size(); j++)
                if (sh3.get(i).size() >= 3 && sh3.get(j).size() >= 3
                        && jaccard(sh3.get(i), sh3.get(j)) >= 0.35) {
                    clustered.add(i); clustered.add(j);
                    if (mirrorPair == null) mirrorPair = five.get(i).text;
                }
        // frequent 5-word 5★ phrases
        Map<String, java.util.Set<Integer>> phrases = new HashMap<>();
        // Maps each 5-word phrase to the indices of the reviews containing it; the shingle set
        // means a review counts once per phrase.
        for (int i = 0; i < five.size(); i++)
            for (String ph : shingles(words(five.get(i).text), 5))
                phrases.computeIfAbsent(ph, k -> new java.util.HashSet<>()).add(i);
        String topPhrase = null; int topN = 0;
        // A phrase needs at least three reviews; among ties the first found in HashMap iteration
        // order wins.
        for (Map.Entry<String, java.util.Set<Integer>> e : phrases.entrySet())
            if (e.getValue().size() >= 3 && e.getValue().size() > topN) { topN = e.getValue().size(); topPhrase = e.getKey(); }
        // Three mutually similar reviews or one shared phrase is enough; the 20 points are added
        // once even if both hold.
        if (clustered.size() >= 3 || topPhrase != null) {
            pen += 20; res.copyPaste = true;
            res.reasons.add("Copy-paste praise in 5★ reviews");
            if (clustered.size() >= 3)
                res.incentive.add(clustered.size() + " five-star reviews read almost the same: " + quote(mirrorPair));
            if (topPhrase != null)
                res.incentive.add("Same phrase in " + topN + " reviews: “" + topPhrase + "”");
        }
        // 3) short generic 5★ reviews without detail
        int generic = 0; String genericQ = null;
        for (Review r : five) {
            int n = words(r.text).size();
            // n > 0 keeps empty texts out even though GENERIC could not match them anyway.
            if (n > 0 && n < 15 && GENERIC.matcher(r.text).find()) { generic++; if (genericQ == null) genericQ = r.text; }
        }
        // Example: 10 five-star reviews with 4 generic ones gives 0.4, which passes; 3 of 8 passes
        // the count test but fails the share test.
        if (five.size() >= 4 && generic >= 3 && generic * 1.0 / five.size() >= 0.4) {
            pen += 10;
            res.reasons.add(generic + " of " + five.size() + " five-star reviews are short and generic");
            res.incentive.add("Short generic praise: " + quote(genericQ));
        }
        // 4) merged listing: reviews that mention no title word but another product type
        if (in.title != null && list.size() >= 4) {
            java.util.Set<String> kw = new java.util.HashSet<>();
            // "Wireless Earbuds with Charging Case" yields wireless, earbuds, charging and case;
            // "with" is a stop word.
            for (String w : words(in.title)) if (w.length() >= 4 && !STOP.contains(w) && !w.matches("\\d+")) kw.add(w);
            int other = 0; String otherQ = null;
            for (Review r : list) {
                java.util.Set<String> rw = new java.util.HashSet<>(words(r.text));
                boolean titleHit = false;
                // Matches singular and plural in both directions, so "case" hits "cases" and
                // "earbuds" hits "earbud".
                for (String k : kw)
                    if (rw.contains(k) || rw.contains(k + "s")
                            || (k.endsWith("s") && rw.contains(k.substring(0, k.length() - 1)))) { titleHit = true; break; }
                if (titleHit) continue;
                // Reviews that name a title keyword are skipped; any other review counts once, at
                // its first TYPES word that is not itself a keyword.
                for (String t : TYPES) if (rw.contains(t) && !kw.contains(t)) { other++; if (otherQ == null) otherQ = r.text; break; }
            }
            // Example: 2 off-topic reviews out of 8 is 0.25, which adds 15 points. A title with no
            // keywords never triggers this.
            if (!kw.isEmpty() && other * 1.0 / list.size() >= 0.25) {
                pen += 15;
                res.reasons.add(other + " of " + list.size() + " reviews seem to be about a different product (merged listing?)");
                res.incentive.add("About another product? " + quote(otherQ));
            }
            // variations named in the reviews -- context for the buyer
            java.util.Set<String> vars = new java.util.HashSet<>();
            for (Review r : list) if (r.variation != null && !r.variation.trim().isEmpty()) vars.add(r.variation.trim().toLowerCase(Locale.US));
            // Two or more variations add only a reason; five or more also add 5 points.
            if (vars.size() >= 2) {
                res.reasons.add("Reviews cover " + vars.size() + " variations (Style/Color/Size)");
                if (vars.size() >= 5) pen += 5;
            }
        }
        // 5) rating jump: within 30 days mostly 5★, older ones bad
        long now = in.today; for (Review r : list) now = Math.max(now, r.day);
        if (now > 0) {
            int recent = 0, recent5 = 0, older = 0; double olderSum = 0;
            for (Review r : list) {
                if (r.day <= 0 || r.stars <= 0) continue;
                // "Recent" is inclusive: a review 30 days before now still counts.
                if (now - r.day <= 30) { recent++; if (r.stars == 5) recent5++; }
                else { older++; olderSum += r.stars; }
            }
            // Example: 3 of 4 recent reviews at 5★ is 0.75, and older ones at 1, 2, 4 average
            // 2.33, so the 20-point jump applies.
            if (recent >= 3 && older >= 3 && recent5 * 1.0 / recent >= 0.7 && olderSum / older <= 3.0) {
                pen += 20; res.jump = true;
                double avgOlder = olderSum / older;
                res.reasons.add(String.format(Locale.US,
                        "Rating jump: last 30 days %d of %d are 5★, older reviews average %.1f★",
                        recent5, recent, avgOlder));
                res.incentive.add("Recent reviews suddenly turned 5★ (older ones average " + String.format(Locale.US, "%.1f", avgOlder) + "★)");
            }
        }
        // detail-free praise: no numbers, no time span and no negative connector
        // ("I love this vacuum for 12 years, no complaints" passes, it is detailed)
        int detailFree = 0; String dfQ = null;
        for (Review r : five) {
            // Any digit, any usage span or any contrast word makes the review count as detailed.
            if (!NUMBERS.matcher(r.text).find() && !SPAN.matcher(r.text).find()
                    && !NEGATIVE.matcher(r.text).find()) {
                detailFree++;
                if (dfQ == null) dfQ = r.text;
            }
        }
        // The share must exceed 0.6 strictly: with 5 five-star reviews, 4 detail-free ones are
        // needed.
        if (five.size() >= 5 && detailFree * 1.0 / five.size() > 0.6) {
            pen += 10;
            res.reasons.add(detailFree + " of " + five.size()
                    + " five-star reviews have no details (no numbers, time spans or downsides)");
            res.incentive.add("Detail-free praise: " + quote(dfQ));
        }
        return pen;
    }

    /** Most mentioned product word in reviews (plural "s" folded), or null below two mentions. */
    static String dominantType(List<Review> reviews, java.util.Set<String> skip) {
        // Each review counts a word at most once; a trailing "s" is folded when the singular is
        // known, so "cables" counts as "cable".
        Map<String, Integer> c = new HashMap<>();
        java.util.Set<String> tk = new java.util.HashSet<>(java.util.Arrays.asList(TYPES));
        // Title product types from skip are added to the known words, so they are counted like any
        // other type.
        tk.addAll(skip);
        for (Review r : reviews)
            for (String w : new java.util.HashSet<>(words(r.text))) {
                String t = null;
                if (tk.contains(w)) t = w;
                else if (w.endsWith("s") && tk.contains(w.substring(0, w.length() - 1))) t = w.substring(0, w.length() - 1);
                if (t != null) c.merge(t, 1, Integer::sum);
            }
        String best = null; int bn = 0;
        for (Map.Entry<String, Integer> e : c.entrySet()) if (e.getValue() > bn) { bn = e.getValue(); best = e.getKey(); }
        // A type needs at least two reviews; ties go to the first entry in HashMap iteration
        // order.
        return bn >= 2 ? best : null;
    }

    /** Share of reviews containing a title keyword. */
    private static double titleOverlap(List<Review> reviews, java.util.Set<String> kw) {
        // Only the keyword and keyword + "s" are checked here, not the singular of a plural
        // keyword.
        if (reviews.isEmpty() || kw.isEmpty()) return 0;
        int hit = 0;
        for (Review r : reviews) {
            java.util.Set<String> rw = new java.util.HashSet<>(words(r.text));
            for (String k : kw) if (rw.contains(k) || rw.contains(k + "s")) { hit++; break; }
        }
        return hit * 1.0 / reviews.size();
    }

    /** Discontinued/hijack heuristic: old reviews talk about title product, new ones about another. */
    static double hijack(Input in, Result res) {
        double pen = 0;
        List<Review> dated = new ArrayList<>();
        // Only dated reviews take part, sorted oldest first.
        for (Review r : in.list) if (r.day > 0) dated.add(r);
        java.util.Collections.sort(dated, (a, b) -> Long.compare(a.day, b.day));
        java.util.Set<String> kw = new java.util.HashSet<>();
        if (in.title != null) for (String w : words(in.title))
            if (w.length() >= 4 && !STOP.contains(w) && !w.matches("\\d+")) kw.add(w);
        // topic shift: older vs newer reviews (sorted oldest first)
        if (dated.size() >= 6) {
            // With an odd count the extra review goes to the newer half: 7 dated reviews give 3
            // older and 4 newer.
            List<Review> older = dated.subList(0, dated.size() / 2);
            List<Review> newer = dated.subList(dated.size() / 2, dated.size());
            // merged listing: which product words dominate in each group?
            java.util.Set<String> ptypes = new java.util.HashSet<>();
            // Title words that are TYPES words (or their plurals) are passed to dominantType as
            // known types.
            for (String k : kw) for (String t : TYPES)
                if (k.equals(t) || k.equals(t + "s")) ptypes.add(t);
            String typeOld = dominantType(older, ptypes);
            String typeNew = dominantType(newer, ptypes);
            double oldHit = titleOverlap(older, kw);
            double newHit = titleOverlap(newer, kw);
            if ((typeOld != null && typeNew != null && !typeOld.equals(typeNew))
                    || (oldHit >= 0.4 && newHit <= oldHit * 0.4)) {
                // Triggered either by different dominant types in the two halves, or by title
                // overlap collapsing. Example: oldHit 0.6 with newHit 0.2, which is at most 0.24,
                // counts as a shift.
                pen += 25; res.topicShift = true;
                res.reasons.add("Listing may have changed products"
                        + ((typeOld != null && typeNew != null && !typeOld.equals(typeNew))
                        ? ": older reviews talk about “" + typeOld + "”, newer ones about “" + typeNew + "”"
                        : ": newer reviews rarely mention the title's product"));
                res.hijack.add(String.format(Locale.US,
                        "Title words mentioned in %.0f%% of older vs %.0f%% of newer reviews",
                        oldHit * 100, newHit * 100));
            }
        }
        // bait-and-switch phrases, particularly in recent reviews
        int sw = 0;
        // Uses the newer half of dated reviews, or the whole list when fewer than two reviews are
        // dated.
        List<Review> recent = dated.size() >= 2 ? dated.subList(dated.size() / 2, dated.size()) : in.list;
        for (Review r : recent) {
            java.util.regex.Matcher mm = SWITCH.matcher(r.text);
            if (mm.find()) {
                sw++;
                if (sw <= 3) res.hijack.add("Switch complaint (" + (r.stars > 0 ? r.stars + "★" : "?★") + "): " + quote(r.text, mm.start()));
            }
        }
        // A flat 25 points for one or more switch complaints; only the first three are quoted.
        if (sw > 0) {
            pen += 25; res.switchComplaint = true;
            res.reasons.add(sw + (sw == 1 ? " recent review says" : " recent reviews say")
                    + " the product isn't what it used to be / pictured");
        }
        return pen;
    }
    // complaints that the delivered product differs from the pictured / reviewed one
    static final java.util.regex.Pattern SWITCH = java.util.regex.Pattern.compile(
            "not what(?:'s|’s| is| was) pictured|different (?:product|item)|not the same as|they changed"
            + "|used to be|old reviews|bait and switch|bait-and-switch|not as described"
            + "|not the (?:item|product) (?:in the|i) |reviews are for a different",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    // old listing, but the title claims a new model (latest model/version or 2025+)
    static final java.util.regex.Pattern RECENT_MODEL = java.util.regex.Pattern.compile(
            "\\b202[5-9]\\b|new(?:est)? version|latest (?:model|version)",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    // --- baselines & UI -------------------------------------------------------------------

    static double bayes(double rating, long count) {
        // A count of 0 returns exactly PRIOR_R; larger counts move the result toward the raw
        // rating.
        return (rating * count + PRIOR_R * PRIOR_N) / (count + PRIOR_N);
    }

    /** Grade from minimal data (for map pins and list badges). */
    static String quick(double rating, long count) {
        // Only rating and count are set, so just the Bayesian map and the few-ratings penalty
        // apply. For example, 4.8★ from 10 ratings scores 57.6 − 20, which rounds to 38 and grades
        // D.
        Input i = new Input(); i.rating = rating; i.count = count;
        return score(i).grade;
    }

    static int color(String grade) {
        // A fixed color constant per grade; "?" and any other string get the default.
        switch (grade) {
            case "A": return 0xFF2E7D32;
            case "B": return 0xFF689F38;
            case "C": return 0xFFF9A825;
            case "D": return 0xFFEF6C00;
            case "F": return 0xFFC62828;
            default:  return 0xFF9E9E9E;
        }
    }
}
