/*
 * Holds fixed command-name strings as public constants in a class that can be neither subclassed
 * nor instantiated. Each value is the lower camel case spelling of its constant's name, for
 * example QUERY_HISTORY_STEPS_DETAILS becomes "queryHistoryStepsDetails", and no two values are
 * equal. As compile-time constant Strings they are copied into the classes that read them, so
 * changing a value takes effect only once those callers are recompiled.
 */
package com.caltenex.ble.conn.type;

/**
 * 指令名称常量
 */
public final class CRPCommandName {

    /**
     * History names are separate strings from the current-value names further down, such as
     * QUERY_HISTORY_TRAINING and QUERY_TRAINING, so matching by value keeps the two apart.
     */
    public static final String QUERY_HISTORY_HEART_RATE = "queryHistoryHeartRate";
    public static final String QUERY_HISTORY_STRESS = "queryHistoryStress";
    public static final String QUERY_HISTORY_STEPS = "queryHistorySteps";
    public static final String QUERY_HISTORY_STEPS_DETAILS = "queryHistoryStepsDetails";
    public static final String QUERY_HISTORY_HRV = "queryHistoryHrv";
    public static final String QUERY_HISTORY_BLOOD_OXYGEN = "queryHistoryBloodOxygen";
    public static final String QUERY_HISTORY_TEMP = "queryHistoryTemp";
    public static final String QUERY_HISTORY_SLEEP = "queryHistorySleep";
    public static final String QUERY_HISTORY_SLEEP_LIST = "queryHistorySleepList";

    public static final String QUERY_HISTORY_TRAINING = "queryHistoryTraining";
    public static final String QUERY_HISTORY_DAILY_TRAINING = "queryHistoryDailyTraining";

    public static final String QUERY_TRAINING = "queryTraining";
    public static final String QUERY_DAILY_TRAINING = "queryDailyTraining";
    public static final String QUERY_TRAINING_STATE = "queryTrainingState";
    public static final String QUERY_CURRENT_PHYSICAL_STRENGTH = "queryCurrentPhysicalStrength";
    public static final String QUERY_FULL_DAY_PHYSICAL_STRENGTH = "queryFullDayPhysicalStrength";
    public static final String QUERY_ACTION_DETAILS = "queryActionDetails";

    /**
     * These two names end in STATE and have no HISTORY part, so they never equal the history
     * timing names that follow.
     */
    public static final String QUERY_TIMING_TEMP_STATE = "queryTimingTempState";
    public static final String QUERY_TIMING_HRV_STATE = "queryTimingHrvState";

    public static final String QUERY_HISTORY_TIMING_HEART_RATE = "queryHistoryTimingHeartRate";
    public static final String QUERY_HISTORY_TIMING_STRESS = "queryHistoryTimingStress";
    public static final String QUERY_HISTORY_TIMING_BLOOD_OXYGEN = "queryHistoryTimingBloodOxygen";
    public static final String QUERY_HISTORY_TIMING_HRV = "queryHistoryTimingHrv";

    public static final String QUERY_SLEEP_INFO = "querySleepInfo";
    public static final String QUERY_SLEEP_DETAILS = "querySleepDetails";
    public static final String QUERY_SLEEP_CHRONOTYPE = "querySleepChronotype";

    /**
     * Unlike the rest, this value starts with "analyze", and START_GOMORE_MENSTRUAL_MONITOR starts
     * with "start", but both still follow the same camel case rule.
     */
    public static final String ANALYZE_GOMORE_MENSTRUAL = "analyzeGomoreMenstrual";

    public static final String QUERY_GOMORE_MENSTRUAL_RECORDS = "queryGomoreMenstrualRecords";
    public static final String QUERY_GOMORE_MENSTRUAL_PREDICTION = "queryGomoreMenstrualPrediction";
    public static final String QUERY_GOMORE_MENSTRUAL_PREDICTION_SWITCH = "queryGomoreMenstrualPredictionSwitch";

    public static final String START_GOMORE_MENSTRUAL_MONITOR = "startGomoreMenstrualMonitor";
    public static final String QUERY_GOMORE_CURRENT_RESTING_RESPIRATORY_RATE = "queryGomoreCurrentRestingRespiratoryRate";
    public static final String QUERY_GOMORE_HISTORY_RESTING_RESPIRATORY_RATE = "queryGomoreHistoryRestingRespiratoryRate";
    public static final String QUERY_GOMORE_REAL_TIME_ENERGY_CONSUMPTION = "queryGomoreRealTimeEnergyConsumption";
    public static final String QUERY_GOMORE_OSA_STATE = "queryGomoreOsaState";
    public static final String QUERY_GOMORE_OSA_INPUT = "queryGomoreOsaInput";
    public static final String QUERY_GOMORE_OSA_OUTPUT = "queryGomoreOsaOutput";

    /**
     * The private constructor together with final leaves the class usable only through its static
     * fields.
     */
    private CRPCommandName() {
    }
}
