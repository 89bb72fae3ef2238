package com.caltenex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltenex.ble.conn.bean.CRPTestResultInfo;

import org.junit.Test;

import java.util.Arrays;

public class TestResultParserTest {

    /**
     * Flags (type 3) and raw packets gather until type 2 with value 2 hands them over; the result
     * keeps them after reset() starts the next test.
     */
    @Test
    public void deliveredResultSurvivesNextTest() {
        TestResultParser.reset();
        byte[] frame = {1, 2, 3};
        assertNull(TestResultParser.parseTestResult(new byte[]{3, 1, 0, 1}, frame));
        CRPTestResultInfo info = TestResultParser.parseTestResult(new byte[]{2, 2}, new byte[0]);

        TestResultParser.reset();

        assertEquals(Arrays.asList(true, false, true), info.getList());
        assertEquals(1, info.getRawList().size());
        assertEquals(frame, info.getRawList().get(0));
    }
}
