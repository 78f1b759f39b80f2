package net.fenmeno.haul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the deal jobs rest on. */
public class DealRulesTest {
    private static final long DAY = DealLog.DAY;

    private static JSONObject o(String asin, double price, double pct) throws Exception {
        return new JSONObject().put("asin", asin).put("title", "Echo Dot (5th Gen)").put("price", price)
                .put("list", 50).put("pct", pct);
    }

    @Test
    public void dealOfRejectsWhatCannotBeADeal() throws Exception {
        assertEquals("B0DEAL0001", Deals.Deal.of(o("B0DEAL0001", 30, 40), null).asin);
        assertNull(Deals.Deal.of(o("B0DEAL01", 30, 40), null));
        assertNull(Deals.Deal.of(o("B0DEAL0001", 0, 40), null));
        assertNull(Deals.Deal.of(o("B0DEAL0001", 30, 100), null));
        assertNull(Deals.Deal.of(o("B0DEAL0001", 30, 0), null));
        assertNull(Deals.Deal.of(o("B0DEAL0001", 30, 40).put("rv", 5), "Amazon Fresh deals"));
        assertEquals(6, Deals.Deal.of(o("B0DEAL0001", 30, 40).put("rv", 6), "Whole Foods deals").rv);

        Deals.Deal caption = Deals.Deal.of(o("B0DEAL0001", 30, 40).put("chk", 10).put("cp", 31).put("cv", 2), null);
        assertEquals(0, caption.chk, 0);
        Deals.Deal old = Deals.Deal.of(o("B0DEAL0001", 30, 45).put("chk", 10).put("cp", 27), null);
        assertEquals(0, old.chk, 0);
        assertEquals(40, old.pct, 0);
        Deals.Deal coupon = Deals.Deal.of(o("B0DEAL0001", 30, 45).put("chk", 10).put("cp", 27).put("cv", 2), null);
        assertEquals(27, Deals.Deal.of(coupon.json(), null).cp, 0);
    }

    @Test
    public void mergeKeepsTheDeeperDealWithTheBestOfBoth() throws Exception {
        Map<String, Deals.Deal> into = new HashMap<>();
        Deals.Deal first = Deals.Deal.of(o("B0DEAL0001", 30, 40).put("prime", true), null);
        Deals.Deal deeper = Deals.Deal.of(o("B0DEAL0001", 25, 50).put("rating", 0), "Electronics");
        Deals.Deal rated = Deals.Deal.of(o("B0DEAL0001", 26, 50).put("rating", 4.5).put("count", 900), null);
        Deals.merge(into, Collections.singletonList(first));
        Deals.merge(into, Arrays.asList(deeper, rated));
        Deals.Deal kept = into.get("B0DEAL0001");
        assertEquals(25, kept.price, 0);
        assertEquals("Electronics", kept.dept);
        assertTrue(kept.prime);
        assertEquals(4.5, kept.rating, 0);
        assertEquals(900, kept.count);
    }

    @Test
    public void dealLogReplacesARepeatPrunesAndCaps() {
        long now = 100 * DAY;
        String h = DealLog.add("", now - 20 * DAY, 40);
        h = DealLog.add(h, now - 2 * DAY, 35);
        h = DealLog.add(h, now - DAY / 4, 30);
        assertEquals((now - 20 * DAY) + ":40.00;" + (now - 2 * DAY) + ":35.00;" + now + ":30.00",
                DealLog.add(h, now, 30));
        assertEquals(now + ":30.00", DealLog.add((now - 61 * DAY) + ":40.00", now, 30));
        String full = "";
        for (int i = 0; i < DealLog.MAX + 5; i++) full = DealLog.add(full, now - (50 - i) * DAY, 20 + i);
        assertEquals(DealLog.MAX, DealLog.times(full).length);
        assertEquals(25, DealLog.prices(full)[0], 0);
    }

    @Test
    public void lowestDaysCountsOnlyATrueLowOfThreeDaysOrMore() {
        long now = 100 * DAY;
        String h = (now - 10 * DAY) + ":40.00;" + (now - 5 * DAY) + ":35.00;" + now + ":30.00";
        assertEquals(10, DealLog.lowestDays(h, 30, now));
        assertEquals(0, DealLog.lowestDays(h, 36, now));
        assertEquals(0, DealLog.lowestDays((now - 2 * DAY) + ":40.00;" + now + ":30.00", 30, now));
        assertEquals(0, DealLog.lowestDays(now + ":30.00", 30, now));
        assertEquals(0.75, DealLog.vsUsual("1:10;2:12;3:14", 9), 0.001);
        assertTrue(Double.isNaN(DealLog.vsUsual("1:10;2:12", 9)));
    }

    @Test
    public void keywordsMatchWordStartsAndStayQuietWhileTold() throws Exception {
        List<String[]> words = KeywordAlerts.lines("echo dot\n x \nAIR fryer");
        assertEquals(2, words.size());
        Deals.Deal echo = Deals.Deal.of(o("B0DEAL0001", 30, 40), null);
        assertEquals("echo dot", KeywordAlerts.match(echo, words, 30));
        assertNull(KeywordAlerts.match(echo, words, 41));
        assertNull(KeywordAlerts.match(echo, KeywordAlerts.lines("cho dot"), 30));
        assertEquals("ech 5th", KeywordAlerts.match(echo, KeywordAlerts.lines("ech 5th"), 30));

        long now = 10 * DAY;
        Deals.Deal deeper = Deals.Deal.of(o("B0DEAL0002", 20, 60), null);
        assertEquals(Arrays.asList(deeper, echo), KeywordAlerts.fresh(Arrays.asList(echo, deeper), words, 30, "", now));
        String told = "B0DEAL0001:30.0:" + (now - DAY) + ";";
        assertTrue(KeywordAlerts.fresh(Collections.singletonList(echo), words, 30, told, now).isEmpty());
        Deals.Deal cheaper = Deals.Deal.of(o("B0DEAL0001", 29, 42), null);
        assertEquals(1, KeywordAlerts.fresh(Collections.singletonList(cheaper), words, 30, told, now).size());
        assertEquals(1, KeywordAlerts.fresh(Collections.singletonList(echo), words, 30, told, now + 7 * DAY).size());
    }

    @Test
    public void sectionsOrderMoveAndStaleness() {
        assertEquals(Arrays.asList("c", "a", "b"),
                Sections.ordered(Arrays.asList("a", "b", "c"), Arrays.asList("c", "x", "a", "c")));
        assertEquals(Arrays.asList("b", "a", "c"), Sections.move(Arrays.asList("a", "b", "c"), 1, -1));
        assertEquals(Arrays.asList("a", "b", "c"), Sections.move(Arrays.asList("a", "b", "c"), 0, -1));
        assertEquals(Arrays.asList("a", "b", "c"), Sections.move(Arrays.asList("a", "b", "c"), 3, 1));
        assertEquals(Arrays.asList("Home Kitchen", "Toys"),
                Sections.parse(Sections.format(Arrays.asList("Home\nKitchen", "Toys", "Toys"))));
        long h = 3_600_000L;
        assertFalse(Sections.stale(10 * h, 16 * h, 6 * h));
        assertTrue(Sections.stale(10 * h, 17 * h, 6 * h));
        assertTrue(Sections.stale(0, 17 * h, 6 * h));
        assertTrue(Sections.stale(18 * h, 17 * h, 6 * h));
    }
}
