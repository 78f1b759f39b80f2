package net.fenmeno.haul;

import java.util.Locale;

/** The message for a price check that didn't read a price, so a blank price
 *  isn't shown for an item that simply couldn't be read. */
final class PriceState {
    static final int OK = 0;
    static final int UNREADABLE = 1;   // no price could be read
    static final int UNAVAILABLE = 2;  // the item isn't being sold
    static final int BLOCKED = 3;      // the page asked for a check

    private PriceState() {
    }

    /**
     * OK or an unknown state yields "". The last-good suffix is added only for a positive price.
     */
    static String line(int state, double lastGood) {
        String keep = lastGood > 0 ? "; keeping the last good price " + money(lastGood) : "";
        switch (state) {
            case UNAVAILABLE:
                return "Currently unavailable at the last check" + keep;
            case BLOCKED:
                return "Amazon asked for a check at the last check (open it once)" + keep;
            case UNREADABLE:
                return "Couldn't read the price at the last check" + keep;
            default:
                return "";
        }
    }

    private static String money(double value) {
        // Locale.US fixes the separators whatever the device locale: 1234.5 becomes "$1,234.50".
        return String.format(Locale.US, "$%,.2f", value);
    }

    /**
     * A positive read wins over both flags, and blocked outranks unavailable.
     */
    static int classify(double read, boolean blocked, boolean unavailable) {
        if (read > 0) {
            return OK;
        }
        if (blocked) {
            return BLOCKED;
        }
        if (unavailable) {
            return UNAVAILABLE;
        }
        return UNREADABLE;
    }
}
