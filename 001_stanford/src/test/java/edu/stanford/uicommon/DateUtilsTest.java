/*
 * Checks DateUtils' parsing, day trimming, date arithmetic and formatting. Every expected value is
 * built by day() as a local midnight in the JVM's default zone. The last test parses from four
 * threads at once, and each call must return the date of its own input.
 */
package edu.stanford.uicommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

public class DateUtilsTest {

    /**
     * The month is 1-based here, as in LocalDate, so day(2026, 12, 5) is 5 December 2026 at 00:00
     * local time.
     */
    static Date day(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void eachFormatParsesStrictly() {
        // Seven spellings of one day: numeric month/day/two-digit year with a slash, dash or dot;
        // day-month-year with a short or full month name; ISO; and the long form. In each, "26"
        // must read as 2026.
        for (String input : new String[] {"12/5/26", "12-5-26", "12.5.26", "05-Dec-26", "05-December-26", "2026-12-05", "December 5, 2026"}) {
            assertEquals(day(2026, 12, 5), DateUtils.toDate(input), input);
        }
        // Month 13 with day 45, and 30 February, must give null rather than roll over into a later
        // month.
        assertNull(DateUtils.toDate("13/45/26"));
        assertNull(DateUtils.toDate("2026-02-30"));
        assertNull(DateUtils.toDate("tomorrow"));
    }

    @Test
    public void trimsTimesAndCountsYears() {
        Date noon = new Date(day(2026, 12, 5).getTime() + 12 * 3600 * 1000L);
        assertEquals(day(2026, 12, 5), DateUtils.trimDate(noon));
        LocalDate today = LocalDate.now();
        assertEquals(day(today.getYear(), today.getMonthValue(), today.getDayOfMonth()), DateUtils.today());
        LocalDate next = today.plusYears(2);
        assertEquals(day(next.getYear(), next.getMonthValue(), next.getDayOfMonth()), DateUtils.yearsFromToday(2));
        assertEquals("2026-12-05", DateUtils.format(noon, "yyyy-MM-dd"));
        // One hour past midnight in 1920 has a negative epoch time, and trimming must still go
        // back to that day's midnight.
        assertEquals(day(1920, 12, 5), DateUtils.trimDate(new Date(day(1920, 12, 5).getTime() + 3600 * 1000L)));
        LocalDate far = today.plusYears(30);
        assertEquals(day(far.getYear(), far.getMonthValue(), far.getDayOfMonth()), DateUtils.yearsFromToday(30));
    }

    @Test
    public void concurrentCallsEachGetTheirOwnDate() throws Exception {
        List<Callable<Boolean>> calls = new ArrayList<Callable<Boolean>>();
        for (int t = 0; t < 4; t++) {
            final int month = t + 1;
            calls.add(() -> {
                for (int i = 0; i < 2000; i++) {
                    // The year cycles through 2000–2019 and the day through 1–28, so every string
                    // is a real date in months 1–4. The day is not zero-padded, so i = 0 in the
                    // month-1 task gives "2000-01-1".
                    if (!day(2000 + i % 20, month, 1 + i % 28).equals(DateUtils.toDate((2000 + i % 20) + "-0" + month + "-" + (1 + i % 28)))) {
                        return false;
                    }
                }
                return true;
            });
        }
        // Four threads let all four tasks run at once. invokeAll waits for every task, and f.get()
        // rethrows anything a task threw.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (Future<Boolean> f : pool.invokeAll(calls)) {
                assertTrue(f.get());
            }
        } finally {
            pool.shutdown();
        }
    }
}
