/*
 * Listener for menstrual features: the prediction switch state, the monitor start result, records
 * as a list of long values, analysis info and prediction info.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPGomoreMenstrualAnalyzeInfo;
import com.caltenex.ble.conn.bean.CRPGomoreMenstrualPredictionInfo;

import java.util.List;

/**
 * 生理期监听
 */
public interface CRPGomoreMenstrualListener {

    void onMenstrualPredictionSwitch(boolean enable);

    void onMenstrualMonitorStart(boolean success);

    void onMenstrualRecords(List<Long> records);

    void onMenstrualAnalyze(CRPGomoreMenstrualAnalyzeInfo info);

    void onMenstrualPrediction(CRPGomoreMenstrualPredictionInfo info);
}
