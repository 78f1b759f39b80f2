/*
 * Builds a one-line status such as "3 deals ready · 2 partial · 1 not loaded", appending only the
 * tail parts whose counts are positive.
 */
package net.fenmeno.haul;

/**
 * The summary count string, kept free of android so it can be unit-tested.
 */
final class SummaryText {
    private SummaryText() {
    }

    static String of(int readyGroups, int loadingGroups, int failedItems) {
        StringBuilder text = new StringBuilder();
        text.append(readyGroups).append(readyGroups == 1 ? " deal ready" : " deals ready");
        // Only zero loading groups together with zero failed items prints "all complete".
        if (loadingGroups == 0 && failedItems == 0) {
            text.append(" \u00b7 all complete");
        } else {
            if (loadingGroups > 0) {
                text.append(" \u00b7 ").append(loadingGroups).append(" partial");
            }
            if (failedItems > 0) {
                text.append(" \u00b7 ").append(failedItems).append(" not loaded");
            }
        }
        return text.toString();
    }
}
