/*
 * Checks ConvertModel's string-to-enum mappings for periods, right types and trend periods,
 * including the fallback for unknown and null input. The period cases run from two parallel
 * arrays, while the right-type and trend cases are single assertions per input.
 */
package com.dorviza.niua.netty.model;

import static org.junit.Assert.assertEquals;

import com.dorviza.niua.netty.data.proto.PBType;

import org.junit.Test;

public class ConvertModelTest {

    @Test
    public void periodStringsMapToPeriodsAndAnyOtherToDay() {
        // These are parallel arrays: index i of periods must map to index i of expected. "2h" and
        // null show that an unlisted value, or no value, falls back to DAY.
        String[] periods = {"1m", "5m", "15m", "30m", "60m", "week", "month", "day", "2h", null};
        PBType.Period[] expected = {PBType.Period.MIN_1, PBType.Period.MIN_5, PBType.Period.MIN_15,
                PBType.Period.MIN_30, PBType.Period.MIN_60, PBType.Period.WEEK, PBType.Period.MONTH,
                PBType.Period.DAY, PBType.Period.DAY, PBType.Period.DAY};
        for (int i = 0; i < periods.length; i++) {
            // The input string is the assertion message, so a failure names the period that mapped
            // wrongly.
            assertEquals(periods[i], expected[i], ConvertModel.convertPeriod(periods[i]));
        }
    }

    @Test
    public void rightTypeAndTrendPeriodFallBackToNoRightAndOneDay() {
        assertEquals(PBType.RightType.FORWARD, ConvertModel.convertRightType("forward"));
        assertEquals(PBType.RightType.BACKWARD, ConvertModel.convertRightType("backward"));
        // Only forward and backward select a right type here; "none" and null both land on
        // NO_RIGHT.
        assertEquals(PBType.RightType.NO_RIGHT, ConvertModel.convertRightType("none"));
        assertEquals(PBType.RightType.NO_RIGHT, ConvertModel.convertRightType(null));
        // Among the trend periods only "5d" gives FIVE_DAY; "1d" and null both give ONE_DAY.
        assertEquals(PBType.TrendPeriod.FIVE_DAY, ConvertModel.convertTrendPeriod("5d"));
        assertEquals(PBType.TrendPeriod.ONE_DAY, ConvertModel.convertTrendPeriod("1d"));
        assertEquals(PBType.TrendPeriod.ONE_DAY, ConvertModel.convertTrendPeriod(null));
    }
}
