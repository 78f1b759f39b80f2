/*
 * Pulls a positive dollar price out of raw page HTML by trying three sources in a fixed order. It
 * stops at the first source that yields a value above zero: Amazon patterns, used only when the
 * text contains "amazon", then each JSON-LD script block, then price meta tags. JSON-LD is parsed
 * with org.json and walked by find, which hands any "offers" node to offer. Both return -1 for
 * "not found", so callers test value > 0. Every captured string goes through num, and no state is
 * kept between calls.
 */
package net.fenmeno.haul;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a price from a product page: amazon specific markup, schema.org JSON-LD, og/product meta.
 * Returns price in dollars, or -1 if nothing found.
 */
final class PriceParser {
    /**
     * The lazy .*? with DOTALL captures each script block's body separately, so the loop in
     * fromHtml can move past a malformed block to the next one.
     */
    private static final Pattern LD = Pattern.compile(
            "<script[^>]*type=[\"']application/ld\\+json[\"'][^>]*>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * META1 matches tags that put property/name/itemprop before content; META2 below covers the
     * reverse attribute order.
     */
    private static final Pattern META1 = Pattern.compile(
            "<meta[^>]+(?:property|name|itemprop)=[\"'](?:product:price:amount|og:price:amount|price)[\"'][^>]*content=[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern META2 = Pattern.compile(
            "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]*(?:property|name|itemprop)=[\"'](?:product:price:amount|og:price:amount|price)[\"']",
            Pattern.CASE_INSENSITIVE);
    // tried first on amazon pages, in this order; the first positive match wins.
    private static final Pattern[] AMZ = {
            // the twister price value
            Pattern.compile("id=\"twister-plus-price-data-price\"[^>]*value=\"([0-9.,]+)\""),
            // the priceToPay block, checked before the generic buy-box price
            Pattern.compile("priceToPay[\\s\\S]{0,600}?class=\"a-offscreen\">\\$([0-9,.]+)"),
            // the main buy-box price (classic / mobile / generic id variants)
            Pattern.compile("id=\"corePrice(?:Display_desktop|_mobile|)_feature_div\"[\\s\\S]{0,1500}?class=\"a-offscreen\">\\$([0-9,.]+)"),
            // the price as a json field
            Pattern.compile("\"priceAmount\":([0-9.]+)"),
            Pattern.compile("id=\"priceblock_(?:deal|our)price\"[^>]*>\\s*\\$([0-9,.]+)"),
    };

    private PriceParser() {
    }

    /**
     * The "amazon" test is case-sensitive, so a page lacking that exact text skips straight to
     * JSON-LD. A match whose number is zero or unparsable doesn't end the search; the next pattern
     * or source is tried.
     */
    static double fromHtml(String html) {
        if (html == null) {
            return -1;
        }
        if (html.contains("amazon")) {
            for (Pattern pattern : AMZ) {
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    double value = num(matcher.group(1));
                    if (value > 0) {
                        return value;
                    }
                }
            }
        }
        Matcher matcher = LD.matcher(html);
        while (matcher.find()) {
            try {
                double value = find(new JSONTokener(matcher.group(1).trim()).nextValue());
                if (value > 0) {
                    return value;
                }
            } catch (Exception ignored) {
                // malformed json-ld block; try the next one
            }
        }
        for (Pattern pattern : new Pattern[]{META1, META2}) {
            matcher = pattern.matcher(html);
            if (matcher.find()) {
                double value = num(matcher.group(1));
                if (value > 0) {
                    return value;
                }
            }
        }
        return -1;
    }

    private static double find(Object node) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                double value = find(array.opt(i));
                if (value > 0) {
                    return value;
                }
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("offers")) {
                double value = offer(object.opt("offers"));
                if (value > 0) {
                    return value;
                }
            }
            if (object.has("@graph")) {
                return find(object.opt("@graph"));
            }
        }
        return -1;
    }

    /**
     * Within one offer, price beats lowPrice, which beats a nested priceSpecification;
     * {"price":"0","lowPrice":"19.99"} yields 19.99 because zero isn't positive.
     */
    private static double offer(Object node) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                double value = offer(array.opt(i));
                if (value > 0) {
                    return value;
                }
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            double value = num(object.opt("price"));
            if (value > 0) {
                return value;
            }
            value = num(object.opt("lowPrice"));
            if (value > 0) {
                return value;
            }
            if (object.has("priceSpecification")) {
                return offer(object.opt("priceSpecification"));
            }
        }
        return -1;
    }

    /**
     * Everything but digits and dots is dropped before parsing, so "$1,299.00" becomes 1299.0.
     * Text with two dots such as "1.2.3" fails to parse and gives -1, as does text left empty.
     */
    static double num(Object value) {
        if (value == null) {
            return -1;
        }
        try {
            return Double.parseDouble(String.valueOf(value).replaceAll("[^0-9.]", ""));
        } catch (Exception ignored) {
            return -1;
        }
    }
}
