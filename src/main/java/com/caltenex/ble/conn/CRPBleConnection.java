/*
 * Declares the commands and listener hooks of one device session and carries no behaviour of its
 * own. Every method returns void except connect, which returns boolean. Answers therefore travel
 * back only through a callback argument a method takes, or through the listeners registered with
 * the set...Listener methods. Which listener receives which reply is decided by the
 * implementation, not by this interface.
 */
package com.caltenex.ble.conn;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;
import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPLightDisplayInfo;
import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;
import com.caltenex.ble.conn.bean.CRPUserInfo;
import com.caltenex.ble.conn.callback.CRPActivationStateCallback;
import com.caltenex.ble.conn.callback.CRPAlarmCallback;
import com.caltenex.ble.conn.callback.CRPBootLoaderCallback;
import com.caltenex.ble.conn.callback.CRPCalibrationCallback;
import com.caltenex.ble.conn.callback.CRPCalibrationStateCallback;
import com.caltenex.ble.conn.callback.CRPDeviceSNCallback;
import com.caltenex.ble.conn.callback.CRPFirmwareHashCallback;
import com.caltenex.ble.conn.callback.CRPFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPGomoreLogCallback;
import com.caltenex.ble.conn.callback.CRPGomoreVersionCallback;
import com.caltenex.ble.conn.callback.CRPHardwareCheckCallback;
import com.caltenex.ble.conn.callback.CRPHeartRateAlertCallback;
import com.caltenex.ble.conn.callback.CRPLightSwitchCallback;
import com.caltenex.ble.conn.callback.CRPMeasureStateCallback;
import com.caltenex.ble.conn.callback.CRPMessageCallback;
import com.caltenex.ble.conn.callback.CRPNewFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPOtaStateCallback;
import com.caltenex.ble.conn.callback.CRPPINCodeCallback;
import com.caltenex.ble.conn.callback.CRPProductTypeCallback;
import com.caltenex.ble.conn.callback.CRPRFPowerCallback;
import com.caltenex.ble.conn.callback.CRPReadBookModeCallback;
import com.caltenex.ble.conn.callback.CRPRealTimeHeartRateStateCallback;
import com.caltenex.ble.conn.callback.CRPRecordingRealtimeTranslationCallback;
import com.caltenex.ble.conn.callback.CRPRemoteControlStateCallback;
import com.caltenex.ble.conn.callback.CRPRestartCountCallback;
import com.caltenex.ble.conn.callback.CRPSendCmdCountCallback;
import com.caltenex.ble.conn.callback.CRPSettingCallback;
import com.caltenex.ble.conn.callback.CRPShutDownCallback;
import com.caltenex.ble.conn.callback.CRPSosStateCallback;
import com.caltenex.ble.conn.callback.CRPVibrationLevelCallback;
import com.caltenex.ble.conn.listener.CRPActionDetailsListener;
import com.caltenex.ble.conn.listener.CRPActivityReminderListener;
import com.caltenex.ble.conn.listener.CRPBatteryListener;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener;
import com.caltenex.ble.conn.listener.CRPCommandResponseTimeoutListener;
import com.caltenex.ble.conn.listener.CRPDeviceInfoListener;
import com.caltenex.ble.conn.listener.CRPDeviceRssiListener;
import com.caltenex.ble.conn.listener.CRPDeviceVoltageListener;
import com.caltenex.ble.conn.listener.CRPDisplayListener;
import com.caltenex.ble.conn.listener.CRPFlashLogExportListener;
import com.caltenex.ble.conn.listener.CRPFlashLogListener;
import com.caltenex.ble.conn.listener.CRPGoalsListener;
import com.caltenex.ble.conn.listener.CRPGomoreEnergyConsumptionListener;
import com.caltenex.ble.conn.listener.CRPGomoreListener;
import com.caltenex.ble.conn.listener.CRPGomoreMenstrualListener;
import com.caltenex.ble.conn.listener.CRPGomoreOsaListener;
import com.caltenex.ble.conn.listener.CRPGomoreRestingRespiratoryRateListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPHrvChangeListener;
import com.caltenex.ble.conn.listener.CRPOtaListener;
import com.caltenex.ble.conn.listener.CRPPhysicalStrengthListener;
import com.caltenex.ble.conn.listener.CRPRecordingListener;
import com.caltenex.ble.conn.listener.CRPRecordingTransListener;
import com.caltenex.ble.conn.listener.CRPRemoteControlDetailsListener;
import com.caltenex.ble.conn.listener.CRPShutterListener;
import com.caltenex.ble.conn.listener.CRPSleepChangeListener;
import com.caltenex.ble.conn.listener.CRPSleepStateListener;
import com.caltenex.ble.conn.listener.CRPStepsChangeListener;
import com.caltenex.ble.conn.listener.CRPStepsTestChangeListener;
import com.caltenex.ble.conn.listener.CRPStressChangeListener;
import com.caltenex.ble.conn.listener.CRPTempChangeListener;
import com.caltenex.ble.conn.listener.CRPTestListener;
import com.caltenex.ble.conn.listener.CRPThresholdChangeListener;
import com.caltenex.ble.conn.listener.CRPTrainingChangeListener;
import com.caltenex.ble.conn.listener.CRPUserIdBoundListener;
import com.caltenex.ble.conn.listener.CRPWearStateChangeListener;
import com.caltenex.ble.conn.type.CRPActivationState;
import com.caltenex.ble.conn.type.CRPDisplayFeature;
import com.caltenex.ble.conn.type.CRPFirmwareCheckType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPOtaMcu;
import com.caltenex.ble.conn.type.CRPRFPower;
import com.caltenex.ble.conn.type.CRPReadBookMode;
import com.caltenex.ble.conn.type.CRPRemoteControlType;
import com.caltenex.ble.conn.type.CRPRingLightEffect;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.ble.conn.type.CRPVibrationLevel;

import java.io.File;
import java.util.List;

/**
 * A connection to one ring, as handed out by {@link CRPBleDevice#connect()}; implemented by
 * com.caltenex.connection.ConnectionHandler.
 */
public interface CRPBleConnection {

    void abortFlashLogExport();

    void abortOta();

    /**
     * The day count is a plain int, so the signature alone does not rule out 0 or negative values.
     */
    void analyzeGomoreMenstrual(int days);

    void calculateThreshold();

    /**
     * Takes no file name, so through this interface alone it cannot single out one of several
     * downloads started with downloadRecordingFile.
     */
    void cancelDownload();

    /**
     * Unlike most methods here, the callback comes first and the arguments follow, so call sites
     * must keep that order.
     */
    void checkFirmwareVersion(CRPNewFirmwareVersionCallback callback, String firmwareVersion, CRPFirmwareCheckType checkType);

    void checkUserId(String userId);

    void clearDeviceData();

    /**
     * The only clear method that takes a listener. It is the same type that setDeviceInfoListener
     * registers.
     */
    void clearDeviceInfo(CRPDeviceInfoListener listener);

    void clearFlashLog();

    void close();

    /**
     * The only method in this interface that returns a value; everything else reports through
     * callbacks or listeners.
     */
    boolean connect();

    /**
     * Alarm ids in CRPAlarmInfo are ints while this takes a byte. Converting needs a cast, and an
     * id above 127 wraps, for example (byte) 200 is -56.
     */
    void deleteAlarm(byte alarm);

    void deleteAllAlarm();

    void deleteAllRecordingFiles();

    /**
     * deletePINCode, queryPINCode and sendPINCode share the CRPPINCodeCallback type.
     */
    void deletePINCode(CRPPINCodeCallback callback);

    void deleteRecordingFile(String fileName);

    void deleteUserId(String userId);

    void disableTimingBloodOxygen();

    void disableTimingHeartRate();

    void disableTimingHrv();

    void disableTimingStress();

    void disableTimingTemp();

    /**
     * The listener is passed per call rather than registered with a setter, so each download
     * carries its own progress receiver.
     */
    void downloadRecordingFile(String fileName, CRPRecordingTransListener listener);

    /**
     * The method name is spelled this way in the interface, so every implementation and call site
     * must use this exact spelling.
     */
    void enabelShutter(boolean enable);

    void enableGomoreMenstrualPrediction(boolean enable);

    void enableGomoreOsa(boolean enable);

    void enableRecordingStream(boolean enable);

    void enableSos(boolean enable);

    /**
     * enableTimingBloodOxygen, enableTimingHeartRate, enableTimingHrv and enableTimingStress take
     * an int interval whose unit the signature does not state. enableTimingTemp takes no interval
     * at all.
     */
    void enableTimingBloodOxygen(int interval);

    void enableTimingHeartRate(int interval);

    void enableTimingHrv(int interval);

    void enableTimingStress(int interval);

    void enableTimingTemp();

    /**
     * The export listener is a CRPFlashLogExportListener passed per call, separate from the
     * CRPFlashLogListener registered through setFlashLogListener.
     */
    void exportFlashLog(CRPFlashLogExportListener listener);

    /**
     * Both arguments are plain ints; the first is named in minutes, and the mode has no enum to
     * limit its values.
     */
    void generateFlashLog(int timingMinutes, int mode);

    void pauseRecording();

    void queryActionDetails(CRPHistoryDay day);

    void queryActivationState(CRPActivationStateCallback callback);

    void queryActivityReminder();

    void queryAllAlarm(CRPAlarmCallback callback);

    void queryAutoLock();

    void queryBattery();

    void queryBootLoaderState(CRPBootLoaderCallback callback);

    void queryBrightness();

    void queryCurrentPhysicalStrength();

    void queryCurrentSteps();

    void queryDailyGoals();

    /**
     * The timestamp is an int of seconds. A millisecond value must be divided by 1000 before
     * narrowing, because casting milliseconds straight to int overflows for anything above
     * 2147483647.
     */
    void queryDailyTraining(int timestampSeconds);

    void queryDeviceInfo();

    void queryDeviceSN(CRPDeviceSNCallback callback);

    void queryDisplayFeature();

    void queryFirmwareHash(CRPFirmwareHashCallback callback);

    void queryFirmwareVersion(CRPFirmwareVersionCallback callback);

    void queryFlashLogState();

    void queryFullDayPhysicalStrength(CRPHistoryDay day);

    void queryGomoreCurrentRestingRespiratoryRate();

    void queryGomoreEUID();

    void queryGomoreHistoryRestingRespiratoryRate(CRPHistoryDay day);

    void queryGomoreLog(CRPGomoreLogCallback callback);

    void queryGomoreMenstrualPrediction();

    void queryGomoreMenstrualPredictionSwitch();

    void queryGomoreMenstrualRecords();

    void queryGomoreOsaInput();

    void queryGomoreOsaOutput();

    void queryGomoreOsaState();

    void queryGomoreRealTimeEnergyConsumption();

    void queryGomoreVersion(CRPGomoreVersionCallback callback);

    void queryHardwareCheckResult();

    void queryHeartRateAlert(CRPHeartRateAlertCallback callback);

    void queryHistoryBloodOxygen();

    void queryHistoryDailyTraining();

    void queryHistoryHeartRate();

    void queryHistoryHrv();

    void queryHistorySleep(CRPHistoryDay day);

    void queryHistorySleepList();

    void queryHistorySteps(CRPHistoryDay day);

    void queryHistoryStepsDetails(CRPHistoryDay day);

    void queryHistoryStress();

    void queryHistoryTemp(CRPHistoryDay day);

    void queryHistoryTimingBloodOxygen(CRPHistoryDay day);

    void queryHistoryTimingHeartRate(CRPHistoryDay day);

    void queryHistoryTimingHrv(CRPHistoryDay day);

    void queryHistoryTimingStress(CRPHistoryDay day);

    void queryHistoryTraining();

    void queryHistoryVoltage(CRPHistoryDay day);

    void queryMeasureState(CRPMeasureStateCallback callback);

    void queryOtaState(CRPOtaStateCallback callback);

    void queryPINCode(CRPPINCodeCallback callback);

    void queryProductType(CRPProductTypeCallback callback);

    void queryRFPower(CRPRFPowerCallback callback);

    void queryReadBookMode(CRPReadBookModeCallback callback);

    void queryRealTimeBattery();

    void queryRealTimeHeartRateState(CRPRealTimeHeartRateStateCallback callback);

    void queryRecordingConfig();

    void queryRecordingFileList();

    void queryRecordingRealtimeTranslation(CRPRecordingRealtimeTranslationCallback callback);

    void queryRecordingState();

    void queryRecordingStorageInfo();

    void queryRecordingStreamState();

    void queryRecordingTransState();

    void queryRemoteControlDetails();

    void queryRestartCount(CRPRestartCountCallback callback);

    void queryRingLightSwitch(CRPLightSwitchCallback callback);

    void querySARCalibrationState(CRPCalibrationStateCallback callback);

    void querySavedGomoreKey();

    void querySendCmdCount(CRPSendCmdCountCallback callback);

    void querySettingInfo(CRPSettingCallback callback);

    void queryShutterState();

    void querySleepChronotype();

    /**
     * querySleepDetails and querySleepInfo select by an int index, whereas queryHistorySleep
     * selects by CRPHistoryDay.
     */
    void querySleepDetails(int index);

    void querySleepInfo(int index);

    void querySleepState();

    void querySosState(CRPSosStateCallback callback);

    void querySupportAlterDeviceInfo();

    void querySupportBloodOxygenType();

    void querySupportDisplayFeature();

    void querySupportGomore();

    void querySupportHardwareCheck(CRPHardwareCheckCallback callback);

    void querySupportMessageList(CRPMessageCallback callback);

    void querySupportTestList();

    void querySupportTraining();

    void queryTestNotWornData();

    void queryTestSleepData();

    void queryTestWearState();

    void queryThreshold();

    void queryTimingBloodOxygenState();

    void queryTimingHeartRateState();

    void queryTimingHrvState();

    void queryTimingStressState();

    void queryTimingTempState();

    void queryTraining(int timestampSeconds);

    void queryTrainingDayGoals();

    void queryTrainingState();

    void queryUserIdBound();

    void queryVibrationLevel(CRPVibrationLevelCallback callback);

    void readDeviceRssi();

    void removeBond();

    void reset();

    void resetActivation();

    void restart();

    void sendActivityReminder(CRPActivityReminderInfo activityReminder);

    void sendAlarm(CRPAlarmInfo alarmInfo);

    /**
     * sendAutoLock, sendBrightness, sendGoalsComplete, sendMessage and sendTrainingGoalsComplete
     * all take a signed Java byte, so any value above 127 must be passed as its wrapped negative.
     */
    void sendAutoLock(byte autoLock);

    void sendBindingReminder();

    void sendBrightness(byte brightness);

    void sendDailyGoals(CRPDailyGoalsInfo dailyGoalsInfo);

    /**
     * Two String arguments of the same type, so swapping device name and product code still
     * compiles.
     */
    void sendDeviceInfo(String deviceName, String productCode);

    void sendDeviceSN(String deviceSN);

    void sendDisplayFeature(List<CRPDisplayFeature> displayFeatures);

    void sendGoalsComplete(byte status);

    void sendGomoreKey(String authKey);

    /**
     * This takes a long named in milliseconds, while startGomoreMenstrualMonitor takes a long
     * named in seconds, so callers must convert per method.
     */
    void sendGomoreMenstrualRecord(long timestampMs);

    /**
     * The threshold is a byte, so 150 can only be passed as (byte) 150, which is -106; how it is
     * read is up to the implementation.
     */
    void sendHeartRateAlert(boolean enable, byte threshold);

    void sendMessage(byte messageType);

    void sendPINCode(String pinCode, CRPPINCodeCallback callback);

    void sendRFPower(CRPRFPower rfPower);

    void sendReadBookMode(CRPReadBookMode readBookMode);

    void sendRecordingRealtimeTranslation(byte[] translation);

    /**
     * This overload takes no callback. The overload with a CRPRecordingRealtimeTranslationCallback
     * uses the same callback type as queryRecordingRealtimeTranslation.
     */
    void sendRecordingRealtimeTranslationState(boolean enable);

    void sendRemoteControlState(boolean open, final CRPRemoteControlStateCallback callback);

    void sendRemoteControlType(CRPRemoteControlType remoteControlType);

    /**
     * Vertical pixels come before horizontal, so a width-first call silently swaps them.
     */
    void sendScreenResolution(int verticalPixels, int horizontalPixels);

    void sendSettingInfo(CRPSettingInfo settingInfo);

    void sendSleepEnd();

    void sendTrainingDayGoals(CRPTrainingDayGoalsInfo dayGoalsInfo);

    void sendTrainingGoalsComplete(byte goalsComplete);

    void sendTrainingState(CRPTrainingState trainingState, CRPTrainingGoalsInfo goalsInfo);

    void sendUserInfo(CRPUserInfo userInfo);

    void sendVibrationLevel(CRPVibrationLevel level);

    void setActionDetailsListener(CRPActionDetailsListener actionDetailsListener);

    void setActivityReminderListener(CRPActivityReminderListener activityReminderListener);

    void setBatteryListener(CRPBatteryListener batteryListener);

    void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener bloodOxygenChangeListener);

    void setBloodPressureListener(CRPBloodPressureChangeListener bloodPressureChangeListener);

    /**
     * The timeout is a long in milliseconds. Its expiry is reported through the listener set with
     * setCommandResponseTimeoutListener, not through the return value.
     */
    void setCommandResponseTimeout(long timeoutMs);

    void setCommandResponseTimeoutListener(CRPCommandResponseTimeoutListener listener);

    void setConnectionStateListener(CRPBleConnectionStateListener connectionStateListener);

    void setDeviceInfoListener(CRPDeviceInfoListener deviceInfoListener);

    void setDeviceRssiListener(CRPDeviceRssiListener rssiListener);

    void setDisplayListener(CRPDisplayListener displayListener);

    void setFlashLogListener(CRPFlashLogListener flashLogListener);

    void setGoalsListener(CRPGoalsListener goalsListener);

    void setGomoreEnergyConsumptionListener( CRPGomoreEnergyConsumptionListener energyConsumptionListener);

    void setGomoreListener(CRPGomoreListener gomoreListener);

    void setGomoreMenstrualListener(CRPGomoreMenstrualListener menstrualListener);

    void setGomoreOsaListener(CRPGomoreOsaListener osaListener);

    void setGomoreRestingRespiratoryRateListener( CRPGomoreRestingRespiratoryRateListener gomoreRestingRespiratoryRateListener);

    void setHeartRateChangeListener(CRPHeartRateChangeListener heartRateChangeListener);

    void setHrvChangeListener(CRPHrvChangeListener hrvChangeListener);

    void setPhysicalStrengthListener(CRPPhysicalStrengthListener physicalStrengthListener);

    /**
     * Despite the set prefix, this takes the same callback type as queryRealTimeHeartRateState
     * rather than a listener.
     */
    void setRealTimeHeartRateState(CRPRealTimeHeartRateStateCallback callback);

    void setRecordingConfig(boolean enable, int gain);

    void setRecordingListener(CRPRecordingListener recordingListener);

    void setRemoteControlDetailsListener( CRPRemoteControlDetailsListener remoteControlDetailsListener);

    void setRingLightDisplay(CRPLightDisplayInfo displayInfo);

    void setRingLightEffect(CRPRingLightEffect effect);

    void setRingLightSwitch(boolean enable);

    void setShutterListener(CRPShutterListener shutterListener);

    void setSleepChangeListener(CRPSleepChangeListener sleepChangeListener);

    void setSleepStateListener(CRPSleepStateListener sleepStateListener);

    void setStepsChangeListener(CRPStepsChangeListener stepsChangeListener);

    void setStepsTestListener(CRPStepsTestChangeListener stepsTestChangeListener);

    void setStressChangeListener(CRPStressChangeListener stressChangeListener);

    void setTempChangeListener(CRPTempChangeListener tempChangeListener);

    void setTestListener(CRPTestListener testListener);

    void setThresholdChangeListener(CRPThresholdChangeListener thresholdChangeListener);

    void setTrainingListener(CRPTrainingChangeListener trainingChangeListener);

    void setUserIdBoundListener(CRPUserIdBoundListener uIdBoundListener);

    void setVoltageListener(CRPDeviceVoltageListener deviceVoltageListener);

    void setWearStateChangeListener(CRPWearStateChangeListener wearStateChangeListener);

    void shutDown(CRPShutDownCallback shutDownCallback);

    /**
     * The verification code is a long, so values beyond the int range can be passed as they are.
     */
    void startActivation(CRPActivationState activationState, long verificationCode);

    void startAirThreshold();

    void startFindDevice();

    void startGomoreMenstrualMonitor(long timestampSeconds);

    void startLightLeakageCalibration(CRPCalibrationCallback callback);

    void startMeasureBloodOxygen();

    void startMeasureBloodPressure();

    void startMeasureHeartRate();

    void startMeasureHrv();

    void startMeasureStress();

    void startMeasureTemp();

    /**
     * This overload takes no firmware file. The overload that takes a File places the listener
     * last, after the file.
     */
    void startOta(CRPOtaMcu otaMcu, CRPOtaListener listener);

    void startRecording();

    void startSARCalibration(CRPCalibrationCallback callback);

    void startTest();

    /**
     * The training index is a byte and the goals use the same CRPTrainingGoalsInfo type as
     * sendTrainingState.
     */
    void startTraining(byte trainingIndex, CRPTrainingGoalsInfo goalsInfo);

    void startWearThreshold();

    void stopFindDevice();

    void stopMeasureBloodOxygen();

    void stopMeasureBloodPressure();

    void stopMeasureHeartRate();

    void stopMeasureHrv();

    void stopMeasureStress();

    void stopMeasureTemp();

    void stopRecording();

    void syncTime();

    void sendRecordingRealtimeTranslationState(boolean open, CRPRecordingRealtimeTranslationCallback callback);

    void startOta(CRPOtaMcu otaMcu, File otaFile, CRPOtaListener otaListener);
}
