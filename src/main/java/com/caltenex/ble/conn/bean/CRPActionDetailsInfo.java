/*
 * Immutable pairing of one history day with its per-minute action values. The list is stored as
 * passed in, so later changes by whoever holds it show through getDetails.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 动作详情
 */
public class CRPActionDetailsInfo {

    private final CRPHistoryDay historyDay;
    /**
     * 每分钟一个值；今天尚未到来的分钟为 0
     */
    private final List<Integer> details;

    public CRPActionDetailsInfo(CRPHistoryDay historyDay, List<Integer> details) {
        this.historyDay = historyDay;
        this.details = details;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Integer> getDetails() {
        return details;
    }
}
