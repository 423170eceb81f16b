package edu.stanford.uicommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class DateUtilsTest {

    static Date day(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void eachFormatParsesStrictly() {
        for (String input : new String[] {"12/5/26", "12-5-26", "12.5.26", "05-Dec-26", "05-December-26", "2026-12-05", "December 5, 2026"}) {
            assertEquals(day(2026, 12, 5), DateUtils.toDate(input), input);
        }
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
    }
}
