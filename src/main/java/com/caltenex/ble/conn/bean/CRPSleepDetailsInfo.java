/*
 * Pairs an integer id with a list of sleep stages, one per minute.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 睡眠详情
 */
public class CRPSleepDetailsInfo {

    private final int id;
    /**
     * 每分钟的睡眠阶段
     */
    private final List<Integer> stages;

    /**
     * Since there is one entry per minute, the list size is the number of minutes covered. The
     * list is stored as passed, not copied.
     */
    public CRPSleepDetailsInfo(int id, List<Integer> stages) {
        this.id = id;
        this.stages = stages;
    }

    public int getId() {
        return id;
    }

    public List<Integer> getStages() {
        return stages;
    }
}
