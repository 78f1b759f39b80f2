package net.fenmeno.haul;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure rules for ordering a user's sections, plus the freshness rule that decides
 * whether the last-applied numbers may be shown.
 */
final class Sections {

    /** How old the numbers on screen may be before they are treated as stale. */
    static final long MAX_AGE_MS = 6L * 60 * 60 * 1000;

    private Sections() {
    }

    /** Saved order first (skipping any gone since), then newcomers in found order. */
    static List<String> ordered(List<String> names, List<String> saved) {
        List<String> out = new ArrayList<>();
        if (saved != null) {
            for (String name : saved) {
                // Names in saved but gone from names are skipped, as are repeats. names [a,b,c]
                // with saved [c,x,a] gives [c,a,b].
                if (names.contains(name) && !out.contains(name)) {
                    out.add(name);
                }
            }
        }
        for (String name : names) {
            // Duplicates within names collapse to their first occurrence.
            if (!out.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    /** A copy of named with the item moved dir steps (-1 up, +1 down) from index, clamped. */
    static List<String> move(List<String> named, int index, int dir) {
        List<String> list = new ArrayList<>(named);
        if (index < 0 || index >= list.size()) {
            return list;
        }
        // Clamped to the ends: index 0 with dir -1 stays at 0. Either way a new list is returned
        // and named is left as is.
        int to = Math.max(0, Math.min(list.size() - 1, index + dir));
        String item = list.remove(index);
        list.add(to, item);
        return list;
    }

    /** Back from storage: one name per non-blank line, trimmed and deduped in order. */
    static List<String> parse(String stored) {
        List<String> out = new ArrayList<>();
        if (stored == null || stored.isEmpty()) {
            return out;
        }
        for (String line : stored.split("\n")) {
            // trim() also drops a trailing "\r", so CRLF-stored text parses the same.
            String name = line.trim();
            if (!name.isEmpty() && !out.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    /** One name per line; newlines inside a name become spaces. */
    static String format(List<String> sections) {
        StringBuilder out = new StringBuilder();
        for (String section : sections) {
            if (out.length() > 0) {
                out.append('\n');
            }
            // A newline inside a name would split it in two on parse(). Leading and trailing
            // spaces are still lost there to trim().
            out.append(section.replace('\n', ' '));
        }
        return out.toString();
    }

    /** Is the last-applied snapshot too old to show its numbers? A missing or future
     *  stamp is stale too. */
    static boolean stale(long appliedAtMs, long nowMs, long maxAgeMs) {
        // With the 6-hour max, 7 hours old is stale and exactly 6 hours is still fresh.
        return appliedAtMs <= 0 || nowMs - appliedAtMs > maxAgeMs || appliedAtMs > nowMs;
    }
}
