/*
 * Turns raw GATT notifications from a wearable into calls on the listeners and callbacks
 * registered through the setters. handleNotificationWithIds drops notifications from anything but
 * the active connection. It sends a few characteristics straight to their handlers by UUID and
 * feeds the rest to frameAssembler until a whole frame sits in frameBuffer. processFrame then
 * either consumes the frame as a vendor sensor packet, or reads its type byte (offset 4) and
 * feature byte (offset 5), claims the matching timed command in CommandResponseTimeoutManager, and
 * lets dispatchCommand pick a parse method for the payload from offset 6 onward. Some answers
 * start further exchanges: daily training details are fetched as a summary, a heart rate range and
 * pages of samples by writing follow-up commands, and a storage-presence answer chooses the
 * recording strategy.
 */
package com.caltenex.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;
import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;
import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.conn.bean.CRPCommandTimeoutInfo;
import com.caltenex.ble.conn.bean.CRPDailyTrainingHeartRateRangeInfo;
import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPFlashLogGenerateResult;
import com.caltenex.ble.conn.bean.CRPFlashLogStateInfo;
import com.caltenex.ble.conn.bean.CRPGomoreEnergyConsumptionInfo;
import com.caltenex.ble.conn.bean.CRPGomoreMenstrualAnalyzeInfo;
import com.caltenex.ble.conn.bean.CRPGomoreMenstrualPredictionInfo;
import com.caltenex.ble.conn.bean.CRPGomoreOsaInputInfo;
import com.caltenex.ble.conn.bean.CRPGomoreOsaOutputInfo;
import com.caltenex.ble.conn.bean.CRPGomoreRestingRespiratoryRateInfo;
import com.caltenex.ble.conn.bean.CRPGomoreTestInfo;
import com.caltenex.ble.conn.bean.CRPGsensorInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.bean.CRPPhysicalStrengthInfo;
import com.caltenex.ble.conn.bean.CRPRecordingConfigInfo;
import com.caltenex.ble.conn.bean.CRPRecordingStateInfo;
import com.caltenex.ble.conn.bean.CRPRecordingStorageInfo;
import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.conn.bean.CRPSleepChronotypeInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.bean.CRPSupportTestInfo;
import com.caltenex.ble.conn.bean.CRPTestResultInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.bean.CRPVoltageInfo;
import com.caltenex.ble.conn.callback.CRPActivationStateCallback;
import com.caltenex.ble.conn.callback.CRPAlarmCallback;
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
import com.caltenex.ble.conn.callback.CRPPINCodeCallback;
import com.caltenex.ble.conn.callback.CRPProductTypeCallback;
import com.caltenex.ble.conn.callback.CRPRFPowerCallback;
import com.caltenex.ble.conn.callback.CRPReadBookModeCallback;
import com.caltenex.ble.conn.callback.CRPRealTimeHeartRateStateCallback;
import com.caltenex.ble.conn.callback.CRPRecordingRealtimeTranslationCallback;
import com.caltenex.ble.conn.callback.CRPRestartCountCallback;
import com.caltenex.ble.conn.callback.CRPSendCmdCountCallback;
import com.caltenex.ble.conn.callback.CRPSettingCallback;
import com.caltenex.ble.conn.callback.CRPSosStateCallback;
import com.caltenex.ble.conn.callback.CRPVibrationLevelCallback;
import com.caltenex.ble.conn.listener.CRPActionDetailsListener;
import com.caltenex.ble.conn.listener.CRPActivityReminderListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener;
import com.caltenex.ble.conn.listener.CRPDeviceInfoListener;
import com.caltenex.ble.conn.listener.CRPDeviceVoltageListener;
import com.caltenex.ble.conn.listener.CRPDisplayListener;
import com.caltenex.ble.conn.listener.CRPFlashLogListener;
import com.caltenex.ble.conn.listener.CRPGoalsListener;
import com.caltenex.ble.conn.listener.CRPGomoreEnergyConsumptionListener;
import com.caltenex.ble.conn.listener.CRPGomoreListener;
import com.caltenex.ble.conn.listener.CRPGomoreMenstrualListener;
import com.caltenex.ble.conn.listener.CRPGomoreOsaListener;
import com.caltenex.ble.conn.listener.CRPGomoreRestingRespiratoryRateListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPHrvChangeListener;
import com.caltenex.ble.conn.listener.CRPPhysicalStrengthListener;
import com.caltenex.ble.conn.listener.CRPRecordingListener;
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
import com.caltenex.ble.conn.proxy.BaseProxy;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPActivationState;
import com.caltenex.ble.conn.type.CRPBloodOxygenType;
import com.caltenex.ble.conn.type.CRPDisplayFeature;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPProductType;
import com.caltenex.ble.conn.type.CRPRFPower;
import com.caltenex.ble.conn.type.CRPReadBookMode;
import com.caltenex.ble.conn.type.CRPRemoteControlType;
import com.caltenex.ble.conn.type.CRPTempType;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.ble.conn.type.CRPVibrationLevel;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.battery.BatteryNotifier;
import com.caltenex.command.TrainingCommand;
import com.caltenex.command.RecordingCommand;
import com.caltenex.command.TimeCommand;
import com.caltenex.command2.CommandEncoder;
import com.caltenex.command2.CommandResponseTimeoutManager;
import com.caltenex.command2.QueryCommands;
import com.caltenex.callback.OtaCallbackManager;
import com.caltenex.packet.DeviceModeManager;
import com.caltenex.packet.PacketQueue;
import com.caltenex.packet.RawPacket;
import com.caltenex.parser.ActionDetailsAssembler;
import com.caltenex.parser.ActivityReminderParser;
import com.caltenex.parser.AlarmParser;
import com.caltenex.parser.BloodOxygenParser;
import com.caltenex.parser.EnergyConsumptionParser;
import com.caltenex.parser.FlashLogParser;
import com.caltenex.parser.GomoreTestParser;
import com.caltenex.parser.GoalsParser;
import com.caltenex.parser.GsensorParser;
import com.caltenex.parser.HeartRateParser;
import com.caltenex.parser.HrvParser;
import com.caltenex.parser.MenstrualParser;
import com.caltenex.parser.OsaOutputParser;
import com.caltenex.parser.PhysicalStrengthParser;
import com.caltenex.parser.RecordingParser;
import com.caltenex.parser.RespiratoryRateParser;
import com.caltenex.parser.SettingParser;
import com.caltenex.parser.SleepParser;
import com.caltenex.parser.StepsParser;
import com.caltenex.parser.StressParser;
import com.caltenex.parser.TempHistoryParser;
import com.caltenex.parser.TestResultParser;
import com.caltenex.parser.TimeRangeParser;
import com.caltenex.parser.TrainingParser;
import com.caltenex.parser.VoltageParser;
import com.caltenex.recording.OnboardStorage;
import com.caltenex.recording.RecordingListener;
import com.caltenex.recording.RecordingStreamManager;
import com.caltenex.transfer.FlashLogExporter;
import com.caltenex.transfer.FlashLogNotifier;
import com.caltenex.transfer.RecordingTransfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notification entry points, setActiveConnection, isActiveConnection and resetPacketBuffer are
 * synchronized on the instance, so one notification is assembled and dispatched at a time. Parse
 * methods and listener calls run inside that lock on the calling thread.
 */
public class NotificationDispatcher extends BaseProxy {

    /**
     * Zero, used as the fallback sleep state when a sleep-state payload has an unexpected shape,
     * and as the Gomore type when the support answer has no second byte.
     */
    private static final int NO_FLAG = 0;
    /**
     * 255, the largest value one unsigned byte holds; training page offsets above it stop paging,
     * and numeric history days above it are ignored.
     */
    private static final int MAX_UNSIGNED_BYTE = 0xFF;

    /**
     * Accumulates notification chunks into frames; each feed result tells whether a frame began,
     * whether it completed, and whether there is an event message to log. Cleared only through
     * resetPacketAssembly.
     */
    private final FrameAssembler frameAssembler = new FrameAssembler();

    /**
     * The frame being dispatched, header included; set just before processFrame and cleared by the
     * reset that follows it. The test listener paths for 6/0x08, 6/0x0B and every type-7 frame
     * hand out this whole frame rather than the payload slice.
     */
    private byte[] frameBuffer = null;
    /**
     * Zero means no connection: isActiveConnection rejects an id of zero, so every notification is
     * dropped until setActiveConnection stores a nonzero id.
     */
    private long activeConnectionId = 0;
    /**
     * Ids captured from the notification that started the current frame. A frame split over
     * several notifications is claimed with these rather than with the ids of the chunk that
     * completed it; both return to zero on every reset.
     */
    private long pendingConnectionId = 0;
    private long pendingFrameId = 0;

    private CRPStepsChangeListener stepsChangeListener;
    private CRPSleepChangeListener sleepChangeListener;
    private CRPHeartRateChangeListener heartRateChangeListener;
    private CRPBloodOxygenChangeListener bloodOxygenChangeListener;
    private CRPActivityReminderListener activityReminderListener;
    /**
     * Instance parser, like the HRV, blood oxygen, temperature, stress and Gomore test ones; most
     * other parsers are used through static methods.
     */
    private final HeartRateParser heartRateParser = new HeartRateParser();
    private CRPHeartRateAlertCallback heartRateAlertCallback;
    private CRPHrvChangeListener hrvChangeListener;
    private final HrvParser hrvParser = new HrvParser();
    private CRPTrainingChangeListener trainingChangeListener;
    private CRPActionDetailsListener actionDetailsListener;
    private CRPFirmwareVersionCallback firmwareVersionCallback;
    private CRPFirmwareHashCallback firmwareHashCallback;
    private CRPGoalsListener goalsListener;
    private CRPWearStateChangeListener wearStateChangeListener;
    private CRPMeasureStateCallback measureStateCallback;
    private final BloodOxygenParser bloodOxygenParser = new BloodOxygenParser();
    private CRPTempChangeListener tempChangeListener;
    private CRPStressChangeListener stressChangeListener;
    private CRPSettingCallback settingCallback;
    /**
     * Collects action detail packets per history day. markActionDetailsPending starts a day,
     * clearPendingActionDetails and clearAllPendingActionDetails drop pending days, and
     * parseActionDetails reports only when parsePacket returns a finished info.
     */
    private final ActionDetailsAssembler actionDetailsAssembler = new ActionDetailsAssembler();
    private CRPThresholdChangeListener thresholdChangeListener;
    private CRPRemoteControlDetailsListener remoteControlDetailsListener;
    private final TempHistoryParser tempParser = new TempHistoryParser();
    private CRPSosStateCallback sosStateCallback;
    private CRPMessageCallback messageCallback;
    private final StressParser stressParser = new StressParser();
    private CRPReadBookModeCallback readBookModeCallback;
    private CRPGomoreListener gomoreListener;
    private CRPGomoreOsaListener gomoreOsaListener;
    private CRPGomoreRestingRespiratoryRateListener gomoreRestingRespiratoryRateListener;
    private CRPGomoreEnergyConsumptionListener gomoreEnergyConsumptionListener;
    private CRPGomoreMenstrualListener gomoreMenstrualListener;
    private CRPDeviceVoltageListener deviceVoltageListener;
    private CRPDeviceInfoListener deviceInfoListener;
    private CRPCalibrationCallback calibrationCallback;
    private CRPShutterListener shutterListener;
    private CRPRFPowerCallback rfPowerCallback;
    private CRPBloodPressureChangeListener bloodPressureChangeListener;
    private CRPCalibrationStateCallback calibrationStateCallback;
    private CRPHardwareCheckCallback hardwareCheckCallback;
    private CRPDisplayListener displayListener;
    private CRPTestListener testListener;
    private CRPSleepStateListener sleepStateListener;
    /**
     * Latches to true on the first two-byte sleep state payload. From then on, one-byte payloads
     * are reported as NO_FLAG instead of their own value. Nothing in this class sets it back to
     * false.
     */
    private boolean sleepStateReceived = false;
    private CRPVibrationLevelCallback vibrationLevelCallback;
    private CRPAlarmCallback alarmCallback;
    private CRPActivationStateCallback activationStateCallback;
    private CRPUserIdBoundListener userIdBoundListener;
    private CRPSendCmdCountCallback sendCmdCountCallback;
    private CRPGomoreLogCallback gomoreLogCallback;
    private CRPRestartCountCallback restartCountCallback;
    private CRPPhysicalStrengthListener physicalStrengthListener;
    private CRPGomoreVersionCallback gomoreVersionCallback;
    private CRPDeviceSNCallback deviceSNCallback;
    private CRPPINCodeCallback pinCodeCallback;
    private CRPProductTypeCallback productTypeCallback;
    private CRPLightSwitchCallback lightSwitchCallback;
    private CRPRealTimeHeartRateStateCallback realTimeHeartRateStateCallback;
    private CRPRecordingListener recordingListener;
    private CRPFlashLogListener flashLogListener;
    /**
     * Strategy for recording data. It starts as an OnboardStorage on which onActivate is not
     * called here. It is replaced only by switchToOnboardStorage, switchToStreamOnly and
     * resetRecordingStrategy.
     */
    private RecordingListener recordingStrategy = new OnboardStorage();
    private CRPRecordingRealtimeTranslationCallback recordingRealtimeTranslationCallback;
    private CRPStepsTestChangeListener stepsTestChangeListener;
    /**
     * Reset whenever a steps test listener is set.
     */
    private final GomoreTestParser gomoreTestParser = new GomoreTestParser();
    /**
     * Pending daily training fetches, keyed by training id. An entry here marks a fetch in
     * progress; the three maps below hold the samples, the sample total and the expected page
     * offset for the same id. removeDailyTraining and finishDailyTraining clear all four together.
     */
    private final Map<Integer, CRPDailyTrainingInfo> dailyTrainingInfos = new HashMap<>();
    /**
     * Samples collected so far for each pending id, appended page by page in the order the pages
     * are accepted.
     */
    private final Map<Integer, List<Integer>> dailyTrainingHeartRates = new HashMap<>();
    /**
     * Present only after the heart rate range has arrived with a positive total.
     * handleCommandTimeout uses its absence to deliver the training without samples rather than
     * dropping it.
     */
    private final Map<Integer, Integer> dailyTrainingRangeTotals = new HashMap<>();
    /**
     * Offset of the page last requested; pages and short answers carrying any other offset are
     * ignored.
     */
    private final Map<Integer, Integer> dailyTrainingExpectedOffsets = new HashMap<>();

    /**
     * Unlike most parse methods there is no empty check here, so GoalsParser receives the payload
     * as it is, including an empty one.
     */
    private void parseTrainingDayGoals(byte[] data) {
        if (goalsListener != null) {
            goalsListener.onTrainingDayGoals(GoalsParser.parseTrainingDayGoals(data));
        }
    }

    private void parseDailyGoals(byte[] data) {
        if (goalsListener != null) {
            goalsListener.onDailyGoals(GoalsParser.parseDailyGoals(data));
        }
    }

    /**
     * Payload byte 0 selects the training subtype, and only 1, 3 and 5 are handled. Nothing is
     * parsed while no training listener is set, so subtype 3 details are stored only while a
     * listener is registered.
     */
    private void parseTrainingChange(byte[] data) {
        if (ByteUtils.isEmpty(data) || trainingChangeListener == null) {
            return;
        }

        int dataType = data[0];
        switch (dataType) {
            case 1:
                List trainingInfoList = TrainingParser.parseHistoryTrainings(data);
                invokeListenerSafely("onHistoryTrainingChange",
                        () -> trainingChangeListener.onHistoryTrainingChange(trainingInfoList));
                break;
            case 3:
                // Subtype 3 only stores the detail inside TrainingParser and calls no listener.
                TrainingParser.storeTrainingDetail(data);
                break;
            case 5:
                // A chunk may not complete a training; onTrainingChange fires only when
                // parseHeartRateChunk returns an info.
                CRPTrainingInfo trainingInfo = TrainingParser.parseHeartRateChunk(data);
                if (trainingInfo != null) {
                    invokeListenerSafely("onTrainingChange",
                            () -> trainingChangeListener.onTrainingChange(trainingInfo));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answer 1/0x0C. The state is parsed before the listener check, and a null state is not
     * reported. The two-argument onTrainingState used for 2/0x17 is called from
     * parseTrainingStateChange.
     */
    private void parseTrainingState(byte[] data) {
        CRPTrainingState state = TrainingParser.parseTrainingState(data);
        if (trainingChangeListener != null && state != null) {
            trainingChangeListener.onTrainingState(state);
        }
    }

    /**
     * One temperature history record from the tempParser instance. Parsing is skipped when no
     * listener is set, and a null parse is dropped.
     */
    private void parseHistoryTemp(byte[] data) {
        if (ByteUtils.isEmpty(data) || tempChangeListener == null) {
            return;
        }

        CRPHistoryTempInfo historyTempInfo = tempParser.parse(data);
        if (historyTempInfo != null) {
            invokeListenerSafely("onHistoryTempChange",
                    () -> tempChangeListener.onHistoryTempChange(historyTempInfo));
        }
    }

    /**
     * Byte 0 goes to the listener as is, and byte 1, when present, picks the temperature type.
     * Example: payload [1] reports SLEEP_TEMP with 1, while payload [1, x] reports
     * CRPTempType.getInstance(x) with 1.
     */
    private void parseTempTimingState(byte[] data) {
        if (ByteUtils.isEmpty(data) || tempChangeListener == null) {
            return;
        }

        CRPTempType type = CRPTempType.SLEEP_TEMP;
        if (1 < data.length) {
            type = CRPTempType.getInstance(data[1]);
        }
        // Copied to an effectively final local because the lambda below cannot capture the
        // reassigned variable.
        CRPTempType tempType = type;
        invokeListenerSafely("onTimingState",
                () -> tempChangeListener.onTimingState(tempType, data[0]));
    }

    /**
     * Alarm list answer 9/0x01; parsing happens only when a callback is set.
     */
    private void parseAlarmList(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (alarmCallback != null) {
            List<CRPAlarmInfo> list = AlarmParser.parseAlarms(data);
            alarmCallback.onAlarmList(list);
        }
    }

    /**
     * Passes the raw payload bytes to the callback without parsing them.
     */
    private void parseMessageList(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (messageCallback != null) {
            messageCallback.onSupportMessageList(data);
        }
    }

    /**
     * HRV measuring interval through hrvParser. There is no empty check, so an empty payload
     * reaches the parser.
     */
    private void parseHrvTimingInterval(byte[] data) {
        if (hrvChangeListener != null) {
            int value = hrvParser.parseTimingInterval(data);
            invokeListenerSafely("onTimingInterval",
                    () -> hrvChangeListener.onTimingInterval(value));
        }
    }

    /**
     * The list is parsed before the listener check, and a null list is not reported.
     */
    private void parseSupportTrainingList(byte[] data) {

        List<Integer> supportTypes = TrainingParser.parseSupportTrainingList(data);

        if (trainingChangeListener != null && supportTypes != null) {
            trainingChangeListener.onSupportTrainingList(supportTypes);
        }
    }

    /**
     * Goal-reached event 3/0x0C goes to the training listener with getInstance(..., true). The
     * goals-achieved event 3/0x09 in parseGoalsAchieved uses the goals listener with false.
     */
    private void parseGoalsReached(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (trainingChangeListener != null) {
            trainingChangeListener.onGoalsReached(CRPGoalsType.getInstance(data[0], true));
        }
    }

    /**
     * Uses the static BloodOxygenParser.parseValue, not the instance parser used for timing
     * records. The listener call is not wrapped, so an exception from it reaches the failure path
     * in processFrame.
     */
    private void parseBloodOxygenTimingInterval(byte[] data) {
        if (bloodOxygenChangeListener != null) {
            int interval = BloodOxygenParser.parseValue(data);
            bloodOxygenChangeListener.onTimingInterval(interval);
        }
    }

    /**
     * Timing record from the bloodOxygenParser instance; parsed only when a listener is set, and a
     * null result is dropped.
     */
    private void parseTimingBloodOxygen(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (bloodOxygenChangeListener != null) {
            CRPTimingBloodOxygenInfo bloodOxygenInfo = bloodOxygenParser.parseTiming(data);
            if (bloodOxygenInfo != null) {
                invokeListenerSafely("onTimingBloodOxygen",
                        () -> bloodOxygenChangeListener.onTimingBloodOxygen(bloodOxygenInfo));
            }
        }
    }

    /**
     * History HRV list, parsed before the listener check and reported only when both the list and
     * the listener are non-null.
     */
    private void parseHistoryHrv(byte[] data) {
        List timingHrvInfoList = hrvParser.parseHistoryList(data);

        if (timingHrvInfoList != null && hrvChangeListener != null) {
            invokeListenerSafely("onHistoryHrv",
                    () -> hrvChangeListener.onHistoryHrv(timingHrvInfoList));
        }
    }

    private void parseTimingHrv(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (hrvChangeListener != null) {
            CRPTimingHrvInfo timingHrvInfo = hrvParser.parseTiming(data);
            if (timingHrvInfo != null) {
                invokeListenerSafely("onTimingHrv",
                        () -> hrvChangeListener.onTimingHrv(timingHrvInfo));
            }
        }
    }

    /**
     * Each packet is fed to actionDetailsAssembler even while no listener is set, so a day's
     * assembly advances regardless. Only a finished info is reported.
     */
    private void parseActionDetails(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        CRPActionDetailsInfo actionDetailsInfo = actionDetailsAssembler.parsePacket(data);
        if (actionDetailsInfo != null && actionDetailsListener != null) {
            invokeListenerSafely("onActionDetails",
                    () -> actionDetailsListener.onActionDetails(actionDetailsInfo));
        }
    }

    /**
     * Answer 2/0x17: byte 0 is the training type, passed as is, and byte 1 is the state.
     * processFrame throws before dispatch on a shorter payload for this type and feature.
     */
    private void parseTrainingStateChange(byte[] data) {
        if (ByteUtils.isEmpty(data) || data.length < 2) {
            return;
        }

        if (trainingChangeListener != null) {
            int type = data[0];
            CRPTrainingState state = CRPTrainingState.getInstance(data[1]);
            invokeListenerSafely("onTrainingState",
                    () -> trainingChangeListener.onTrainingState(type, state));
        }
    }

    /**
     * Static parse of the history list; dropped when the list is null or when no listener is set.
     */
    private void parseHistoryBloodOxygen(byte[] data) {
        List list = BloodOxygenParser.parseOxygenList(data);
        if (list != null) {
            if (bloodOxygenChangeListener != null) {
                invokeListenerSafely("onHistoryBloodOxygen",
                        () -> bloodOxygenChangeListener.onHistoryBloodOxygen(list));
            }
        }
    }

    /**
     * Answer 7/0x08: a list of daily training timestamps from TrainingParser.parseTimestamps,
     * reported only when both the list and the listener are present.
     */
    private void parseHistoryDailyTraining(byte[] data) {
        List list = TrainingParser.parseTimestamps(data);
        if (trainingChangeListener != null && list != null) {
            invokeListenerSafely("onHistoryDailyTrainingChange",
                    () -> trainingChangeListener.onHistoryDailyTrainingChange(list));
        }
    }

    /**
     * Wear state 3/0x07: a positive byte 0 reports true. Zero and bytes 0x80 to 0xFF, which are
     * negative as Java bytes, report false.
     */
    private void parseWearState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (wearStateChangeListener != null) {
            wearStateChangeListener.onWearStateChange(data[0] > 0);
        }
    }

    /**
     * Steps detail history; parsed only when a listener is set, and null results are dropped.
     */
    private void parseHistoryStepsDetails(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (stepsChangeListener != null) {
            CRPStepsDetailsInfo stepsDetailsInfo = StepsParser.parseDetails(data);
            if (stepsDetailsInfo != null) {
                invokeListenerSafely("onHistoryStepsDetails",
                        () -> stepsChangeListener.onHistoryStepsDetails(stepsDetailsInfo));
            }
        }
    }

    /**
     * Byte 0 maps to the supported blood oxygen type through CRPBloodOxygenType.getInstance.
     */
    private void parseBloodOxygenType(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (bloodOxygenChangeListener != null) {
            bloodOxygenChangeListener.onSupportBloodOxygenType(CRPBloodOxygenType.getInstance(data[0]));
        }
    }

    private void parseProductType(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        // Read once into a local, so the null check and the call use the same reference even if
        // the unsynchronized setter replaces the field in between.
        CRPProductTypeCallback productTypeCallback = this.productTypeCallback;
        if (productTypeCallback != null) {
            productTypeCallback.onProductType(CRPProductType.getInstance(data[0]));
        }
    }

    /**
     * History stress list from the stressParser instance; parsed before the listener check.
     */
    private void parseHistoryStress(byte[] data) {
        List timingStressInfoList = stressParser.parseHistoryList(data);

        if (timingStressInfoList != null && stressChangeListener != null) {
            invokeListenerSafely("onHistoryStressChange",
                    () -> stressChangeListener.onHistoryStressChange(timingStressInfoList));
        }
    }

    /**
     * Takes byte 0 directly as the interval, without a parser and without ByteUtils.byte2int.
     */
    private void parseStressTimingInterval(byte[] data) {
        if (stressChangeListener != null && !ByteUtils.isEmpty(data)) {
            int value = data[0];
            stressChangeListener.onTimingInterval(value);
        }
    }

    /**
     * Whole settings answer 5/0x00. Returns before parsing when no callback is set, and a null
     * parse is dropped.
     */
    private void parseSetting(byte[] data) {
        if (null == settingCallback) {
            return;
        }

        CRPSettingInfo settingInfo = SettingParser.parse(data);
        if (settingInfo != null) {
            settingCallback.onSetting(settingInfo);
        }
    }

    /**
     * Timing heart rate record; parsed only when a listener is set.
     */
    private void parseTimingHeartRate(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (heartRateChangeListener != null) {
            CRPHeartRateInfo heartRateInfo = heartRateParser.parseTiming(data);
            if (heartRateInfo != null) {
                invokeListenerSafely("onTimingHeartRate",
                        () -> heartRateChangeListener.onTimingHeartRate(heartRateInfo));
            }
        }
    }

    /**
     * Bound-state answer 1/0x28. Byte 0 selects the event and byte 1 holds the result, with two
     * encodings. For subcommand 0 a positive byte reports true. For 1 and for 0xFF (read as -1), a
     * zero byte reports true. Example: [0, 1] gives onBoundState(true), and [1, 0] gives
     * onAuthState(true).
     */
    private void parseBoundState(byte[] data) {
        if (null == userIdBoundListener) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            return;
        }

        int subCmd = data[0];
        switch (subCmd) {
            case 0:
                userIdBoundListener.onBoundState(data[1] > 0);
                break;
            case 1:
                userIdBoundListener.onAuthState(data[1] == 0);
                break;
            case -1:
                userIdBoundListener.onDeleteState(data[1] == 0);
                break;
            default:
                break;
        }
    }

    /**
     * Realtime battery 3/0x06: byte 0 is the battery value, and bytes 1 and 2 form the voltage,
     * passed to twoBytes2int with the higher index first. Payloads shorter than three bytes are
     * ignored.
     */
    private void parseRealTimeBattery(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (data.length >= 3) {
            int battery = ByteUtils.byte2int(data[0]);
            int voltage = ByteUtils.twoBytes2int(data[2], data[1]);
            BatteryNotifier.getInstance().notifyRealTimeBattery(battery, voltage);
        }
    }

    /**
     * Handles the characteristic whose UUID contains 2a37, not a framed answer. Byte 1 is the
     * heart rate, and it is reported only when the status built from bytes 3 and 2 equals 1024.
     */
    private void parseRealtimeHeartRate(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (data.length >= 2) {
            int heartRate = ByteUtils.byte2int(data[1]);
            // Defaults to the accepted value, so two- and three-byte notifications, which carry no
            // status, are always reported. Example: [x, 72] reports 72, while a four-byte
            // notification reports only when bytes 3 and 2 combine to 1024.
            int status = 1024;
            if (4 <= data.length) {
                status = ByteUtils.twoBytes2int(data[3], data[2]);
            }
            if (1024 == status) {
                notifyRealtimeHeartRate(heartRate);
            }
        }
    }

    /**
     * Answer 1/0x2A: byte 0 chooses the callback (0 the primary one, 1 the secondary one), and a
     * nonzero byte 1 means success. Other byte 0 values are ignored.
     */
    private void parseRealTimeHeartRateState(byte[] data) {
        if (ByteUtils.isEmpty(data) || data.length < 2) {
            return;
        }
        boolean isSuccess = data[1] != 0;
        byte realTimeType = data[0];
        if (0 == realTimeType) {
            CRPRealTimeHeartRateStateCallback callback = realTimeHeartRateStateCallback;
            if (null != callback) {
                callback.onRealTimeHeartRateState(isSuccess);
            }
        } else if (1 == realTimeType) {
            CRPRealTimeHeartRateStateCallback callback = secondaryRealTimeHeartRateStateCallback;
            if (null != callback) {
                callback.onRealTimeHeartRateState(isSuccess);
            }
        }
    }

    /**
     * RF power answer 2/0x27. The callback field is copied to a local before the null check, as in
     * parseProductType.
     */
    private void parseRFPower(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        CRPRFPowerCallback callback = rfPowerCallback;
        if (callback != null) {
            callback.onPower(CRPRFPower.getInstance(data[0]));
        }
    }

    /**
     * Full-day physical strength 7/0x0E. The listener is checked first, then the payload; a call
     * is made, wrapped, only for a non-null parse.
     */
    private void parseFullDayPhysicalStrength(byte[] data) {
        if (physicalStrengthListener == null) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            return;
        }

        CRPPhysicalStrengthInfo fullDayPhysicalStrength = PhysicalStrengthParser.parse(data);
        if (fullDayPhysicalStrength != null) {
            invokeListenerSafely("onFullDayPhysicalStrength",
                    () -> physicalStrengthListener.onFullDayPhysicalStrength(fullDayPhysicalStrength));
        }
    }

    /**
     * Gomore log stream 7/0xFF (feature -1 as a signed byte). An empty payload, which comes from a
     * frame of exactly six header bytes, signals the end of the log. Any other payload is one
     * chunk, passed through unchanged.
     */
    private void parseGomoreLog(byte[] data) {
        if (gomoreLogCallback == null) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            gomoreLogCallback.onGomoreLogComplete();
        } else {
            gomoreLogCallback.onGomoreLog(data);
        }
    }

    /**
     * Restart count 3/0x0D from bytes 0 and 1, with the higher index passed first; shorter
     * payloads are ignored.
     */
    private void parseRestartCount(byte[] data) {
        if (restartCountCallback == null) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (data.length >= 2) {
            int restartCount = ByteUtils.twoBytes2int(data[1], data[0]);
            restartCountCallback.onRestartCount(restartCount);
        }
    }

    private void parseGomoreVersion(byte[] data) {
        if (gomoreVersionCallback == null) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            return;
        }
        // The version is text, like the firmware version of frame 3/0x03.
        gomoreVersionCallback.onGomoreVersion(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Realtime energy consumption 7/0x11. There is no empty check; the parser decides, and a null
     * result is dropped.
     */
    private void parseRealTimeEnergyConsumption(byte[] data) {
        if (gomoreEnergyConsumptionListener == null) {
            return;
        }

        CRPGomoreEnergyConsumptionInfo energyConsumptionInfo = EnergyConsumptionParser.parse(data);
        if (energyConsumptionInfo != null) {
            invokeListenerSafely("onRealTimeEnergyConsumption",
                    () -> gomoreEnergyConsumptionListener.onRealTimeEnergyConsumption(energyConsumptionInfo));
        }
    }

    /**
     * Menstrual data 7/0x12: byte 0 is the subcommand, and 0, 2, 3, 5 and 6 are handled, each
     * dropping a null parse. These calls are not wrapped in invokeListenerSafely, so a listener
     * exception ends dispatch of the frame through the failure path in processFrame.
     */
    private void parseMenstrualData(byte[] data) {
        if (gomoreMenstrualListener == null || ByteUtils.isEmpty(data)) {
            return;
        }

        int subCmd = data[0];
        switch (subCmd) {
            case 0:
                Boolean predictionSwitch = MenstrualParser.parseSwitchFlag(data);
                if (predictionSwitch != null) {
                    gomoreMenstrualListener.onMenstrualPredictionSwitch(predictionSwitch);
                }
                break;
            case 2:
                Boolean monitorStart = MenstrualParser.parseBooleanFlag(data);
                if (monitorStart != null) {
                    gomoreMenstrualListener.onMenstrualMonitorStart(monitorStart);
                }
                break;
            case 3:
                List<Long> records = MenstrualParser.parseTimestamps(data);
                if (records != null) {
                    gomoreMenstrualListener.onMenstrualRecords(records);
                }
                break;
            case 5:
                CRPGomoreMenstrualAnalyzeInfo analyzeInfo = MenstrualParser.parseMenstrualAnalyze(data);
                if (analyzeInfo != null) {
                    gomoreMenstrualListener.onMenstrualAnalyze(analyzeInfo);
                }
                break;
            case 6:
                CRPGomoreMenstrualPredictionInfo predictionInfo = MenstrualParser.parsePrediction(data);
                if (predictionInfo != null) {
                    gomoreMenstrualListener.onMenstrualPrediction(predictionInfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * OSA data 7/0x0F with three subcommands: 0 carries a state and a timestamp, 2 carries three
     * single-byte inputs, and 3 carries an output record.
     */
    private void parseOsaData(byte[] data) {
        if (gomoreOsaListener == null || ByteUtils.isEmpty(data)) {
            return;
        }

        int subCmd = data[0];
        switch (subCmd) {
            case 0:
                Long stateTime = OsaOutputParser.parseTimestamp(data);
                if (stateTime != null) {
                    int state = ByteUtils.byte2int(data[1]);
                    invokeListenerSafely("onOsaState",
                            () -> gomoreOsaListener.onOsaState(state, stateTime.longValue()));
                }
                break;
            case 2:
                // Subcommand 2 needs bytes 1 to 3; returning here has the same effect as breaking.
                if (data.length < 4) {
                    return;
                }
                // Example: payload [2, a, b, c] builds the input info from byte2int of a, b and c,
                // in that order.
                CRPGomoreOsaInputInfo inputInfo = new CRPGomoreOsaInputInfo(ByteUtils.byte2int(data[1]),
                        ByteUtils.byte2int(data[2]), ByteUtils.byte2int(data[3]));
                invokeListenerSafely("onOsaInput",
                        () -> gomoreOsaListener.onOsaInput(inputInfo));
                break;
            case 3:
                CRPGomoreOsaOutputInfo outputInfo = OsaOutputParser.parseOsaOutput(data);
                if (outputInfo != null) {
                    invokeListenerSafely("onOsaOutput",
                            () -> gomoreOsaListener.onOsaOutput(outputInfo));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resting respiratory rate 7/0x10: subcommand 0 is the current value, and 1 is a history value
     * whose day comes from byte 1.
     */
    private void parseRestingRespiratoryRate(byte[] data) {
        if (gomoreRestingRespiratoryRateListener == null || ByteUtils.isEmpty(data)) {
            return;
        }

        int subCmd = data[0];
        switch (subCmd) {
            case 0:
                CRPGomoreRestingRespiratoryRateInfo currentInfo = RespiratoryRateParser.parseRestingRate(data);
                if (currentInfo != null) {
                    invokeListenerSafely("onCurrentRestingRespiratoryRate",
                            () -> gomoreRestingRespiratoryRateListener.onCurrentRestingRespiratoryRate(currentInfo));
                }
                break;
            case 1:
                CRPGomoreRestingRespiratoryRateInfo historyInfo = RespiratoryRateParser.parseRestingRateExt(data);
                if (historyInfo == null) {
                    return;
                }
                // When getInstance returns null for the day byte, the parsed history value is
                // dropped.
                CRPHistoryDay historyDay = CRPHistoryDay.getInstance(data[1]);
                if (historyDay != null) {
                    invokeListenerSafely("onHistoryRestingRespiratoryRate",
                            () -> gomoreRestingRespiratoryRateListener.onHistoryRestingRespiratoryRate(historyDay,
                                    historyInfo));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the characteristic whose UUID contains fdd1. No empty check is needed here because
     * handleNotificationWithIds has already dropped empty values.
     */
    private void parseCurrentSteps(byte[] data) {
        if (stepsChangeListener != null) {
            CRPStepsInfo stepsInfo = StepsParser.parseCurrent(data);
            stepsChangeListener.onCurrentSteps(stepsInfo);
        }
    }

    /**
     * Firmware packet 4/0x01: the payload is wrapped and queued on the PacketQueue singleton
     * without being inspected.
     */
    private void enqueuePacket(byte[] data) {
        RawPacket rawPacket = new RawPacket(data);
        PacketQueue.getInstance().enqueue(rawPacket);
    }

    /**
     * Drops any partial frame and the last complete one, and zeroes the pending ids. The routine
     * frame_complete reset after each frame is not logged; every other reason is.
     */
    private void resetPacketAssembly(String resetReason) {
        frameAssembler.reset();
        frameBuffer = null;
        pendingConnectionId = 0;
        pendingFrameId = 0;
        if (!"frame_complete".equals(resetReason)) {
            BleLog.i("packet assembly reset: resetReason=" + resetReason);
        }
    }

    /**
     * Device mode 4/0x03 from bytes 0 and 1, with the higher index passed first; shorter payloads
     * change nothing.
     */
    private void applyDeviceMode(byte[] data) {
        if (2 <= data.length) {
            int mode = ByteUtils.twoBytes2int(data[1], data[0]);
            DeviceModeManager.getInstance().setMode(mode);
        }
    }

    /**
     * DFU state 4/0x00: bytes 0 and 1 go to OtaCallbackManager as they are.
     */
    private void parseDfuState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (data.length >= 2) {
            OtaCallbackManager.getInstance().notifyDfuState(data[0], data[1]);
        }
    }

    /**
     * Marker bytes of a Gomore test packet; hasMagicHeader looks for them right after the
     * HEADER_LENGTH header bytes.
     */
    private static final byte[] MAGIC_HEADER = new byte[] {
            (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };
    /**
     * Header bytes in front of the body of a vendor sensor packet; extractPayload strips this
     * many.
     */
    private static final int HEADER_LENGTH = 5;

    /**
     * True when the packet has at least nine bytes and bytes 5 to 8 equal MAGIC_HEADER in order.
     */
    private static boolean hasMagicHeader(byte[] data) {
        if (data.length < HEADER_LENGTH + MAGIC_HEADER.length) {
            return false;
        }

        for (int i = 0; i < MAGIC_HEADER.length; i++) {
            if (data[i + HEADER_LENGTH] != MAGIC_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * History steps 2/0x0D: byte 0 gives the history day, and the whole payload goes to
     * StepsParser. Both are computed before the listener check, and null values are passed on
     * unchecked.
     */
    private void parseHistorySteps(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        CRPHistoryDay historyDay = CRPHistoryDay.getInstance(data[0]);
        CRPStepsInfo stepsInfo = StepsParser.parseHistory(data);
        if (stepsChangeListener != null) {
            invokeListenerSafely("onHistorySteps",
                    () -> stepsChangeListener.onHistorySteps(historyDay, stepsInfo));
        }
    }

    /**
     * History heart rate list from heartRateParser; parsed before the listener check.
     */
    private void parseHistoryHeartRate(byte[] data) {
        List heartRateInfoList = heartRateParser.parseHistoryList(data);

        if (heartRateInfoList != null && heartRateChangeListener != null) {
            invokeListenerSafely("onHistoryHeartRate",
                    () -> heartRateChangeListener.onHistoryHeartRate(heartRateInfoList));
        }
    }

    /**
     * Heart rate alert 2/0x05: the boolean is byte 0 being positive, and the number is byte 1
     * through byte2int. Both bytes are required.
     */
    private void parseHeartRateAlert(byte[] data) {
        if (heartRateAlertCallback == null || data == null || data.length < 2) {
            return;
        }
        heartRateAlertCallback.onHeartRateAlert(data[0] > 0, ByteUtils.byte2int(data[1]));
    }

    /**
     * Timing interval through heartRateParser. There is no empty check, and the listener call is
     * not wrapped.
     */
    private void parseHeartRateTimingInterval(byte[] data) {
        if (heartRateChangeListener != null) {
            int value = heartRateParser.parseTimingInterval(data);
            heartRateChangeListener.onTimingInterval(value);
        }
    }

    /**
     * Activity reminder details 2/0x04; parsed before the listener check, and a null info is not
     * reported.
     */
    private void parseActivityReminder(byte[] data) {
        CRPActivityReminderInfo info = ActivityReminderParser.parse(data);
        if (activityReminderListener != null && info != null) {
            activityReminderListener.onActivityReminderDetails(info);
        }
    }

    /**
     * Sleep state, reached from both 2/0x30 and 7/0x0A. A one-byte payload reports 1 or 0 (byte 0
     * positive or not), but only until a two-byte payload has been seen. A two-byte payload
     * reports byte 1 and sets the latch. Any other length, or a one-byte payload after the latch,
     * reports NO_FLAG. Example: [3] gives 1, then [0, 2] gives 2, then [3] gives 0.
     */
    private void parseSleepState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (sleepStateListener != null) {
            byte state = NO_FLAG;
            if (data.length == 1 && !sleepStateReceived) {
                state = (byte) (data[0] > 0 ? 1 : 0);
            } else if (data.length == 2) {
                sleepStateReceived = true;
                state = data[1];
            }
            sleepStateListener.onSleepStateChange(state);
        }
    }

    /**
     * History sleep 2/0x0E: the day comes from byte 0 and the sleep info from the whole payload.
     * The wrapped call may pass null values on.
     */
    private void parseHistorySleep(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        CRPHistoryDay historyDay = CRPHistoryDay.getInstance(data[0]);
        CRPSleepInfo sleepInfo = SleepParser.parseSleepInfo(data);
        if (sleepChangeListener != null) {
            invokeListenerSafely("onHistorySleepChange",
                    () -> sleepChangeListener.onHistorySleepChange(historyDay, sleepInfo));
        }
    }

    /**
     * Routes a payload by the frame's type and feature bytes. Types 1 to 7, 9, 10 and 12 are
     * known, and unknown types and features are ignored, so a new answer needs a case here.
     * Feature values are signed bytes, so 0xFF shows up as -1.
     */
    private void dispatchCommand(byte type, byte feature, byte[] payload) {
        switch (type) {
            // Type 2: history, timing, display and other settings answers.
            case 2:
                switch (feature) {
                    case 0x02:
                        parseDailyGoals(payload);
                        break;
                    case 0x03:
                        parseTrainingDayGoals(payload);
                        break;
                    case 0x04:
                        parseActivityReminder(payload);
                        break;
                    case 0x05:
                        parseHeartRateAlert(payload);
                        break;
                    case 0x06:
                        parseHeartRateTimingInterval(payload);
                        break;
                    case 0x07:
                        parseHrvTimingInterval(payload);
                        break;
                    case 0x08:
                        parseBloodOxygenTimingInterval(payload);
                        break;
                    case 0x09:
                        parseHistoryHeartRate(payload);
                        break;
                    case 0x0A:
                        parseHistoryHrv(payload);
                        break;
                    case 0x0B:
                        parseHistoryBloodOxygen(payload);
                        break;
                    case 0x0C:
                        parseSupportTrainingList(payload);
                        break;
                    case 0x0D:
                        parseHistorySteps(payload);
                        break;
                    case 0x0E:
                        parseHistorySleep(payload);
                        break;
                    case 0x0F:
                        parseTimingHeartRate(payload);
                        break;
                    case 0x10:
                        parseTimingHrv(payload);
                        break;
                    case 0x11:
                        parseTimingBloodOxygen(payload);
                        break;
                    case 0x12:
                        parseHistoryStepsDetails(payload);
                        break;
                    case 0x13:
                        parseActionDetails(payload);
                        break;
                    case 0x14:
                        parseTrainingChange(payload);
                        break;
                    case 0x15:
                        parseTempTimingState(payload);
                        break;
                    case 0x16:
                        parseHistoryTemp(payload);
                        break;
                    case 0x17:
                        parseTrainingStateChange(payload);
                        break;
                    case 0x18:
                        parseMeasureState(payload);
                        break;
                    case 0x19:
                        parseHistoryStress(payload);
                        break;
                    // 0x1A and 0x28 share one handler, which turns the feature into the action
                    // value 0 or 1.
                    case 0x1A:
                    case 0x28:
                        parseRemoteControl(feature, payload);
                        break;
                    case 0x1B:
                        parseHistoryVoltage(payload);
                        break;
                    case 0x1D:
                        parseMessageList(payload);
                        break;
                    case 0x20:
                        parseSosState(payload);
                        break;
                    case 0x22:
                        parseReadBookMode(payload);
                        break;
                    case 0x25:
                        parseBloodOxygenType(payload);
                        break;
                    case 0x26:
                        parseShutterState(payload);
                        break;
                    case 0x27:
                        parseRFPower(payload);
                        break;
                    case 0x29:
                        parseAutoLock(payload);
                        break;
                    case 0x2A:
                        parseBrightness(payload);
                        break;
                    case 0x2B:
                        parseSupportDisplayFeature(payload);
                        break;
                    case 0x2C:
                        parseDisplayFeature(payload);
                        break;
                    case 0x2D:
                        parseStressTimingInterval(payload);
                        break;
                    case 0x2F:
                        parseTimingStress(payload);
                        break;
                    case 0x30:
                        parseSleepState(payload);
                        break;
                    default:
                        break;
                }
                break;
            // Type 3: device events and device queries.
            case 3:
                switch (feature) {
                    case 0x03:
                        parseFirmwareVersion(payload);
                        break;
                    case 0x04:
                        parseFirmwareHash(payload);
                        break;
                    case 0x06:
                        parseRealTimeBattery(payload);
                        break;
                    case 0x07:
                        parseWearState(payload);
                        break;
                    case 0x09:
                        parseGoalsAchieved(payload);
                        break;
                    case 0x0A:
                        notifyActivityReminder();
                        break;
                    case 0x0C:
                        parseGoalsReached(payload);
                        break;
                    case 0x0D:
                        parseRestartCount(payload);
                        break;
                    case 0x17:
                        notifyShutter();
                        break;
                    case 0x1B:
                        parseSendCmdCount(payload);
                        break;
                    case 0x1F:
                        parseLightSwitch(payload);
                        break;
                    default:
                        break;
                }
                break;
            // Type 4: firmware update state and packet transfer.
            case 4:
                switch (feature) {
                    case 0x00:
                        parseDfuState(payload);
                        break;
                    case 0x01:
                        enqueuePacket(payload);
                        break;
                    case 0x03:
                        applyDeviceMode(payload);
                        break;
                    case 0x04:
                        parseBootLoaderState(payload);
                        break;
                    case 0x05:
                        parseDeviceInfoState(payload);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (feature) {
                    case 0x00:
                        parseSetting(payload);
                        break;
                    case 0x02:
                        parseDeviceInfo(payload);
                        break;
                    case 0x03:
                        parseSendDeviceInfoSuccess(payload);
                        break;
                    case 0x07:
                        parseActivationState(payload);
                        break;
                    case 0x0B:
                        parseDeviceInfoSupport(payload);
                        break;
                    case 0x0D:
                        parseDeviceSN(payload);
                        break;
                    case 0x11:
                        parseProductType(payload);
                        break;
                    default:
                        break;
                }
                break;
            // Type 6: thresholds, hardware checks, tests and calibration.
            case 6:
                switch (feature) {
                    case 0x02: {
                        if (thresholdChangeListener == null) {
                            break;
                        }

                        // Byte 0 selects the threshold event: 5 and 6 announce finished tests, and
                        // 7 and 8 carry a time range.
                        int subCmd = payload[0];
                        switch (subCmd) {
                            case 0x05:
                                thresholdChangeListener.onAirTestComplete();
                                break;
                            case 0x06:
                                thresholdChangeListener.onWearTestComplete();
                                break;
                            case 0x07:
                            case 0x08:
                                // The first two values of the parsed range are passed as the two
                                // threshold arguments; a null range is not reported.
                                int[] timeRange = TimeRangeParser.parseTimeRange(payload);
                                if (timeRange != null) {
                                    thresholdChangeListener.onThreshold(timeRange[0], timeRange[1]);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Example: payload [1, 0, 2] yields {0=true, 1=false, 2=true}. The comparison
                    // is on signed bytes, so bytes 0x80 to 0xFF give false.
                    case 0x05:
                        if (hardwareCheckCallback != null && !ByteUtils.isEmpty(payload)) {
                            // 支持的硬件检测
                            Map<Integer, Boolean> resultMap = new HashMap<>();
                            for (int i = 0; i < payload.length; i++) {
                                resultMap.put(i, payload[i] > 0);
                            }
                            hardwareCheckCallback.onSupportHardwareCheck(resultMap);
                        }
                        break;
                    case 0x06:
                        if (hardwareCheckCallback != null && !ByteUtils.isEmpty(payload)) {
                            // 硬件检测结果
                            Map<Integer, Boolean> resultMap = new HashMap<>();
                            for (int i = 0; i < payload.length; i++) {
                                resultMap.put(i, payload[i] > 0);
                            }
                            hardwareCheckCallback.onHardwareCheckResult(resultMap);
                        }
                        break;
                    // The payload only has to be non-empty; the listener gets the whole
                    // frameBuffer.
                    case 0x08:
                        if (!ByteUtils.isEmpty(payload) && testListener != null) {
                            testListener.onNotWearData(frameBuffer);
                        }
                        break;
                    // Byte 0 picks the test kind: 1 is the supported list, and 2 to 4 are results.
                    // The parsers get both the payload and the whole frame.
                    case 0x0B:
                        if (!ByteUtils.isEmpty(payload) && testListener != null) {
                            int testType = payload[0];
                            switch (testType) {
                                case 1:
                                    CRPSupportTestInfo supportTests = TestResultParser.parseSupportInfo(payload, frameBuffer);
                                    testListener.onSupportTestList(supportTests);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    CRPTestResultInfo testResultInfo =
                                            TestResultParser.parseTestResult(payload, frameBuffer);
                                    if (testResultInfo != null) {
                                        testListener.onTestResult(testResultInfo);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // SAR calibration reports success when any byte differs from 0xFF, so an
                    // all-0xFF payload reports false. The loop does not break early, which leaves
                    // the result the same.
                    case 0x0C:
                        if (calibrationCallback != null && !ByteUtils.isEmpty(payload)) {
                            boolean success = false;
                            for (byte b : payload) {
                                if (b != -1) {
                                    success = true;
                                }
                            }
                            calibrationCallback.onSARCalibrationSuccess(success);
                        }
                        break;
                    // Only an eight-byte payload is considered. It reports complete unless all
                    // eight bytes are 255.
                    case 0x0D:
                        if (calibrationStateCallback != null && payload.length == 8) {
                            boolean complete = false;
                            for (byte b : payload) {
                                if (ByteUtils.byte2int(b) != 255) {
                                    complete = true;
                                    break;
                                }
                            }
                            calibrationStateCallback.onSARCalibrationState(complete);
                        }
                        break;
                    // Byte 0 is the subcommand: 0 is a calibration result and 1 a calibration
                    // state. Success means any byte after it differs from 0xFF, so a one-byte
                    // payload reports false.
                    case 0x0E: {
                        if (ByteUtils.isEmpty(payload)) {
                            break;
                        }
                        boolean success = false;
                        for (int i = 1; i < payload.length; i++) {
                            if (payload[i] != -1) {
                                success = true;
                                break;
                            }
                        }
                        int subCmd = payload[0];
                        switch (subCmd) {
                            case 0x00:
                                if (calibrationCallback != null) {
                                    calibrationCallback.onLightLeakageCalibrationSuccess(success);
                                }
                                break;
                            case 0x01:
                                if (calibrationStateCallback != null) {
                                    calibrationStateCallback.onLightLeakageCalibrationState(success);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Type 7: the test listener receives every type-7 frame through onSleepData before the
            // feature switch runs, whatever the feature.
            case 7:
                if (testListener != null) {
                    invokeListenerSafely("onSleepData", () -> testListener.onSleepData(frameBuffer));
                }

                switch (feature) {
                    case 0x00:
                        if (gomoreListener != null) {
                            // An empty payload reports no support, and gomoreType falls back to
                            // NO_FLAG when there is no second byte.
                            boolean isSupport = !ByteUtils.isEmpty(payload) && payload[0] != 0;
                            int gomoreType = 1 < payload.length ? payload[1] : NO_FLAG;
                            gomoreListener.onSupportGomore(isSupport, gomoreType);
                        }
                        break;
                    case 0x01:
                        if (gomoreListener != null) {
                            gomoreListener.onSavedKey(payload[0] > 0);
                        }
                        break;
                    case 0x02:
                        // 获取EUID
                        if (gomoreListener != null) {
                            gomoreListener.onEUID(ByteUtils.byte2Euid(payload));
                        }
                        break;
                    case 0x03:
                        // 写入 key 结果
                        if (gomoreListener != null) {
                            gomoreListener.onWriteKeyResult(payload[0] > 0);
                        }
                        break;
                    // The sleep list, details, info and chronotype cases parse before the listener
                    // check and pass the result on even when the parser returns null.
                    case 0x04:
                        List sleepInfoList = SleepParser.parseSleepList(payload);
                        if (sleepChangeListener != null) {
                            invokeListenerSafely("onHistorySleepListChange",
                                    () -> sleepChangeListener.onHistorySleepListChange(sleepInfoList));
                        }
                        break;
                    case 0x05:
                        CRPSleepDetailsInfo sleepDetailsInfo = SleepParser.parseSleepDetails(payload);
                        if (sleepChangeListener != null) {
                            invokeListenerSafely("onSleepDetails",
                                    () -> sleepChangeListener.onSleepDetails(sleepDetailsInfo));
                        }
                        break;
                    // Starts a daily training fetch; features 0x15 and 0x14 carry its heart rate
                    // range and its sample pages.
                    case 0x09:
                        parseDailyTraining(payload);
                        break;
                    case 0x0C:
                        parseCurrentPhysicalStrength(payload);
                        break;
                    case 0x0B:
                        if (sleepChangeListener != null) {
                            sleepChangeListener.onSleepEnd(payload[0] != 0);
                        }
                        break;
                    case 0x06:
                        CRPSleepInfo sleepInfo = SleepParser.parseSleepInfo(payload);
                        if (sleepChangeListener != null) {
                            invokeListenerSafely("onSleepInfo",
                                    () -> sleepChangeListener.onSleepInfo(sleepInfo));
                        }
                        break;
                    case 0x07:
                        CRPSleepChronotypeInfo sleepChronotypeInfo = SleepParser.parseSleepChronotype(payload);
                        if (sleepChangeListener != null) {
                            invokeListenerSafely("onSleepChronotype",
                                    () -> sleepChangeListener.onSleepChronotype(sleepChronotypeInfo));
                        }
                        break;
                    case 0x08:
                        parseHistoryDailyTraining(payload);
                        break;
                    case 0x0D:
                        parseGomoreVersion(payload);
                        break;
                    case 0x12:
                        parseMenstrualData(payload);
                        break;
                    case 0x0E:
                        parseFullDayPhysicalStrength(payload);
                        break;
                    case 0x14:
                        parseTrainingSegment(payload);
                        break;
                    case 0x0A:
                        parseSleepState(payload);
                        break;
                    case 0x0F:
                        parseOsaData(payload);
                        break;
                    case 0x10:
                        parseRestingRespiratoryRate(payload);
                        break;
                    case 0x15:
                        parseTrainingHeartRateRange(payload);
                        break;
                    case 0x11:
                        parseRealTimeEnergyConsumption(payload);
                        break;
                    // Feature 0xFF, read as -1 from a signed byte.
                    case -1:
                        parseGomoreLog(payload);
                        break;
                    default:
                        break;
                }
                break;
            // Type 9: vibration level, alarms and the recording heartbeat.
            case 9:
                switch (feature) {
                    case 0x00:
                        parseVibrationLevel(payload);
                        break;
                    case 0x01:
                        parseAlarmList(payload);
                        break;
                    case 0x03:
                        RecordingListener strategy = recordingStrategy;
                        // The heartbeat is answered only while RecordingStreamManager is the
                        // active strategy; with OnboardStorage this frame has no effect.
                        if (strategy instanceof RecordingStreamManager) {
                            ((RecordingStreamManager) strategy).getRecordingStore().sendHeartbeatResponse();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Type 1: realtime measurements and state answers.
            case 1:
                switch (feature) {
                    case 0x09:
                        if (heartRateChangeListener != null) {
                            heartRateChangeListener.onHeartRate(heartRateParser.parseHeartRate(payload));
                        }
                        break;
                    case 0x0A:
                        if (hrvChangeListener != null) {
                            // Byte 0 through byte2int is the HRV value; the stress case below
                            // reads its value the same way.
                            int hrv = ByteUtils.byte2int(payload[0]);
                            hrvChangeListener.onHrv(hrv);
                        }
                        break;
                    case 0x0B:
                        if (bloodOxygenChangeListener != null) {
                            bloodOxygenChangeListener.onBloodOxygen(BloodOxygenParser.parseCount(payload));
                        }
                        break;
                    case 0x0E:
                        if (stressChangeListener != null) {
                            int stress = ByteUtils.byte2int(payload[0]);
                            stressChangeListener.onStressChange(stress);
                        }
                        break;
                    case 0x0C:
                        parseTrainingState(payload);
                        break;
                    case 0x19:
                        if (bloodPressureChangeListener != null && 2 <= payload.length) {
                            int systolic = ByteUtils.byte2int(payload[0]);
                            int diastolic = ByteUtils.byte2int(payload[1]);
                            bloodPressureChangeListener.onBloodPressureChange(systolic, diastolic);
                        }
                        break;
                    case 0x20:
                        if (tempChangeListener != null && 2 <= payload.length) {
                            // Bytes 1 and 0 are passed to decodeTemp in that order; payloads
                            // shorter than two bytes are ignored.
                            float temp = tempParser.decodeTemp(payload[1], payload[0]);
                            tempChangeListener.onMeasureComplete(temp);
                        }
                        break;
                    case 0x28:
                        parseBoundState(payload);
                        break;
                    case 0x29:
                        parsePINCodeResult(payload);
                        break;
                    case 0x2A:
                        parseRealTimeHeartRateState(payload);
                        break;
                    default:
                        break;
                }
                break;
            // Type 12 is the flash log and type 10 is recording; the feature byte becomes their
            // subcommand.
            case 12:
                dispatchFlashLogCommand(feature, payload);
                break;
            case 10:
                parseRecordingData(feature, payload);
                break;
            default:
                break;
        }
    }

    /**
     * Registers the callback for realtime heart rate state answers whose byte 0 is 1; answers with
     * byte 0 equal to 0 use the primary callback instead.
     */
    public void setSecondaryRealTimeHeartRateStateCallback(CRPRealTimeHeartRateStateCallback secondaryRealTimeHeartRateStateCallback) {
        this.secondaryRealTimeHeartRateStateCallback = secondaryRealTimeHeartRateStateCallback;
    }

    private CRPRealTimeHeartRateStateCallback secondaryRealTimeHeartRateStateCallback;

    /**
     * Recording answers, type 10. The log line is written before the empty check, so empty
     * payloads are still logged. Subcommands 6 and 7 both report the stream switch state, and
     * subcommands 1 and 10 are ignored.
     */
    private void parseRecordingData(byte subCmd, byte[] data) {
        BleLog.i("Recording parseRecordingData: subCmd=0x"
                + Integer.toHexString(subCmd)
                + ", data=" + ByteUtils.byte2hex(data));
        if (data == null || data.length == 0) {
            return;
        }
        switch (subCmd) {
            case 0:
                parseRecordingState(data);
                break;
            case 2:
                parseRecordingStorage(data);
                break;
            case 3:
                parseRecordingFileList(data);
                break;
            case 4:
                parseRecordingDeleteResult(data);
                break;
            case 5:
                parseRecordingFileTransfer(data);
                break;
            case 6:
                parseStreamSwitchState(data);
                break;
            case 7:
                parseStreamSwitchState(data);
                break;
            case 8:
                parseRecordingStream(data);
                break;
            case 9:
                parseRecordingLimit(data);
                break;
            case 11:
                parseRecordingStorageExist(data);
                break;
            case 12:
                parseRecordingRealtimeTranslation(data);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the manager's current generation as the connection id and its current sequence as the
     * frame id; the notification is dropped unless that generation is the active connection.
     */
    public synchronized void handleNotification(BluetoothGattCharacteristic characteristic) {
        CommandResponseTimeoutManager manager = CommandResponseTimeoutManager.getInstance();
        handleNotificationWithIds(characteristic, manager.getGeneration(), manager.getSequence());
    }

    /**
     * For callers that know the connection id; the frame id still comes from the manager's current
     * sequence.
     */
    public synchronized void handleNotificationForConnection(BluetoothGattCharacteristic characteristic, long connectionId) {
        handleNotificationWithIds(characteristic, connectionId, CommandResponseTimeoutManager.getInstance().getSequence());
    }

    /**
     * Main entry point: checks the connection and the value, routes by UUID, then assembles and
     * dispatches frames. Runtime exceptions are logged with only the exception class name and are
     * not rethrown.
     */
    public synchronized void handleNotificationWithIds(BluetoothGattCharacteristic characteristic,
                                                       long connectionId,
                                                       long frameId) {
        if (characteristic == null) {
            return;
        }

        // Checked before the value is read, so nothing from another connection enters the
        // assembler.
        if (!isActiveConnection(connectionId)) {
            BleLog.i("ignore notification from inactive connection: connectionId="
                    + connectionId + ", activeConnectionId=" + activeConnectionId);
            return;
        }

        byte[] data = characteristic.getValue();
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        // UUIDs are matched by substring of the lowercased string, and the first match in this
        // order wins.
        String uuid = characteristic.getUuid().toString().toLowerCase();
        String resetReason = null;
        try {
            if (uuid.contains("fdd1")) {
                parseCurrentSteps(data);
            } else if (uuid.contains("2a37")) {
                parseRealtimeHeartRate(data);
            } else if (uuid.contains("2a19")) {
                // Only byte 0 is read, through byte2int.
                BatteryNotifier.getInstance().notifyBattery(ByteUtils.byte2int(data[0]));
            } else if (uuid.contains("fdd6")) {
                // Flash log notifications get the raw value and never pass through the frame
                // assembler.
                FlashLogNotifier.dispatch(data);
            } else {
                // Every other characteristic is treated as part of one framed stream; feed may
                // report a frame start, a complete frame or an event message.
                FrameAssembler.Result result = parsePacket(data);
                // Ids are taken only from the chunk that starts a frame, and later chunks leave
                // them unchanged.
                if (result.frameStart) {
                    pendingConnectionId = connectionId;
                    pendingFrameId = frameId;
                }
                logPacketAssemblyEvent(uuid, data, result, connectionId);
                if (result.status == FrameAssembler.Status.COMPLETE) {
                    // Stored in the field because the test paths in dispatchCommand read the whole
                    // frame from it.
                    frameBuffer = result.data;
                    try {
                        processFrame(pendingConnectionId, pendingFrameId);
                    } finally {
                        // Set before the reset and cleared after it, so the outer finally does not
                        // reset a second time on success. If processFrame throws, this reset still
                        // runs; the catch below then sets dispatch_exception, and the outer
                        // finally resets again and logs that reason.
                        resetReason = "frame_complete";
                        resetPacketBuffer(resetReason);
                        resetReason = null;
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime exception from a direct handler, the assembler or dispatch also discards
            // any partial frame on the framed stream.
            resetReason = "dispatch_exception";
            BleLog.e("notification handling failed: connectionId=" + connectionId
                    + ", characteristic=" + uuid
                    + ", notificationLength=" + data.length
                    + ", resetReason=" + resetReason
                    + ", error=" + e.getClass().getSimpleName());
        } finally {
            if (resetReason != null) {
                resetPacketBuffer(resetReason);
            }
        }
    }

    /**
     * Stores the new id and resets assembly with the given reason, so a frame begun on the old
     * connection can never complete on the new one. An id of 0 turns off all notification
     * handling.
     */
    public synchronized void setActiveConnection(long connectionId, String reason) {
        activeConnectionId = connectionId;
        resetPacketAssembly(reason);
    }

    /**
     * True only for a nonzero id equal to the stored one; 0 never matches, even when 0 is stored.
     */
    synchronized boolean isActiveConnection(long connectionId) {
        return connectionId != 0 && connectionId == activeConnectionId;
    }

    /**
     * Dispatches the frame held in frameBuffer. Bytes 4 and 5 are the type and feature, and bytes
     * 6 onward are the payload; bytes 0 to 3 are not read here.
     */
    private void processFrame(long connectionId, long frameId) {
        if (frameBuffer == null) {
            return;
        }

        // Vendor sensor packets are consumed before the length check and before claim matching, so
        // they never complete a timed command.
        if (dispatchSensorPacket(frameBuffer)) {
            return;
        }

        // Frames shorter than the six header bytes are dropped, while a frame of exactly six bytes
        // dispatches with an empty payload.
        if (frameBuffer.length < 6) {
            return;
        }
        // Example: a nine-byte frame yields a three-byte payload copied from bytes 6 to 8.
        byte[] payload = new byte[frameBuffer.length - 6];
        System.arraycopy(frameBuffer, 6, payload, 0, payload.length);

        byte responseType = frameBuffer[4];
        byte responseFeature = frameBuffer[5];
        BleLog.i("type: " + responseType + ", feature: " + responseFeature);
        CommandResponseTimeoutManager commandResponseTimeoutManager =
                CommandResponseTimeoutManager.getInstance();
        // The claim ties this frame to a pending command for the same connection id and frame id.
        CommandResponseTimeoutManager.ClaimedCommand claim =
                commandResponseTimeoutManager.claimCommand(connectionId, frameId, frameBuffer);
        // A frame whose type and feature CommandEncoder supports, but which matches no pending
        // claim, is dropped without parsing. Pairs that CommandEncoder does not support are
        // dispatched without a claim.
        if (claim == null && CommandEncoder.isSupported(responseType, responseFeature)) {
            BleLog.i("ignore unmatched timeout-managed response: type="
                    + responseType + ", feature=" + responseFeature);
            return;
        }
        try {
            // Type 2, feature 23 (0x17) needs two payload bytes. A shorter payload throws, so the
            // claim is closed through the failure path and the frame is logged as a dispatch
            // exception.
            if (responseType == 2
                    && responseFeature == 23
                    && payload.length < 2) {
                throw new IllegalArgumentException("invalid training state response length");
            }
            dispatchCommand(responseType, responseFeature, payload);
            // Reached only when dispatch returned normally; listener exceptions caught by
            // invokeListenerSafely count as a normal return.
            commandResponseTimeoutManager.completeClaimedCommand(claim);
        } catch (RuntimeException e) {
            // On failure the claim is closed with completeClaim and the exception is rethrown to
            // handleNotificationWithIds, which logs it and resets the buffer.
            commandResponseTimeoutManager.completeClaim(claim);
            throw e;
        }
    }

    /**
     * Runs one listener call and swallows its RuntimeException after logging the callback name and
     * the exception class. A failing listener therefore neither stops the dispatch nor sends the
     * claim through the failure path. Errors other than RuntimeException are not caught.
     */
    void invokeListenerSafely(String callbackName, Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            BleLog.e("listener callback failed: callback=" + callbackName
                    + ", error=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Returns true when the packet is a vendor sensor packet and has been consumed, whether or not
     * a listener is set. It needs more than four bytes and the two vendor bytes at offsets 0 and
     * 1; byte 4 chooses the kind.
     */
    private boolean dispatchSensorPacket(byte[] packet) {
        // 厂商头 FD DA
        if (packet.length > 4
                && packet[0] == (byte) 0xFD
                && packet[1] == (byte) 0xDA) {
            byte featureId = packet[4];
            // Feature 0x5B carries G-sensor samples from byte 5 onward; an empty item list is not
            // reported.
            if (featureId == 0x5B) {
                if (stepsTestChangeListener != null) {
                    byte[] body = extractPayload(packet);
                    List<CRPGsensorInfo> items = GsensorParser.parse(body);
                    if (!items.isEmpty()) {
                        stepsTestChangeListener.onGsensorChange(items);
                    }
                }
                // Returning true even when no listener is set keeps these packets out of command
                // dispatch.
                return true;
            }
            // Needs at least 9 bytes (see hasMagicHeader). Example: a 12-byte packet with the
            // MAGIC_HEADER bytes at offsets 5 to 8 reaches gomoreTestParser as a 7-byte body that
            // starts with those four bytes.
            if (featureId == 0x07 && hasMagicHeader(packet)) {
                if (stepsTestChangeListener != null) {
                    byte[] body = extractPayload(packet);
                    CRPGomoreTestInfo info = gomoreTestParser.parse(body);
                    if (info != null) {
                        stepsTestChangeListener.onGomoreChange(info);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Copies everything after the header bytes, so a five-byte packet gives an empty body and a
     * ten-byte packet a five-byte body.
     */
    private static byte[] extractPayload(byte[] packet) {
        byte[] body = new byte[packet.length - HEADER_LENGTH];
        System.arraycopy(packet, HEADER_LENGTH, body, 0, body.length);
        return body;
    }

    /**
     * Reports a timeout for the daily training query, with the training id as its only parameter,
     * in the shape handleCommandTimeout reads.
     */
    private void reportDailyTrainingTimeout(int trainingId) {
        CommandResponseTimeoutManager.getInstance().reportTimeout(
                new CRPCommandTimeoutInfo("queryDailyTraining",
                        Collections.singletonMap("id", String.valueOf(trainingId))));
    }

    /**
     * Handles a reported command timeout. For queryActionDetails it drops that day's pending
     * details, and for queryDailyTraining it finishes or drops the pending training. It returns
     * true only when a pending training with no range total was finished here; every other case,
     * including unknown commands and bad ids, returns false.
     */
    public boolean handleCommandTimeout(CRPCommandTimeoutInfo info) {
        if (info == null) {
            return false;
        }
        if ("queryActionDetails".equals(info.getCommandName())) {
            clearPendingActionDetails(info.getCommandParams().get("historyDay"));
            return false;
        }
        if (!"queryDailyTraining".equals(info.getCommandName())) {
            return false;
        }
        // The id arrives as a decimal string; a value that does not parse as an int is logged and
        // ignored.
        String idValue = info.getCommandParams().get("id");
        if (idValue == null) {
            return false;
        }
        try {
            int trainingId = Integer.parseInt(idValue);
            if (!dailyTrainingInfos.containsKey(trainingId)) {
                return false;
            }
            // Without a range total the fetch is still at the summary or range stage, so the
            // training is delivered with an empty heart rate list. Once paging has begun, a
            // timeout drops it without any callback.
            if (!dailyTrainingRangeTotals.containsKey(trainingId)) {
                finishDailyTraining(trainingId);
                return true;
            }
            removeDailyTraining(trainingId);
        } catch (NumberFormatException e) {
            BleLog.d("clear pending daily training failed: " + idValue);
        }
        return false;
    }

    /**
     * Drops every pending daily training fetch without calling the listener; later pages or ranges
     * for those ids are then ignored.
     */
    public void clearDailyTrainingCache() {
        dailyTrainingInfos.clear();
        dailyTrainingHeartRates.clear();
        dailyTrainingRangeTotals.clear();
        dailyTrainingExpectedOffsets.clear();
    }

    /**
     * False for a null day; otherwise the result of actionDetailsAssembler.startDay.
     */
    public boolean markActionDetailsPending(CRPHistoryDay historyDay) {
        return historyDay != null && actionDetailsAssembler.startDay(historyDay.getValue());
    }

    /**
     * Drops every pending action details day through actionDetailsAssembler.reset.
     */
    public void clearAllPendingActionDetails() {
        actionDetailsAssembler.reset();
    }

    /**
     * The value may be an enum constant name or a number. Example: 2 is not a valid constant name,
     * so valueOf throws and day value 2 is reset; 300 is outside 0 to 255 and is ignored; any
     * other non-number is logged.
     */
    private void clearPendingActionDetails(String historyDay) {
        if (historyDay == null) {
            return;
        }
        try {
            CRPHistoryDay day = CRPHistoryDay.valueOf(historyDay);
            actionDetailsAssembler.resetDay(day.getValue());
        } catch (IllegalArgumentException e) {
            // 不是枚举名时按数值解析
            try {
                // Values from 128 to 255 wrap to negative bytes in the cast.
                int dayValue = Integer.parseInt(historyDay);
                if (dayValue >= 0 && dayValue <= MAX_UNSIGNED_BYTE) {
                    actionDetailsAssembler.resetDay((byte) dayValue);
                }
            } catch (NumberFormatException e2) {
                BleLog.d("clear pending action details failed: " + historyDay);
            }
        }
    }

    /**
     * Writes the summary query for one training; the write proxy gets both the command bytes and a
     * query description.
     */
    private void requestDailyTraining(int trainingId) {
        BleWriteCharacteristicProxy.getInstance().insertResponseCommandMessage(
                TrainingCommand.buildDailyTrainingSummaryQueryCmd(trainingId), QueryCommands.queryDailyTrainingSummary(trainingId));
    }

    /**
     * Answer 7/0x09 starts a fetch. The info is stored, the sample list is emptied, any old range
     * total and expected offset for the id are removed, and the summary query is sent. Without a
     * listener nothing is stored or requested, and a repeated id restarts its fetch.
     */
    private void parseDailyTraining(byte[] data) {
        CRPDailyTrainingInfo dailyTrainingInfo = TrainingParser.parseDailyInfo(data);
        if (trainingChangeListener != null && dailyTrainingInfo != null) {
            int trainingId = dailyTrainingInfo.getId();
            dailyTrainingInfos.put(trainingId, dailyTrainingInfo);
            dailyTrainingHeartRates.put(trainingId, new ArrayList<Integer>());
            dailyTrainingRangeTotals.remove(trainingId);
            dailyTrainingExpectedOffsets.remove(trainingId);
            requestDailyTraining(trainingId);
        }
    }

    public RecordingListener getRecordingStrategy() {
        return recordingStrategy;
    }

    /**
     * Feature 0x14 carries one page of heart rate samples. header.getId() is the training id and
     * header.getOffset() the page offset, as applyTrainingPage uses them. When no header can be
     * parsed, the bytes are checked as a short answer to the page just requested.
     */
    private void parseTrainingSegment(byte[] data) {
        TrainingParser.TrainingHeader header = TrainingParser.parseHeader(data);
        if (header == null) {
            handleDailyTrainingResponse(data);
            return;
        }

        int id = header.getId();
        // Pages for ids with no fetch in progress, such as ones already finished or cleared, are
        // ignored.
        if (!dailyTrainingInfos.containsKey(id)) {
            return;
        }

        // If the listener was removed during a fetch, the fetch is dropped instead of paging on.
        if (trainingChangeListener == null) {
            removeDailyTraining(id);
            return;
        }

        applyTrainingPage(header);
    }

    /**
     * Answer 7/0x15 for a pending fetch. A payload that does not parse as a range is read as an
     * id-only answer, which finishes that training without samples.
     */
    private void parseTrainingHeartRateRange(byte[] data) {
        CRPDailyTrainingHeartRateRangeInfo rangeInfo = TrainingParser.parseHeartRateRange(data);
        if (rangeInfo == null) {
            handleDailyTrainingIdResponse(data);
            return;
        }

        int id = rangeInfo.getId();
        if (!dailyTrainingInfos.containsKey(id)) {
            return;
        }

        if (trainingChangeListener == null) {
            removeDailyTraining(id);
            return;
        }

        applyHeartRateRange(rangeInfo);
    }

    /**
     * Byte 0 through byte2int is the training id, or -1 for an empty payload, which the callers'
     * id >= 0 test rejects.
     */
    private int parseDailyTrainingId(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return -1;
        }
        return ByteUtils.byte2int(data[0]);
    }

    /**
     * A short page answer whose byte 1 equals the offset just requested ends the fetch without a
     * callback and reports a timeout for the id. Example: with expected offset 20, payload [id,
     * 20] drops the training, while [id, 10] is ignored.
     */
    private void handleDailyTrainingResponse(byte[] data) {
        int id = parseDailyTrainingId(data);
        if (id >= 0 && dailyTrainingInfos.containsKey(id) && isResponseMatching(id, data)) {
            removeDailyTraining(id);
            reportDailyTrainingTimeout(id);
        }
    }

    private void handleDailyTrainingIdResponse(byte[] data) {
        int id = parseDailyTrainingId(data);
        if (id >= 0 && dailyTrainingInfos.containsKey(id)) {
            finishDailyTraining(id);
        }
    }

    /**
     * Needs two bytes and a stored expected offset; with no offset stored, nothing matches.
     */
    private boolean isResponseMatching(int id, byte[] data) {
        if (data != null && data.length >= 2) {
            Integer expected = dailyTrainingExpectedOffsets.get(id);
            return expected != null && expected == ByteUtils.byte2int(data[1]);
        }
        return false;
    }

    /**
     * Stores the range on the info, then starts paging samples. Example: zone values 5, 10, 6, 3
     * and 1 give a total of 25 and a request for offset 0. All zeros give 0, and the training
     * finishes at once with no samples.
     */
    private void applyHeartRateRange(CRPDailyTrainingHeartRateRangeInfo info) {
        int id = info.getId();
        CRPDailyTrainingInfo dailyTrainingInfo = dailyTrainingInfos.get(id);
        if (dailyTrainingInfo == null) {
            return;
        }

        dailyTrainingInfo.setHeartRateRange(info);

        int total = calculateHeartRateTotal(info);
        dailyTrainingRangeTotals.put(id, total);
        if (total <= 0) {
            finishDailyTraining(id);
            return;
        }

        sendDailyTrainingRange(id, 0);
    }

    /**
     * Adds one page of samples and then either requests the next page or finishes the training.
     */
    private void applyTrainingPage(TrainingParser.TrainingHeader header) {
        int id = header.getId();
        // A page whose offset is not the one last requested is ignored entirely, so duplicate and
        // out-of-order pages add nothing.
        Integer expected = dailyTrainingExpectedOffsets.get(id);
        if (expected != null && expected != header.getOffset()) {
            return;
        }

        // Normally created by parseDailyTraining; created here if absent.
        List<Integer> heartRates = dailyTrainingHeartRates.get(id);
        if (heartRates == null) {
            heartRates = new ArrayList<>();
            dailyTrainingHeartRates.put(id, heartRates);
        }

        if (header.getHeartRates() != null) {
            heartRates.addAll(header.getHeartRates());
        }

        // Zero when no range total is stored, which lets paging continue on the page count alone.
        int total = getPendingRangeTotal(id);
        int nextOffset = header.getOffset() + header.getCount();
        // Paging continues only while all of these hold: the page had samples, fewer samples than
        // the total have been collected, and the next offset still fits one unsigned byte. The
        // nextOffset check also stops on a count that would wrap the sum. Example: with a total of 25
        // and pages of 10, 10 and 5 at offsets 0, 10 and 20, the third page brings the count to 25
        // and the training is finished. A page at offset 250 with 10 samples would need offset
        // 260, so it ends the fetch instead.
        boolean canContinue = header.getCount() > 0
                && (total <= 0 || heartRates.size() < total)
                && nextOffset > header.getOffset()
                && nextOffset <= MAX_UNSIGNED_BYTE;
        if (canContinue) {
            sendDailyTrainingRange(id, nextOffset);
        } else {
            finishDailyTraining(id);
        }
    }

    /**
     * Records the requested offset before writing, so the answer can be checked against it.
     */
    private void sendDailyTrainingRange(int id, int offset) {
        dailyTrainingExpectedOffsets.put(id, offset);
        BleWriteCharacteristicProxy.getInstance().insertResponseCommandMessage(
                TrainingCommand.buildDailyTrainingOffsetCmd(id, offset),
                QueryCommands.queryDailyTrainingOffset(id, offset));
    }

    /**
     * Drops a fetch from all four maps without any callback.
     */
    private void removeDailyTraining(int id) {
        dailyTrainingInfos.remove(id);
        dailyTrainingHeartRates.remove(id);
        dailyTrainingRangeTotals.remove(id);
        dailyTrainingExpectedOffsets.remove(id);
    }

    /**
     * Removes the fetch from all four maps. When both the info and the listener exist, it delivers
     * the info with a copy of the collected samples.
     */
    private void finishDailyTraining(int id) {
        CRPDailyTrainingInfo dailyTrainingInfo = dailyTrainingInfos.remove(id);
        List<Integer> heartRates = dailyTrainingHeartRates.remove(id);
        dailyTrainingRangeTotals.remove(id);
        dailyTrainingExpectedOffsets.remove(id);
        if (dailyTrainingInfo != null && trainingChangeListener != null) {
            List<Integer> heartRateList = heartRates == null
                    ? new ArrayList<Integer>()
                    : new ArrayList<>(heartRates);
            dailyTrainingInfo.setHeartRates(heartRateList);
            // Marks heart rate list support by whether any sample was collected; a training
            // finished on a zero total or on a timeout reports false.
            dailyTrainingInfo.setSupportHeartRateList(!heartRateList.isEmpty());
            invokeListenerSafely("onDailyTrainingChange",
                    () -> trainingChangeListener.onDailyTrainingChange(dailyTrainingInfo));
        }
    }

    /**
     * Zero for a missing total, which applyTrainingPage treats as no limit on sample count.
     */
    private int getPendingRangeTotal(int id) {
        Integer total = dailyTrainingRangeTotals.get(id);
        return total == null ? 0 : total;
    }

    /**
     * Sum of the five zone values from the range info; applyHeartRateRange and applyTrainingPage
     * use it as the number of samples to collect.
     */
    private int calculateHeartRateTotal(CRPDailyTrainingHeartRateRangeInfo info) {
        return info.getWarmUp()
                + info.getFatBurning()
                + info.getCardiopulmonaryStrengthening()
                + info.getEnduranceStrengthening()
                + info.getAnaerobicLimit();
    }

    /**
     * Goals achieved 3/0x09 goes to the goals listener with getInstance(..., false).
     */
    private void parseGoalsAchieved(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (goalsListener != null) {
            goalsListener.onGoalsAchieved(CRPGoalsType.getInstance(data[0], false));
        }
    }

    /**
     * Remote control events share this method: feature 0x1A gives action 0 and 0x28 gives action
     * 1. Byte 0 equal to 1 is a press and byte 1 is the control type; payloads shorter than two
     * bytes are ignored.
     */
    private void parseRemoteControl(byte feature, byte[] data) {
        if (remoteControlDetailsListener == null) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (2 <= data.length) {
            boolean isPress = data[0] == 1;
            CRPRemoteControlType remoteControlType = CRPRemoteControlType.getInstance(data[1]);
            int action = 0x1A == feature ? 0x00 : 0x01;
            remoteControlDetailsListener.onRemoteControlDetails(action, isPress, remoteControlType);
        }
    }

    /**
     * Shutter state 2/0x26: a positive byte 0 reports true. The shutter event 3/0x17, which has no
     * data, goes to notifyShutter.
     */
    private void parseShutterState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (shutterListener != null) {
            shutterListener.onShutterState(data[0] > 0);
        }
    }

    /**
     * Reminder event 3/0x0A, which carries no data; the payload is not read.
     */
    private void notifyActivityReminder() {
        if (activityReminderListener != null) {
            activityReminderListener.onActivityReminder();
        }
    }

    private void notifyShutter() {
        if (shutterListener != null) {
            shutterListener.onShutter();
        }
    }

    /**
     * Called only from parseRealtimeHeartRate, after its status check has passed.
     */
    private void notifyRealtimeHeartRate(int heartRate) {
        if (heartRateChangeListener != null) {
            heartRateChangeListener.onRealtimeHeartRate(heartRate);
        }
    }

    /**
     * SOS state: only byte 0 equal to 1 reports true.
     */
    private void parseSosState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (sosStateCallback != null) {
            sosStateCallback.onSosState(data[0] == 1);
        }
    }

    /**
     * Measuring state 2/0x18: byte 0 is passed as is.
     */
    private void parseMeasureState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (measureStateCallback != null) {
            measureStateCallback.onMeasuring(data[0]);
        }
    }

    /**
     * Read book mode from byte 0 through CRPReadBookMode.getInstance.
     */
    private void parseReadBookMode(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (readBookModeCallback != null) {
            readBookModeCallback.onReadBookMode(CRPReadBookMode.getInstance(data[0]));
        }
    }

    /**
     * Auto lock 2/0x29 and brightness 2/0x2A both pass byte 0 as is to the display listener.
     */
    private void parseAutoLock(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (displayListener != null) {
            displayListener.onAutoLock(data[0]);
        }
    }

    private void parseBrightness(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (displayListener != null) {
            displayListener.onBrightness(data[0]);
        }
    }

    /**
     * Byte 0 is skipped, and each later byte maps to one feature. Example: [n, a, b] gives a
     * two-item list, while a one-byte payload gives an empty list.
     */
    private void parseSupportDisplayFeature(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (displayListener != null) {
            List<CRPDisplayFeature> supportList = new ArrayList<>();
            for (int i = 1; i < data.length; i++) {
                supportList.add(CRPDisplayFeature.getInstance(data[i]));
            }
            displayListener.onSupportDisplayFeature(supportList);
        }
    }

    /**
     * Same layout as the supported list, reported as the enabled features.
     */
    private void parseDisplayFeature(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (displayListener != null) {
            List<CRPDisplayFeature> enableList = new ArrayList<>();
            for (int i = 1; i < data.length; i++) {
                enableList.add(CRPDisplayFeature.getInstance(data[i]));
            }
            displayListener.onDisplayFeature(enableList);
        }
    }

    /**
     * Voltage history 2/0x1B; parsed only when a listener is set.
     */
    private void parseHistoryVoltage(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (deviceVoltageListener != null) {
            CRPVoltageInfo voltageInfo = VoltageParser.parseVoltage(data);
            if (voltageInfo != null) {
                deviceVoltageListener.onHistoryVoltage(voltageInfo);
            }
        }
    }

    /**
     * Device info 5/0x02: a length byte and a UTF-8 name, then a length byte and a UTF-8 version.
     * Example: [3, 'A', 'B', 'C', 2, '1', '0'] gives name ABC and version 10. A length larger than
     * the bytes left makes ByteBuffer.get throw BufferUnderflowException, which
     * handleNotificationWithIds catches and logs.
     */
    private void parseDeviceInfo(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (deviceInfoListener != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int nameLen = byteBuffer.get();
            byte[] nameBytes = new byte[nameLen];
            byteBuffer.get(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);

            int versionLen = byteBuffer.get();
            byte[] versionBytes = new byte[versionLen];
            byteBuffer.get(versionBytes);
            String version = new String(versionBytes, StandardCharsets.UTF_8);

            BleLog.i("parseDeviceInfo: name = " + name + ", version = " + version);
            deviceInfoListener.onDeviceInfoChange(name, version);
        }
    }

    /**
     * Answer 4/0x05 reports true when byte 0 is positive, while 5/0x03 in
     * parseSendDeviceInfoSuccess reports true when byte 0 is zero; both go to
     * onSendDeviceInfoState.
     */
    private void parseDeviceInfoState(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (deviceInfoListener != null) {
            deviceInfoListener.onSendDeviceInfoState(data[0] > 0);
        }
    }

    /**
     * Support answer 5/0x0B: a positive byte 0 reports true.
     */
    private void parseDeviceInfoSupport(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (deviceInfoListener != null) {
            deviceInfoListener.onSupportAlertDeviceInfo(data[0] > 0);
        }
    }

    private void parseSendDeviceInfoSuccess(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (deviceInfoListener != null) {
            deviceInfoListener.onSendDeviceInfoState(data[0] == 0);
        }
    }

    /**
     * Timing stress record 2/0x2F. The listener is checked first, then the payload; a call is
     * made, wrapped, only for a non-null parse.
     */
    private void parseTimingStress(byte[] data) {
        if (stressChangeListener == null) {
            return;
        }

        if (ByteUtils.isEmpty(data)) {
            return;
        }

        CRPTimingStressInfo timingStressInfo = stressParser.parseTiming(data);
        if (timingStressInfo != null) {
            invokeListenerSafely("onTimingStress",
                    () -> stressChangeListener.onTimingStress(timingStressInfo));
        }
    }

    /**
     * Firmware version 3/0x03: the whole payload decoded as UTF-8.
     */
    private void parseFirmwareVersion(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (firmwareVersionCallback != null) {
            String version = new String(data, StandardCharsets.UTF_8);
            firmwareVersionCallback.onVersion(version);
        }
    }

    /**
     * Firmware hash 3/0x04, decoded the same way as the version.
     */
    private void parseFirmwareHash(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (firmwareHashCallback != null) {
            String hash = new String(data, StandardCharsets.UTF_8);
            firmwareHashCallback.onHash(hash);
        }
    }

    /**
     * Bootloader state 4/0x04: byte 1 is passed to OtaCallbackManager only when byte 0 is zero.
     */
    private void parseBootLoaderState(byte[] data) {
        if (ByteUtils.isEmpty(data) || data.length < 2) {
            return;
        }

        if (data[0] == 0) {
            OtaCallbackManager.getInstance().notifyBootLoaderState(data[1]);
        }
    }

    /**
     * Light switch 3/0x1F: only subcommand 0x02 in byte 0 is reported, with a positive byte 1
     * reported as true.
     */
    private void parseLightSwitch(byte[] data) {
        if (lightSwitchCallback == null) {
            return;
        }

        if (ByteUtils.isEmpty(data) || data.length < 2) {
            return;
        }

        if (data[0] == 0x02) {
            lightSwitchCallback.onLightSwitch(data[1] > 0);
        }
    }

    /**
     * Current physical strength 7/0x0C in tenths: bytes 0 and 1 are combined, with the higher
     * index passed first, and divided by 10. Example: a combined value of 725 reports 72.5.
     */
    private void parseCurrentPhysicalStrength(byte[] data) {
        if (physicalStrengthListener == null) {
            return;
        }

        if (ByteUtils.isEmpty(data) || data.length < 2) {
            return;
        }

        float physicalStrength = ByteUtils.twoBytes2int(data[1], data[0]) / 10.0f;
        invokeListenerSafely("onCurrentPhysicalStrength",
                () -> physicalStrengthListener.onCurrentPhysicalStrength(physicalStrength));
    }

    /**
     * Vibration level 9/0x00 from byte 1 through CRPVibrationLevel.getInstance; byte 0 is not
     * read.
     */
    private void parseVibrationLevel(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (vibrationLevelCallback != null) {
            CRPVibrationLevel vibrationLevel = CRPVibrationLevel.getInstance(data[1]);
            vibrationLevelCallback.onVibrationLevel(vibrationLevel);
        }
    }

    /**
     * Activation state 5/0x07: byte 0 is the state and bytes 1 to 4 are a time in seconds. The
     * time is multiplied by 1000 and passed through TimeCommand.toLocalTimeMillis before the Date
     * is built. Payloads shorter than five bytes are ignored.
     */
    private void parseActivationState(byte[] data) {
        if (ByteUtils.isEmpty(data) || data.length < 5) {
            return;
        }

        if (activationStateCallback != null) {
            CRPActivationState activationState = CRPActivationState.getInstance(data[0]);

            byte[] dateValues = new byte[4];
            System.arraycopy(data, 1, dateValues, 0, 4);
            // The long literal makes the multiplication run in long arithmetic, so a large seconds
            // count does not overflow int. Example: 1000 seconds becomes 1000000 milliseconds.
            long dateTime = ByteUtils.fourBytes2long(dateValues) * 1000L;
            dateTime = TimeCommand.toLocalTimeMillis(dateTime);
            Date activationDate = new Date(dateTime);

            activationStateCallback.onActivationState(activationState, activationDate);
        }
    }

    /**
     * Serial number 5/0x0D: the whole payload decoded as UTF-8.
     */
    private void parseDeviceSN(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return;
        }

        if (deviceSNCallback != null) {
            String sn = new String(data, StandardCharsets.UTF_8);
            deviceSNCallback.onDeviceSN(sn);
        }
    }

    /**
     * Command counts 3/0x1B: byte 0 is not read, bytes 1 to 4 give the data command count and
     * bytes 5 to 8 give the setup count, each through fourBytes2long.
     */
    private void parseSendCmdCount(byte[] data) {
        if (sendCmdCountCallback == null) {
            return;
        }

        if (ByteUtils.isEmpty(data) || data.length < 8) {
            return;
        }

        byte[] dataCountValues = new byte[4];
        System.arraycopy(data, 1, dataCountValues, 0, 4);
        int dataCount = ByteUtils.fourBytes2long(dataCountValues);

        byte[] setupCountValues = new byte[4];
        System.arraycopy(data, 5, setupCountValues, 0, 4);
        int setupCount = ByteUtils.fourBytes2long(setupCountValues);

        sendCmdCountCallback.onSendCmdCount(dataCount, setupCount);
    }

    /**
     * PIN code answers 1/0x29 follow the bound-state pattern. For subcommand 0 a positive byte 1
     * reports true; for 1 and for 0xFF (read as -1), a zero byte 1 reports true.
     */
    private void parsePINCodeResult(byte[] data) {
        if (ByteUtils.isEmpty(data) || pinCodeCallback == null || data.length < 2) {
            return;
        }

        byte subCmd = data[0];
        switch (subCmd) {
            case 0:
                pinCodeCallback.onPINCodeState(data[1] > 0);
                break;
            case 1:
                pinCodeCallback.onPINCodeSentResult(data[1] == 0x00);
                break;
            case -1:
                pinCodeCallback.onDeletePINCodeResult(data[1] == 0x00);
                break;
            default:
                break;
        }
    }

    /**
     * Realtime translation 10/0x0C: byte 0 must be 0 or 1, byte 1 equal to 1 means enabled, and
     * byte 2 is a code passed through byte2int.
     */
    private void parseRecordingRealtimeTranslation(byte[] data) {
        if (recordingRealtimeTranslationCallback == null) {
            return;
        }

        if (data.length < 3) {
            return;
        }

        byte action = data[0];
        if (action != 0 && action != 1) {
            return;
        }

        boolean enable = data[1] == 0x01;
        int code = ByteUtils.byte2int(data[2]);

        recordingRealtimeTranslationCallback.onRecordingRealtimeTranslation(enable, code);
    }

    /**
     * Each setter below only stores the reference and is not synchronized. Passing null turns that
     * kind of event off, because the parse methods check for null before calling.
     */
    public void setGoalsListener(CRPGoalsListener goalsListener) {
        this.goalsListener = goalsListener;
    }

    public void setStepsChangeListener(CRPStepsChangeListener stepsChangeListener) {
        this.stepsChangeListener = stepsChangeListener;
    }

    /**
     * Resets gomoreTestParser before storing the listener, so each listener change starts Gomore
     * test parsing from a freshly reset parser.
     */
    public void setStepsTestChangeListener(CRPStepsTestChangeListener stepsTestChangeListener) {
        gomoreTestParser.reset();
        this.stepsTestChangeListener = stepsTestChangeListener;
    }

    public void setSleepChangeListener(CRPSleepChangeListener sleepChangeListener) {
        this.sleepChangeListener = sleepChangeListener;
    }

    public void setHeartRateChangeListener(CRPHeartRateChangeListener heartRateChangeListener) {
        this.heartRateChangeListener = heartRateChangeListener;
    }

    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener bloodOxygenChangeListener) {
        this.bloodOxygenChangeListener = bloodOxygenChangeListener;
    }

    public void setActivityReminderListener(CRPActivityReminderListener activityReminderListener) {
        this.activityReminderListener = activityReminderListener;
    }

    public void setHeartRateAlertCallback(CRPHeartRateAlertCallback heartRateAlertCallback) {
        this.heartRateAlertCallback = heartRateAlertCallback;
    }

    public void setHrvChangeListener(CRPHrvChangeListener hrvChangeListener) {
        this.hrvChangeListener = hrvChangeListener;
    }

    public void setTrainingChangeListener(CRPTrainingChangeListener trainingChangeListener) {
        this.trainingChangeListener = trainingChangeListener;
    }

    public void setActionDetailsListener(CRPActionDetailsListener actionDetailsListener) {
        this.actionDetailsListener = actionDetailsListener;
    }

    public void setFirmwareVersionCallback(CRPFirmwareVersionCallback firmwareVersionCallback) {
        this.firmwareVersionCallback = firmwareVersionCallback;
    }

    public void setFirmwareHashCallback(CRPFirmwareHashCallback firmwareHashCallback) {
        this.firmwareHashCallback = firmwareHashCallback;
    }

    public void setWearStateChangeListener(CRPWearStateChangeListener wearStateChangeListener) {
        this.wearStateChangeListener = wearStateChangeListener;
    }

    public void setMeasureStateCallback(CRPMeasureStateCallback measureStateCallback) {
        this.measureStateCallback = measureStateCallback;
    }

    public void setTempChangeListener(CRPTempChangeListener tempChangeListener) {
        this.tempChangeListener = tempChangeListener;
    }

    public void setStressChangeListener(CRPStressChangeListener stressChangeListener) {
        this.stressChangeListener = stressChangeListener;
    }

    public void setSettingCallback(CRPSettingCallback settingCallback) {
        this.settingCallback = settingCallback;
    }

    public void setThresholdChangeListener(CRPThresholdChangeListener thresholdChangeListener) {
        this.thresholdChangeListener = thresholdChangeListener;
    }

    public void setRemoteControlDetailsListener(CRPRemoteControlDetailsListener remoteControlDetailsListener) {
        this.remoteControlDetailsListener = remoteControlDetailsListener;
    }

    public void setSosStateCallback(CRPSosStateCallback sosStateCallback) {
        this.sosStateCallback = sosStateCallback;
    }

    public void setMessageCallback(CRPMessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void setReadBookModeCallback(CRPReadBookModeCallback readBookModeCallback) {
        this.readBookModeCallback = readBookModeCallback;
    }

    public void setGomoreListener(CRPGomoreListener gomoreListener) {
        this.gomoreListener = gomoreListener;
    }

    public void setGomoreOsaListener(CRPGomoreOsaListener listener) {
        this.gomoreOsaListener = listener;
    }

    public void setGomoreRestingRespiratoryRateListener(CRPGomoreRestingRespiratoryRateListener listener) {
        this.gomoreRestingRespiratoryRateListener = listener;
    }

    public void setGomoreEnergyConsumptionListener(CRPGomoreEnergyConsumptionListener listener) {
        this.gomoreEnergyConsumptionListener = listener;
    }

    public void setGomoreMenstrualListener(CRPGomoreMenstrualListener gomoreMenstrualListener) {
        this.gomoreMenstrualListener = gomoreMenstrualListener;
    }

    public void setDeviceVoltageListener(CRPDeviceVoltageListener deviceVoltageListener) {
        this.deviceVoltageListener = deviceVoltageListener;
    }

    public void setDeviceInfoListener(CRPDeviceInfoListener deviceInfoListener) {
        this.deviceInfoListener = deviceInfoListener;
    }

    public void setCalibrationCallback(CRPCalibrationCallback calibrationCallback) {
        this.calibrationCallback = calibrationCallback;
    }

    public void setShutterListener(CRPShutterListener shutterListener) {
        this.shutterListener = shutterListener;
    }

    public void setRfPowerCallback(CRPRFPowerCallback rfPowerCallback) {
        this.rfPowerCallback = rfPowerCallback;
    }

    public void setBloodPressureChangeListener(CRPBloodPressureChangeListener bloodPressureChangeListener) {
        this.bloodPressureChangeListener = bloodPressureChangeListener;
    }

    public void setCalibrationStateCallback(CRPCalibrationStateCallback calibrationStateCallback) {
        this.calibrationStateCallback = calibrationStateCallback;
    }

    public void setHardwareCheckCallback(CRPHardwareCheckCallback hardwareCheckCallback) {
        this.hardwareCheckCallback = hardwareCheckCallback;
    }

    public void setDisplayListener(CRPDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setTestListener(CRPTestListener testListener) {
        this.testListener = testListener;
    }

    public void setSleepStateListener(CRPSleepStateListener sleepStateListener) {
        this.sleepStateListener = sleepStateListener;
    }

    public void setVibrationLevelCallback(CRPVibrationLevelCallback vibrationLevelCallback) {
        this.vibrationLevelCallback = vibrationLevelCallback;
    }

    public void setAlarmCallback(CRPAlarmCallback alarmCallback) {
        this.alarmCallback = alarmCallback;
    }

    public void setActivationStateCallback(CRPActivationStateCallback activationStateCallback) {
        this.activationStateCallback = activationStateCallback;
    }

    public void setUserIdBoundListener(CRPUserIdBoundListener userIdBoundListener) {
        this.userIdBoundListener = userIdBoundListener;
    }

    public void setSendCmdCountCallback(CRPSendCmdCountCallback sendCmdCountCallback) {
        this.sendCmdCountCallback = sendCmdCountCallback;
    }

    public void setGomoreLogCallback(CRPGomoreLogCallback gomoreLogCallback) {
        this.gomoreLogCallback = gomoreLogCallback;
    }

    public void setRestartCountCallback(CRPRestartCountCallback restartCountCallback) {
        this.restartCountCallback = restartCountCallback;
    }

    public void setPhysicalStrengthListener(CRPPhysicalStrengthListener physicalStrengthListener) {
        this.physicalStrengthListener = physicalStrengthListener;
    }

    public void setGomoreVersionCallback(CRPGomoreVersionCallback gomoreVersionCallback) {
        this.gomoreVersionCallback = gomoreVersionCallback;
    }

    public void setDeviceSNCallback(CRPDeviceSNCallback deviceSNCallback) {
        this.deviceSNCallback = deviceSNCallback;
    }

    public void setPinCodeCallback(CRPPINCodeCallback pinCodeCallback) {
        this.pinCodeCallback = pinCodeCallback;
    }

    public void setProductTypeCallback(CRPProductTypeCallback productTypeCallback) {
        this.productTypeCallback = productTypeCallback;
    }

    public void setLightSwitchCallback(CRPLightSwitchCallback lightSwitchCallback) {
        this.lightSwitchCallback = lightSwitchCallback;
    }

    public void setRealTimeHeartRateStateCallback(CRPRealTimeHeartRateStateCallback realTimeHeartRateStateCallback) {
        this.realTimeHeartRateStateCallback = realTimeHeartRateStateCallback;
    }

    public void setRecordingListener(CRPRecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    public void setFlashLogListener(CRPFlashLogListener flashLogListener) {
        this.flashLogListener = flashLogListener;
    }

    public void setRecordingRealtimeTranslationCallback(
            CRPRecordingRealtimeTranslationCallback recordingRealtimeTranslationCallback) {
        this.recordingRealtimeTranslationCallback = recordingRealtimeTranslationCallback;
    }

    /**
     * Flash log answers, type 12. Subcommands 0, 3 and 4 report to the listener, while 1 and 2
     * feed FlashLogExporter. A null parse is always logged; for 1 and 2 it also sends
     * onErrorResponse to the exporter.
     */
    private void dispatchFlashLogCommand(byte subCmd, byte[] data) {
        switch (subCmd) {
            case 0:
                CRPFlashLogStateInfo stateInfo = FlashLogParser.parseStateInfo(data);
                if (stateInfo == null) {
                    BleLog.e("FlashLog invalid state response");
                    return;
                }
                // A busy state counts as an acknowledgement for the exporter and is still reported
                // to the listener.
                if (isBusy(stateInfo)) {
                    FlashLogExporter.getInstance().onAckReceived();
                }
                if (flashLogListener != null) {
                    flashLogListener.onFlashLogState(stateInfo);
                }
                break;
            case 1:
                FlashLogParser.FlashLogEntry startInfo = FlashLogParser.parseRecord(data);
                if (startInfo == null) {
                    BleLog.e("FlashLog invalid start response");
                    FlashLogExporter.getInstance().onErrorResponse();
                    return;
                }
                FlashLogExporter.getInstance().onStartResponse(
                        startInfo.getStatus(),
                        startInfo.getValue());
                break;
            case 2:
                FlashLogParser.FlashLogEntry endInfo = FlashLogParser.parseRecord(data);
                if (endInfo == null) {
                    BleLog.e("FlashLog invalid end response");
                    FlashLogExporter.getInstance().onErrorResponse();
                    return;
                }
                FlashLogExporter.getInstance().onEndResponse(
                        endInfo.getStatus(),
                        endInfo.getValue());
                break;
            case 3:
                Integer clearStatus = FlashLogParser.parseStatusCode(data);
                if (clearStatus == null) {
                    BleLog.e("FlashLog invalid clear response");
                    return;
                }
                if (flashLogListener != null) {
                    flashLogListener.onFlashLogClearResult(clearStatus);
                }
                break;
            case 4:
                CRPFlashLogGenerateResult generateResult = FlashLogParser.parseGenerateResult(data);
                if (generateResult == null) {
                    BleLog.e("FlashLog invalid generate response");
                    return;
                }
                if (flashLogListener != null) {
                    flashLogListener.onFlashLogGenerateResult(generateResult);
                }
                break;
            default:
                // Masked with 0xFF so the log shows a value from 0 to 255 instead of a negative
                // number.
                BleLog.e("FlashLog unknown sub command: " + (subCmd & 0xFF));
                break;
        }
    }

    /**
     * A null state counts as not busy.
     */
    static boolean isBusy(CRPFlashLogStateInfo stateInfo) {
        return stateInfo != null && stateInfo.isBusy();
    }

    /**
     * Storage presence 10/0x0B: byte 0 equal to 1 selects OnboardStorage. Any other value selects
     * RecordingStreamManager and queues a recording state query.
     */
    private void parseRecordingStorageExist(byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }
        boolean hasStorage = data[0] == 1;
        BleLog.i("Recording parseStorageExistResponse: hasStorage=" + hasStorage);

        if (hasStorage) {
            switchToOnboardStorage();
        } else {
            switchToStreamOnly();
            BleWriteCharacteristicProxy.getInstance().insertBleMessage(
                    RecordingCommand.buildRecordingStateQueryCmd());
        }
    }

    /**
     * Does nothing when the strategy already has the target type. Otherwise the old strategy is
     * deactivated before the new one is activated and stored; switchToStreamOnly below follows the
     * same order.
     */
    private void switchToOnboardStorage() {
        if (recordingStrategy instanceof OnboardStorage) {
            return;
        }
        recordingStrategy.onDeactivate();
        OnboardStorage newStrategy = new OnboardStorage();
        newStrategy.onActivate();
        recordingStrategy = newStrategy;
        BleLog.i("Recording strategy switched to OnboardStorage");
    }

    private void switchToStreamOnly() {
        if (recordingStrategy instanceof RecordingStreamManager) {
            return;
        }
        recordingStrategy.onDeactivate();
        RecordingStreamManager newStrategy = new RecordingStreamManager();
        newStrategy.onActivate();
        recordingStrategy = newStrategy;
        BleLog.i("Recording strategy switched to StreamOnly");
    }

    /**
     * Deactivates the current strategy and installs a new OnboardStorage, even when the current
     * one is already an OnboardStorage. Unlike switchToOnboardStorage, it does not call onActivate
     * on the new instance.
     */
    public void resetRecordingStrategy() {
        recordingStrategy.onDeactivate();
        recordingStrategy = new OnboardStorage();
        BleLog.i("Recording strategy reset to OnboardStorage");
    }

    /**
     * Recording state 10/0x00. When the stream manager is the strategy, it sees the state before
     * the recording listener does.
     */
    private void parseRecordingState(byte[] data) {
        CRPRecordingStateInfo recordingStateInfo = RecordingParser.parseRecordingState(data);
        if (recordingStateInfo == null) {
            return;
        }
        if (recordingStrategy instanceof RecordingStreamManager) {
            ((RecordingStreamManager) recordingStrategy).onRecordingStateChanged(recordingStateInfo);
        }
        if (recordingListener != null) {
            recordingListener.onRecordingStateChanged(recordingStateInfo);
        }
    }

    /**
     * Storage info 10/0x02; parsed only when a listener is set.
     */
    private void parseRecordingStorage(byte[] data) {
        if (recordingListener == null) {
            return;
        }
        CRPRecordingStorageInfo info = RecordingParser.parseStorageInfo(data);
        if (info != null) {
            recordingListener.onRecordingStorageInfo(info);
        }
    }

    /**
     * File list 10/0x03; only the files of the parse result are reported.
     */
    private void parseRecordingFileList(byte[] data) {
        if (recordingListener == null) {
            return;
        }
        RecordingParser.RecordingFileList parsed = RecordingParser.parseFileList(data);
        if (parsed != null) {
            recordingListener.onRecordingFileList(parsed.getFiles());
        }
    }

    /**
     * File entries, transfer subtype 5, are used only by RecordingStreamManager; while
     * OnboardStorage is active they are not parsed.
     */
    private void parseRecordingFileEntries(byte[] data) {
        if (recordingStrategy instanceof RecordingStreamManager) {
            List<RecordingParser.RecordingFileEntry> entries = RecordingParser.parseFileEntries(data);
            if (entries != null) {
                ((RecordingStreamManager) recordingStrategy).onFileMappingResult(entries);
            }
        }
    }

    /**
     * Delete result 10/0x04: byte 0 equal to 1 is success, and bytes 1 to 15 are the filename.
     * Payloads under 16 bytes are ignored, and the all-0xFF case is reported with the filename
     * ALL.
     */
    private void parseRecordingDeleteResult(byte[] data) {
        if (recordingListener != null && data.length >= 16) {
            boolean success = data[0] == 1;
            byte[] filenameBytes = new byte[15];
            System.arraycopy(data, 1, filenameBytes, 0, 15);
            String filename;
            // 文件名全为 0xFF 表示删除全部
            boolean isAll = true;
            for (byte b : filenameBytes) {
                if (b != (byte) 0xFF) {
                    isAll = false;
                    break;
                }
            }
            if (isAll) {
                filename = "ALL";
            } else {
                filename = RecordingParser.readFilename(filenameBytes);
            }
            recordingListener.onDeleteResult(success, filename);
            BleLog.i("Recording parseRecordingDeleteResult: success=" + success + ", filename=" + filename);
        }
    }

    /**
     * File transfer 10/0x05: byte 0 is the transfer subtype. Subtypes 0 to 3 and 5 are handled;
     * all others are ignored.
     */
    private void parseRecordingFileTransfer(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte type = data[0];
        RecordingTransfer transfer = RecordingTransfer.getInstance();
        switch (type) {
            // Subtype 1: bytes 1 to 4 are the file size and the filename starts at byte 5. Subtype
            // 2 uses the same layout for the data packet info.
            case 1:
                if (data.length >= 5) {
                    byte[] sizeBytes = new byte[4];
                    System.arraycopy(data, 1, sizeBytes, 0, 4);
                    long size = ByteUtils.fourBytes2long(sizeBytes);
                    String filename = RecordingParser.readFilenameFrom(data, 5);
                    transfer.onFileSizeReceived(size, filename);
                }
                break;
            case 2:
                if (data.length >= 5) {
                    byte[] sizeBytes = new byte[4];
                    System.arraycopy(data, 1, sizeBytes, 0, 4);
                    int size = ByteUtils.fourBytes2long(sizeBytes);
                    String filename = RecordingParser.readFilenameFrom(data, 5);
                    transfer.onDataPacketInfoReceived(size, filename);
                }
                break;
            // Subtype 3: a positive byte 1 means success, and the filename starts at byte 2.
            case 3:
                if (data.length >= 3) {
                    boolean success = data[1] > 0;
                    String filename = RecordingParser.readFilenameFrom(data, 2);
                    transfer.onTransEndResponse(success, filename);
                }
                break;
            // Subtype 0 answers a state query: byte 1 equal to 1 means a transfer is running, and
            // the filename starts at byte 2.
            case 0:
                if (data.length >= 2) {
                    boolean isTransferring = data[1] == 1;
                    String filename = RecordingParser.readFilenameFrom(data, 2);
                    BleLog.i("Recording parseRecordingFileTrans: queryState, isTransferring="
                            + isTransferring + ", filename=" + filename);
                    if (recordingListener != null) {
                        recordingListener.onTransState(isTransferring, filename);
                    }
                }
                break;
            case 5:
                parseRecordingFileEntries(data);
                break;
            default:
                break;
        }
    }

    /**
     * Stream data 10/0x08 passes through the current strategy, which returns the bytes to report.
     * A null or empty result reaches no listener but is still logged with length 0.
     */
    private void parseRecordingStream(byte[] data) {
        byte[] accData = recordingStrategy.onRecordingStream(data);
        if (recordingListener != null && !ByteUtils.isEmpty(accData)) {
            recordingListener.onRecordingStream(accData);
        }
        BleLog.i("Recording parseRecordingStream: data length=" + (accData != null ? accData.length : 0));
    }

    /**
     * Stream switch state, from both 10/0x06 and 10/0x07: byte 0 equal to 1 means enabled.
     */
    private void parseStreamSwitchState(byte[] data) {
        if (recordingListener != null && !ByteUtils.isEmpty(data)) {
            boolean enable = data[0] == 1;
            recordingListener.onStreamSwitchState(enable);
            BleLog.i("Recording parseRecordingStreamSwitchState: enable=" + enable);
        }
    }

    /**
     * Recording limit 10/0x09; parsed only when a listener is set, and a null config is dropped.
     */
    private void parseRecordingLimit(byte[] data) {
        if (recordingListener == null) {
            return;
        }
        CRPRecordingConfigInfo configInfo = RecordingParser.parseRecordingConfig(data);
        if (configInfo != null) {
            recordingListener.onRecordingLimitChanged(configInfo);
        }
    }

    /**
     * Logs at error level only when the assembler attached a message to its result.
     */
    private void logPacketAssemblyEvent(String characteristic,
                                        byte[] notification,
                                        FrameAssembler.Result result,
                                        long connectionId) {
        if (result.message == null) {
            return;
        }
        BleLog.e(buildPacketEventMessage(characteristic, notification, result, connectionId));
    }

    /**
     * Builds the log line for an assembly event. Header bytes, type and feature appear only when
     * isValidFrameStart accepts the notification; otherwise the header reads redacted and both
     * numbers read -1. Example: an accepted five-byte notification shows its first four bytes and
     * its type, with feature -1.
     */
    static String buildPacketEventMessage(String characteristic,
                                          byte[] notification,
                                          FrameAssembler.Result result,
                                          long connectionId) {
        boolean preview = FrameAssembler.isValidFrameStart(notification);
        int type = preview && notification.length > 4
                ? ByteUtils.byte2int(notification[4])
                : -1;
        int feature = preview && notification.length > 5
                ? ByteUtils.byte2int(notification[5])
                : -1;
        String header = preview ? toHexPrefix(notification, 4) : "redacted";
        return "packet assembly event: connectionId=" + connectionId
                + ", characteristic=" + characteristic
                + ", notificationLength=" + notification.length
                + ", expectedFrameLength=" + result.expectedLength
                + ", bufferLength=" + result.bufferLength
                + ", writeOffset=" + result.receivedLength
                + ", packetHeader=" + header
                + ", commandType=" + type
                + ", feature=" + feature
                + ", frameSequence=" + "n/a"
                + ", resetReason=" + result.message;
    }

    /**
     * Hex of at most length leading bytes; an empty array gives an empty string.
     */
    private static String toHexPrefix(byte[] data, int length) {
        if (ByteUtils.isEmpty(data)) {
            return "";
        }
        return ByteUtils.byte2hex(Arrays.copyOf(data, Math.min(data.length, length)));
    }

    /**
     * Public, synchronized way to drop a partial frame and the pending ids from outside the
     * notification path.
     */
    public synchronized void resetPacketBuffer(String resetReason) {
        resetPacketAssembly(resetReason);
    }

    /**
     * The only place where notification bytes enter frameAssembler.
     */
    private FrameAssembler.Result parsePacket(byte[] data) {
        return frameAssembler.feed(data);
    }

}
