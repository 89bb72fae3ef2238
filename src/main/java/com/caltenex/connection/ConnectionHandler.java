/*
 * Implements the CRPBleConnection facade over one device's GATT link. Nearly every public method
 * builds a command byte array with a static builder from the command package and queues it through
 * the shared BleWriteCharacteristicProxy. Longer jobs are handed to their own singletons: OTA,
 * flash-log export, recording download and firmware checks. Methods that take a callback register
 * it on the NotificationDispatcher, OtaCallbackManager or write proxy before queuing the command,
 * so it is in place before the device can answer. bindGattCallback must run before any method that
 * touches the dispatcher, steps proxy or GATT callback. Command timeouts are offered to the
 * dispatcher first and only then to the caller's timeout listener.
 */
package com.caltenex.connection;

import android.bluetooth.BluetoothGatt;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;
import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.conn.bean.CRPCommandTimeoutInfo;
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
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.proxy.StepsProxy;
import com.caltenex.ble.conn.queue.BleMessageQueueManage;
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
import com.caltenex.battery.BatteryNotifier;
import com.caltenex.command.ActivityReminderCommand;
import com.caltenex.command.AlarmCommand;
import com.caltenex.command.ActionDetailsCommand;
import com.caltenex.command.HrvCommand;
import com.caltenex.command.PinCodeCommand;
import com.caltenex.command.BloodOxygenCommand;
import com.caltenex.command.DisplayFeatureCommand;
import com.caltenex.command.TrainingCommand;
import com.caltenex.command.GoalsCommand;
import com.caltenex.command.VoltageHistoryCommand;
import com.caltenex.command.SleepCommand;
import com.caltenex.command.LightCommand;
import com.caltenex.command.MeasureCommand;
import com.caltenex.command.ThresholdCommand;
import com.caltenex.command.HeartRateCommand;
import com.caltenex.command.ReadBookCommand;
import com.caltenex.command.RecordingCommand;
import com.caltenex.command.PhysicalStrengthCommand;
import com.caltenex.command.RemoteControlCommand;
import com.caltenex.command.SettingCommand;
import com.caltenex.command.ShutterCommand;
import com.caltenex.command.StressCommand;
import com.caltenex.command.StatusCommand;
import com.caltenex.command.TempCommand;
import com.caltenex.command.HeartRateAlertCommand;
import com.caltenex.command.SosCommand;
import com.caltenex.command.FlashLogCommand;
import com.caltenex.command.GomoreCommand;
import com.caltenex.command.UserIdCommand;
import com.caltenex.command.TimeCommand;
import com.caltenex.command.TranslationCommand;
import com.caltenex.command.UserInfoCommand;
import com.caltenex.command.StepsCommand;
import com.caltenex.command.ActivationCommand;
import com.caltenex.command.VibrationCommand;
import com.caltenex.command.BloodPressureCommand;
import com.caltenex.command2.CommandRequest;
import com.caltenex.command2.CommandResponseTimeoutManager;
import com.caltenex.command2.QueryCommands;
import com.caltenex.callback.OtaCallbackManager;
import com.caltenex.gatt.GattHelper;
import com.caltenex.gatt.NotificationDispatcher;
import com.caltenex.parser.TestResultParser;
import com.caltenex.recording.RecordingListener;
import com.caltenex.recording.RecordingStreamManager;
import com.caltenex.transfer.FlashLogExporter;
import com.caltenex.transfer.RecordingTransfer;
import com.caltenex.upgrade.OtaUpgrader;
import com.caltenex.firmware.FirmwareChecker;

import java.io.File;
import java.util.List;

public class ConnectionHandler implements CRPBleConnection {

    /**
     * Obtained once, when the handler is constructed. All device commands leave through this
     * proxy. sendCommand, sendCommandWithRequest and the direct insert calls below differ in which
     * of its insertion methods they choose: insertBleMessage, insertResponseCommandMessage,
     * insertNotificationMessage, insertResponseNotificationMessage or insertShutterMessage.
     */
    private final BleWriteCharacteristicProxy writeProxy = BleWriteCharacteristicProxy.getInstance();

    /**
     * Null until bindGattCallback runs. close() and connect() check it for null, but
     * setConnectionStateListener and setDeviceRssiListener dereference it directly, so binding
     * must come first for those two.
     */
    private ConnectionGattCallback gattCallback;
    /**
     * Taken from the bound GATT callback. queryBattery, queryCurrentSteps and
     * setStepsChangeListener dereference it without a check, so they throw NullPointerException if
     * called before bindGattCallback.
     */
    private StepsProxy stepsProxy;
    /**
     * Also taken from the GATT callback; every listener and reply callback set in this class that
     * is not OTA, battery, remote-control-state or shut-down related lands here. Most methods call
     * it without a null check; only close() and handleCommandTimeout tolerate null.
     */
    private NotificationDispatcher dispatcher;
    /**
     * Caller-supplied listener that handleCommandTimeout consults only after the dispatcher has
     * declined a timeout. While it is null, timeouts the dispatcher does not handle go nowhere.
     */
    private CRPCommandResponseTimeoutListener commandTimeoutListener;

    /**
     * Wires the handler to a GATT callback and must precede the other calls. The steps proxy and
     * dispatcher are read from the callback first, because the next line hands that steps proxy to
     * the message queue through setCharacteristicRead. The timeout manager is then pointed at
     * handleCommandTimeout. Calling this again with another callback replaces all three references
     * and re-registers both hooks.
     */
    protected void bindGattCallback(ConnectionGattCallback gattCallback) {
        this.gattCallback = gattCallback;
        this.stepsProxy = gattCallback.getStepsProxy();
        this.dispatcher = gattCallback.getNotificationDispatcher();
        BleMessageQueueManage.getInstance().setCharacteristicRead(stepsProxy);
        // The method reference reads commandTimeoutListener only when a timeout fires, so a
        // listener set later through setCommandResponseTimeoutListener still takes effect without
        // rebinding.
        CommandResponseTimeoutManager.getInstance().setTimeoutListener(this::handleCommandTimeout);
    }

    /**
     * Only asks the exporter to stop through requestStop. close() instead calls cancel() on the
     * same exporter.
     */
    @Override
    public void abortFlashLogExport() {
        FlashLogExporter.getInstance().requestStop();
    }

    @Override
    public void abortOta() {
        OtaUpgrader.getInstance().cancelOta();
    }

    /**
     * Uses the response-tracked path: the menstrual-analysis bytes are queued together with the
     * CommandRequest from QueryCommands.analyzeGomoreMenstrual(). days is passed to the builder
     * unchanged, with no range check here.
     */
    @Override
    public void analyzeGomoreMenstrual(int days) {
        sendCommandWithRequest(GomoreCommand.buildMenstrualAnalyzeCmd(days), QueryCommands.analyzeGomoreMenstrual());
    }

    /**
     * Asks the device to compute the threshold. Results are not returned here; queryThreshold
     * reads the stored value back with a separate command.
     */
    @Override
    public void calculateThreshold() {
        sendCommand(ThresholdCommand.buildCalculateCmd());
    }

    /**
     * Cancels only the RecordingTransfer singleton. A download started through
     * RecordingStreamManager in downloadRecordingFile is not touched by this call.
     */
    @Override
    public void cancelDownload() {
        RecordingTransfer.getInstance().cancel();
    }

    /**
     * Writes nothing to the device from here. The arguments are reordered for
     * FirmwareChecker.check, which takes the version and check type first and the callback last.
     */
    @Override
    public void checkFirmwareVersion(CRPNewFirmwareVersionCallback callback, String firmwareVersion,
                                     CRPFirmwareCheckType checkType) {
        FirmwareChecker.getInstance().check(firmwareVersion, checkType, callback);
    }

    /**
     * Queued on the plain path. deleteUserId, by contrast, uses insertNotificationMessage, so the
     * check and delete commands for a user id do not share an insertion method.
     */
    @Override
    public void checkUserId(String userId) {
        sendCommand(UserIdCommand.buildCheckUserIdCmd(userId));
    }

    /**
     * The data-clearing command comes from PinCodeCommand rather than SettingCommand and goes on
     * the plain path without a callback.
     */
    @Override
    public void clearDeviceData() {
        sendCommand(PinCodeCommand.buildClearDeviceDataCmd());
    }

    /**
     * Writes the same dispatcher slot as setDeviceInfoListener, before the command is queued.
     * Unlike most setting commands, this one goes through insertNotificationMessage rather than
     * sendCommand.
     */
    @Override
    public void clearDeviceInfo(CRPDeviceInfoListener listener) {
        dispatcher.setDeviceInfoListener(listener);
        writeProxy.insertNotificationMessage(SettingCommand.buildClearDeviceInfoCmd());
    }

    @Override
    public void clearFlashLog() {
        sendCommand(FlashLogCommand.buildClearCmd());
    }

    /**
     * Tears the session down in a fixed order. With a bound callback, its closeGatt is called.
     * Without one, the queue's MTU-request block is lifted and the timeout manager's sequence is
     * advanced here directly. Then flash-log export is cancelled, the recording transfer released,
     * and the dispatcher's daily-training cache and pending action-detail marks cleared. Last, the
     * manager's gatt is closed through GattHelper.
     */
    @Override
    public void close() {
        if (gattCallback != null) {
            gattCallback.closeGatt();
        } else {
            BleMessageQueueManage.getInstance().setQueuedMtuRequestsBlocked(false);
            CommandResponseTimeoutManager.getInstance().advanceSequence();
        }
        FlashLogExporter.getInstance().cancel();
        RecordingTransfer.getInstance().release();
        // Before bindGattCallback the dispatcher is null, and this block is skipped instead of
        // throwing.
        if (dispatcher != null) {
            dispatcher.clearDailyTrainingCache();
            // These are the pending marks that queryActionDetails tests through
            // markActionDetailsPending before it sends a query.
            dispatcher.clearAllPendingActionDetails();
        }
        // Runs in both branches above, so the manager's gatt is closed whether or not a callback
        // was ever bound.
        GattHelper.closeGatt(ConnectionManager.getInstance().getGatt());
    }

    /**
     * Returns false with no other effect when the manager holds no gatt. Otherwise the bound
     * callback is first told to prepare for a reconnect. Then BluetoothGatt.connect() is called on
     * the existing gatt object, and its boolean result is returned unchanged.
     */
    @Override
    public boolean connect() {
        BluetoothGatt gatt = ConnectionManager.getInstance().getGatt();
        if (gatt == null) {
            return false;
        }
        if (gattCallback != null) {
            gattCallback.prepareReconnect(gatt);
        }
        boolean connected;
        // A RuntimeException from connect(), such as a SecurityException when a Bluetooth
        // permission is missing, is reported to the callback as a failed connect and then
        // rethrown. The callback therefore sees a failure on this path as well as on the
        // false-return path.
        try {
            connected = gatt.connect();
        } catch (RuntimeException e) {
            if (gattCallback != null) {
                gattCallback.handleConnectFailed(gatt);
            }
            throw e;
        }
        // A false return gets the same handleConnectFailed notice as the exception path but raises
        // nothing. With no bound callback, false is just returned to the caller.
        if (!connected && gattCallback != null) {
            gattCallback.handleConnectFailed(gatt);
        }
        return connected;
    }

    /**
     * The alarm byte goes to the builder as given. deleteAllAlarm uses its own builder rather than
     * repeating this per alarm.
     */
    @Override
    public void deleteAlarm(byte alarm) {
        sendCommand(AlarmCommand.buildAlarmDelete(alarm));
    }

    @Override
    public void deleteAllAlarm() {
        sendCommand(AlarmCommand.buildAlarmDeleteAll());
    }

    /**
     * Removes every recording file in one command; deleteRecordingFile removes one file by the
     * name it is given.
     */
    @Override
    public void deleteAllRecordingFiles() {
        sendCommand(RecordingCommand.buildDeleteAllFilesCmd());
    }

    /**
     * deletePINCode, queryPINCode and sendPINCode all register through the same
     * setPinCodeCallback. In each, the callback is stored before the command is queued.
     */
    @Override
    public void deletePINCode(CRPPINCodeCallback callback) {
        dispatcher.setPinCodeCallback(callback);
        sendCommand(PinCodeCommand.buildDeletePinCodeCmd());
    }

    @Override
    public void deleteRecordingFile(String fileName) {
        sendCommand(RecordingCommand.buildDeleteFileCmd(fileName));
    }

    @Override
    public void deleteUserId(String userId) {
        // Goes through insertNotificationMessage, unlike checkUserId and queryUserIdBound, which
        // use the plain path.
        writeProxy.insertNotificationMessage(UserIdCommand.buildDeleteUserIdCmd(userId));
    }

    /**
     * Disabling reuses the interval builder with 0. So enableTimingBloodOxygen(0) builds exactly
     * the same bytes as this call. The heart-rate, HRV and stress pairs below follow the same
     * pattern.
     */
    @Override
    public void disableTimingBloodOxygen() {
        sendCommand(BloodOxygenCommand.buildTimingIntervalCmd(0));
    }

    @Override
    public void disableTimingHeartRate() {
        sendCommand(HeartRateCommand.buildTimingIntervalCmd(0));
    }

    @Override
    public void disableTimingHrv() {
        sendCommand(HrvCommand.buildTimingIntervalCmd(0));
    }

    @Override
    public void disableTimingStress() {
        sendCommand(StressCommand.buildTimingIntervalCmd(0));
    }

    /**
     * Temperature timing is a switch, not an interval. This passes false and enableTimingTemp
     * passes true to the same buildTimingSwitchCmd, and no interval is sent.
     */
    @Override
    public void disableTimingTemp() {
        sendCommand(TempCommand.buildTimingSwitchCmd(false));
    }

    /**
     * Chooses the download route from the dispatcher's recording strategy. A
     * RecordingStreamManager downloads and merges the file itself. Anything else falls back to the
     * RecordingTransfer singleton, including null, because instanceof is false for null. The
     * listener is given to whichever route is taken.
     */
    @Override
    public void downloadRecordingFile(String fileName, CRPRecordingTransListener listener) {
        RecordingListener recordingStrategy = dispatcher.getRecordingStrategy();
        if (recordingStrategy instanceof RecordingStreamManager) {
            ((RecordingStreamManager) recordingStrategy).downloadAndMerge(fileName, listener);
            return;
        }
        RecordingTransfer.getInstance().startDownload(fileName, listener);
    }

    /**
     * The only caller of insertShutterMessage in this class. The shutter state is read back
     * separately through queryShutterState on the plain path.
     */
    @Override
    public void enabelShutter(boolean enable) {
        writeProxy.insertShutterMessage(ShutterCommand.buildSwitchCmd(enable));
    }

    @Override
    public void enableGomoreMenstrualPrediction(boolean enable) {
        sendCommand(GomoreCommand.buildMenstrualPredictionSwitchCmd(enable));
    }

    @Override
    public void enableGomoreOsa(boolean enable) {
        sendCommand(GomoreCommand.buildOsaSwitchCmd(enable));
    }

    /**
     * Switches the recording stream on or off. queryRecordingStreamState reads it back through the
     * matching switch-query builder.
     */
    @Override
    public void enableRecordingStream(boolean enable) {
        sendCommand(RecordingCommand.buildStreamSwitchCmd(enable));
    }

    @Override
    public void enableSos(boolean enable) {
        sendCommand(SosCommand.buildSwitchCmd(enable));
    }

    /**
     * The interval is passed unchanged, with no range check. A value of 0 yields the same command
     * as disableTimingBloodOxygen; the same holds for the heart-rate, HRV and stress variants that
     * follow.
     */
    @Override
    public void enableTimingBloodOxygen(int interval) {
        sendCommand(BloodOxygenCommand.buildTimingIntervalCmd(interval));
    }

    @Override
    public void enableTimingHeartRate(int interval) {
        sendCommand(HeartRateCommand.buildTimingIntervalCmd(interval));
    }

    @Override
    public void enableTimingHrv(int interval) {
        sendCommand(HrvCommand.buildTimingIntervalCmd(interval));
    }

    @Override
    public void enableTimingStress(int interval) {
        sendCommand(StressCommand.buildTimingIntervalCmd(interval));
    }

    @Override
    public void enableTimingTemp() {
        sendCommand(TempCommand.buildTimingSwitchCmd(true));
    }

    /**
     * The export runs inside FlashLogExporter. abortFlashLogExport asks it to stop, and close()
     * cancels it.
     */
    @Override
    public void exportFlashLog(CRPFlashLogExportListener listener) {
        FlashLogExporter.getInstance().start(listener);
    }

    /**
     * timingMinutes and mode reach the builder unchanged. Nothing here checks them for zero,
     * negative or out-of-range values.
     */
    @Override
    public void generateFlashLog(int timingMinutes, int mode) {
        sendCommand(FlashLogCommand.buildGenerateCmd(timingMinutes, mode));
    }

    @Override
    public void pauseRecording() {
        // Recording state byte: this method sends 2, startRecording sends 1 and stopRecording
        // sends 0, all through the same buildRecordingStateCmd.
        sendCommand(RecordingCommand.buildRecordingStateCmd((byte) 2));
    }

    /**
     * A null day returns silently. Otherwise a query is queued only when
     * markActionDetailsPending(day) returns true; a false return sends nothing. The second builder
     * argument is fixed at 0, as in the other per-day history queries that take a day value.
     */
    @Override
    public void queryActionDetails(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        if (!dispatcher.markActionDetailsPending(day)) {
            return;
        }
        sendCommandWithRequest(ActionDetailsCommand.buildQueryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryActionDetailsByDay(day));
    }

    /**
     * The activation callback is registered on the dispatcher before the query is queued.
     * resetActivation and startActivation send their commands without touching this callback.
     */
    @Override
    public void queryActivationState(CRPActivationStateCallback callback) {
        dispatcher.setActivationStateCallback(callback);
        sendCommand(ActivationCommand.getActivationQuery());
    }

    @Override
    public void queryActivityReminder() {
        sendCommand(ActivityReminderCommand.buildActivityReminderQuery());
    }

    /**
     * The alarm callback is stored first, then a single query for all alarms is queued on the
     * plain path.
     */
    @Override
    public void queryAllAlarm(CRPAlarmCallback callback) {
        dispatcher.setAlarmCallback(callback);
        sendCommand(AlarmCommand.buildAlarmQuery());
    }

    @Override
    public void queryAutoLock() {
        sendCommand(DisplayFeatureCommand.buildAutoLockQueryCmd());
    }

    /**
     * Reads the battery through the steps proxy, not through a written command.
     * queryRealTimeBattery, by contrast, queues SettingCommand's battery query.
     */
    @Override
    public void queryBattery() {
        stepsProxy.requestBatteryLevel();
    }

    /**
     * Boot-loader and OTA-state callbacks live on OtaCallbackManager, not the dispatcher. The
     * boot-loader query goes through insertNotificationMessage, while queryOtaState uses
     * sendCommand.
     */
    @Override
    public void queryBootLoaderState(CRPBootLoaderCallback callback) {
        OtaCallbackManager.getInstance().setBootLoaderCallback(callback);
        writeProxy.insertNotificationMessage(SettingCommand.buildBootLoaderQueryCmd());
    }

    @Override
    public void queryBrightness() {
        sendCommand(DisplayFeatureCommand.buildBrightnessQueryCmd());
    }

    /**
     * Tracked with a CommandRequest; queryFullDayPhysicalStrength is tracked the same way with a
     * per-day request.
     */
    @Override
    public void queryCurrentPhysicalStrength() {
        sendCommandWithRequest(PhysicalStrengthCommand.buildCurrentQueryCmd(),
                QueryCommands.queryCurrentPhysicalStrength());
    }

    /**
     * Like queryBattery, this asks the steps proxy directly, so stepsProxy must already be bound.
     */
    @Override
    public void queryCurrentSteps() {
        stepsProxy.requestCurrentSteps();
    }

    @Override
    public void queryDailyGoals() {
        sendCommand(GoalsCommand.buildDailyGoalsQueryCmd());
    }

    /**
     * The same timestampSeconds goes to both the command builder and
     * QueryCommands.queryDailyTraining, so the tracked request carries the timestamp it asked for.
     * queryTraining pairs its timestamp the same way.
     */
    @Override
    public void queryDailyTraining(int timestampSeconds) {
        sendCommandWithRequest(TrainingCommand.buildDailyTrainingQueryCmd(timestampSeconds),
                QueryCommands.queryDailyTraining(timestampSeconds));
    }

    @Override
    public void queryDeviceInfo() {
        sendCommand(SettingCommand.buildDeviceInfoQueryCmd());
    }

    @Override
    public void queryDeviceSN(CRPDeviceSNCallback callback) {
        dispatcher.setDeviceSNCallback(callback);
        sendCommand(SettingCommand.buildDeviceSNQueryCmd());
    }

    @Override
    public void queryDisplayFeature() {
        sendCommand(DisplayFeatureCommand.buildDisplayFeatureQueryCmd());
    }

    @Override
    public void queryFirmwareHash(CRPFirmwareHashCallback callback) {
        dispatcher.setFirmwareHashCallback(callback);
        sendCommand(SettingCommand.buildFirmwareHashQueryCmd());
    }

    @Override
    public void queryFirmwareVersion(CRPFirmwareVersionCallback callback) {
        dispatcher.setFirmwareVersionCallback(callback);
        sendCommand(SettingCommand.buildFirmwareVersionQueryCmd());
    }

    @Override
    public void queryFlashLogState() {
        sendCommand(FlashLogCommand.buildStateQueryCmd());
    }

    /**
     * day must be non-null: there is no early return here, and day.getValue() would throw
     * NullPointerException. The second builder argument is fixed at 0.
     */
    @Override
    public void queryFullDayPhysicalStrength(CRPHistoryDay day) {
        sendCommandWithRequest(PhysicalStrengthCommand.buildFullDayQueryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryFullDayPhysicalStrengthByDay(day));
    }

    @Override
    public void queryGomoreCurrentRestingRespiratoryRate() {
        sendCommandWithRequest(GomoreCommand.buildCurrentRestingRespiratoryRateQueryCmd(),
                QueryCommands.queryCurrentRestingRespirationRate());
    }

    @Override
    public void queryGomoreEUID() {
        sendCommand(GomoreCommand.buildEuidQueryCmd());
    }

    /**
     * A null day returns without sending. The builder receives the CRPHistoryDay itself rather
     * than its getValue().
     */
    @Override
    public void queryGomoreHistoryRestingRespiratoryRate(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(GomoreCommand.buildHistoryRestingRespiratoryRateQueryCmd(day),
                QueryCommands.queryRestingRespirationRateForHistoryDay(day));
    }

    /**
     * The callback is registered through the dispatcher's Gomore log setter, but the bytes come
     * from MeasureCommand rather than GomoreCommand.
     */
    @Override
    public void queryGomoreLog(CRPGomoreLogCallback callback) {
        dispatcher.setGomoreLogCallback(callback);
        sendCommand(MeasureCommand.buildGomoreLogQueryCmd());
    }

    /**
     * The Gomore menstrual and OSA queries from here on all use the response-tracked path, each
     * with its own QueryCommands request. The matching switch commands,
     * enableGomoreMenstrualPrediction and enableGomoreOsa, use the plain path.
     */
    @Override
    public void queryGomoreMenstrualPrediction() {
        sendCommandWithRequest(GomoreCommand.buildMenstrualPredictionQueryCmd(),
                QueryCommands.queryGomoreMenstrualPrediction());
    }

    @Override
    public void queryGomoreMenstrualPredictionSwitch() {
        sendCommandWithRequest(GomoreCommand.buildMenstrualPredictionSwitchQueryCmd(),
                QueryCommands.queryGomoreMenstrualPredictionSwitch());
    }

    @Override
    public void queryGomoreMenstrualRecords() {
        sendCommandWithRequest(GomoreCommand.buildMenstrualRecordsQueryCmd(),
                QueryCommands.queryGomoreMenstrualRecords());
    }

    @Override
    public void queryGomoreOsaInput() {
        sendCommandWithRequest(GomoreCommand.buildOsaInputQueryCmd(),
                QueryCommands.queryGomoreOsaInput());
    }

    @Override
    public void queryGomoreOsaOutput() {
        sendCommandWithRequest(GomoreCommand.buildOsaOutputQueryCmd(),
                QueryCommands.queryGomoreOsaOutput());
    }

    @Override
    public void queryGomoreOsaState() {
        sendCommandWithRequest(GomoreCommand.buildOsaStateQueryCmd(),
                QueryCommands.queryGomoreOsaState());
    }

    @Override
    public void queryGomoreRealTimeEnergyConsumption() {
        sendCommandWithRequest(GomoreCommand.buildRealTimeEnergyConsumptionQueryCmd(),
                QueryCommands.queryGomoreRealTimeEnergyConsumption());
    }

    /**
     * Registers the Gomore version callback, then queues the version query on the plain path.
     */
    @Override
    public void queryGomoreVersion(CRPGomoreVersionCallback callback) {
        dispatcher.setGomoreVersionCallback(callback);
        sendCommand(GomoreCommand.buildVersionQueryCmd());
    }

    @Override
    public void queryHardwareCheckResult() {
        sendCommand(SettingCommand.buildHardwareCheckResultQueryCmd());
    }

    @Override
    public void queryHeartRateAlert(CRPHeartRateAlertCallback callback) {
        dispatcher.setHeartRateAlertCallback(callback);
        sendCommand(HeartRateAlertCommand.buildAlertQueryCmd());
    }

    /**
     * History queries for blood oxygen, daily training, heart rate, HRV and stress take no day
     * argument. Each is paired with its own QueryCommands request.
     */
    @Override
    public void queryHistoryBloodOxygen() {
        sendCommandWithRequest(BloodOxygenCommand.buildHistoryQueryCmd(),
                QueryCommands.queryHistoryTimingBloodOxygen());
    }

    @Override
    public void queryHistoryDailyTraining() {
        sendCommandWithRequest(TrainingCommand.buildDailyHistoryQueryCmd(),
                QueryCommands.queryHistoryDailyTraining());
    }

    @Override
    public void queryHistoryHeartRate() {
        sendCommandWithRequest(HeartRateCommand.buildHistoryQueryCmd(),
                QueryCommands.queryHistoryTimingHeartRate());
    }

    @Override
    public void queryHistoryHrv() {
        sendCommandWithRequest(HrvCommand.buildHistoryQueryCmd(),
                QueryCommands.queryHistoryTimingHrv());
    }

    /**
     * A null day returns without sending. Like the resting-respiratory-rate history query, the
     * builder takes the CRPHistoryDay directly rather than day.getValue().
     */
    @Override
    public void queryHistorySleep(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(SleepCommand.buildHistoryCmd(day),
                QueryCommands.queryHistorySleep(day));
    }

    @Override
    public void queryHistorySleepList() {
        sendCommandWithRequest(SleepCommand.buildHistoryListQueryCmd(),
                QueryCommands.queryHistorySleepList());
    }

    /**
     * A null day returns without sending. The builder takes only day.getValue(), while the request
     * keeps the whole day object.
     */
    @Override
    public void queryHistorySteps(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(StepsCommand.buildHistoryQueryCmd(day.getValue()),
                QueryCommands.queryHistorySteps(day));
    }

    /**
     * Same null guard as queryHistorySteps, with the details builder and its own request type.
     */
    @Override
    public void queryHistoryStepsDetails(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(StepsCommand.buildHistoryDetailsQueryCmd(day.getValue()),
                QueryCommands.queryHistoryStepsDetails(day));
    }

    @Override
    public void queryHistoryStress() {
        sendCommandWithRequest(StressCommand.buildHistoryQueryCmd(), QueryCommands.queryHistoryTimingStress());
    }

    /**
     * A null day returns without sending. The second builder argument is fixed at 0, matching the
     * timing-history queries below.
     */
    @Override
    public void queryHistoryTemp(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(TempCommand.buildHistoryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryHistoryTempByDay(day));
    }

    /**
     * The per-day timing-history queries for blood oxygen, heart rate, HRV and stress share one
     * pattern. Each has a null guard, passes day.getValue() with a fixed 0 to the builder, and
     * uses a ByDay request.
     */
    @Override
    public void queryHistoryTimingBloodOxygen(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(BloodOxygenCommand.buildTimingHistoryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryHistoryTimingBloodOxygenByDay(day));
    }

    @Override
    public void queryHistoryTimingHeartRate(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(HeartRateCommand.buildTimingHistoryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryHistoryTimingHeartRateByDay(day));
    }

    @Override
    public void queryHistoryTimingHrv(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(HrvCommand.buildTimingHistoryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryHistoryTimingHrvByDay(day));
    }

    @Override
    public void queryHistoryTimingStress(CRPHistoryDay day) {
        if (day == null) {
            return;
        }
        sendCommandWithRequest(StressCommand.buildTimingHistoryCmd(day.getValue(), (byte) 0),
                QueryCommands.queryHistoryTimingStressByDay(day));
    }

    @Override
    public void queryHistoryTraining() {
        sendCommandWithRequest(TrainingCommand.buildHistoryQueryCmd(),
                QueryCommands.queryHistoryTraining());
    }

    /**
     * The day object goes straight to the builder, with no null check and no CommandRequest, on
     * the plain path.
     */
    @Override
    public void queryHistoryVoltage(CRPHistoryDay day) {
        sendCommand(VoltageHistoryCommand.buildHistoryCmd(day));
    }

    /**
     * The measure-state callback is stored on the dispatcher, then SettingCommand's measure-state
     * query is queued.
     */
    @Override
    public void queryMeasureState(CRPMeasureStateCallback callback) {
        dispatcher.setMeasureStateCallback(callback);
        sendCommand(SettingCommand.buildMeasureStateQueryCmd());
    }

    /**
     * The callback goes to OtaCallbackManager rather than the dispatcher, and the query goes on
     * the plain path.
     */
    @Override
    public void queryOtaState(CRPOtaStateCallback callback) {
        OtaCallbackManager.getInstance().setOtaStateCallback(callback);
        sendCommand(SettingCommand.buildOtaStateQueryCmd());
    }

    @Override
    public void queryPINCode(CRPPINCodeCallback callback) {
        dispatcher.setPinCodeCallback(callback);
        sendCommand(PinCodeCommand.buildQueryPinCodeCmd());
    }

    @Override
    public void queryProductType(CRPProductTypeCallback callback) {
        dispatcher.setProductTypeCallback(callback);
        sendCommand(SettingCommand.buildProductTypeQueryCmd());
    }

    @Override
    public void queryRFPower(CRPRFPowerCallback callback) {
        dispatcher.setRfPowerCallback(callback);
        sendCommand(SettingCommand.buildRfPowerQueryCmd());
    }

    @Override
    public void queryReadBookMode(CRPReadBookModeCallback callback) {
        dispatcher.setReadBookModeCallback(callback);
        sendCommand(ReadBookCommand.buildReadBookQueryCmd());
    }

    @Override
    public void queryRealTimeBattery() {
        sendCommand(SettingCommand.buildBatteryQueryCmd());
    }

    /**
     * Registers the primary real-time heart-rate state callback. setRealTimeHeartRateState
     * registers a separate secondary one through setSecondaryRealTimeHeartRateStateCallback.
     */
    @Override
    public void queryRealTimeHeartRateState(CRPRealTimeHeartRateStateCallback callback) {
        dispatcher.setRealTimeHeartRateStateCallback(callback);
        sendCommand(HeartRateCommand.buildRealTimeStateQueryCmd());
    }

    @Override
    public void queryRecordingConfig() {
        sendCommand(RecordingCommand.buildRecordingConfigQueryCmd());
    }

    @Override
    public void queryRecordingFileList() {
        sendCommand(RecordingCommand.buildFileListQueryCmd());
    }

    /**
     * Stores the translation callback, then queries the state. The two-argument
     * sendRecordingRealtimeTranslationState fills the same dispatcher slot.
     */
    @Override
    public void queryRecordingRealtimeTranslation(CRPRecordingRealtimeTranslationCallback callback) {
        dispatcher.setRecordingRealtimeTranslationCallback(callback);
        sendCommand(TranslationCommand.buildTranslationQueryCmd());
    }

    @Override
    public void queryRecordingState() {
        sendCommand(RecordingCommand.buildRecordingStateQueryCmd());
    }

    @Override
    public void queryRecordingStorageInfo() {
        sendCommand(RecordingCommand.buildStorageInfoQueryCmd());
    }

    @Override
    public void queryRecordingStreamState() {
        sendCommand(RecordingCommand.buildStreamSwitchQueryCmd());
    }

    @Override
    public void queryRecordingTransState() {
        sendCommand(RecordingCommand.buildTransStateQueryCmd());
    }

    /**
     * Queues two commands back to back on the plain path: the remote-control state first, then the
     * remote-control query.
     */
    @Override
    public void queryRemoteControlDetails() {
        sendCommand(RemoteControlCommand.getRemoteControlState());
        sendCommand(RemoteControlCommand.getRemoteControlQuery());
    }

    @Override
    public void queryRestartCount(CRPRestartCountCallback callback) {
        dispatcher.setRestartCountCallback(callback);
        sendCommand(MeasureCommand.buildRestartCountQueryCmd());
    }

    @Override
    public void queryRingLightSwitch(CRPLightSwitchCallback callback) {
        dispatcher.setLightSwitchCallback(callback);
        sendCommand(LightCommand.buildLightQueryCmd());
    }

    /**
     * One callback covers two queries. The SAR calibration state is queued first, then the
     * light-leakage calibration state, both on the plain path.
     */
    @Override
    public void querySARCalibrationState(CRPCalibrationStateCallback callback) {
        dispatcher.setCalibrationStateCallback(callback);
        sendCommand(SettingCommand.buildSarCalibrationStateQueryCmd());
        sendCommand(SettingCommand.buildLightLeakageCalibrationStateQueryCmd());
    }

    @Override
    public void querySavedGomoreKey() {
        sendCommand(GomoreCommand.buildSavedKeyQueryCmd());
    }

    @Override
    public void querySendCmdCount(CRPSendCmdCountCallback callback) {
        dispatcher.setSendCmdCountCallback(callback);
        sendCommand(MeasureCommand.buildSendCmdCountQueryCmd());
    }

    @Override
    public void querySettingInfo(CRPSettingCallback callback) {
        dispatcher.setSettingCallback(callback);
        sendCommand(SettingCommand.buildSettingQueryCmd());
    }

    @Override
    public void queryShutterState() {
        sendCommand(ShutterCommand.buildQueryCmd());
    }

    @Override
    public void querySleepChronotype() {
        sendCommandWithRequest(SleepCommand.buildChronotypeQueryCmd(),
                QueryCommands.querySleepChronotype());
    }

    /**
     * Tracked through insertResponseCommandMessage like the other queries. querySleepInfo, by
     * contrast, uses insertResponseNotificationMessage.
     */
    @Override
    public void querySleepDetails(int index) {
        sendCommandWithRequest(SleepCommand.buildSleepDetailsQueryCmd(index),
                QueryCommands.querySleepDetails(index));
    }

    /**
     * The only caller of insertResponseNotificationMessage in this class. The index goes to both
     * the builder and the request.
     */
    @Override
    public void querySleepInfo(int index) {
        writeProxy.insertResponseNotificationMessage(SleepCommand.buildSleepInfoQueryCmd(index),
                QueryCommands.querySleepInfo(index));
    }

    /**
     * Queues two sleep-state commands in order, the generic state query and then the sleep-state
     * query, with no callback.
     */
    @Override
    public void querySleepState() {
        sendCommand(SleepCommand.buildStateQueryCmd());
        sendCommand(SleepCommand.buildSleepStateQueryCmd());
    }

    @Override
    public void querySosState(CRPSosStateCallback callback) {
        dispatcher.setSosStateCallback(callback);
        sendCommand(SosCommand.buildQueryCmd());
    }

    @Override
    public void querySupportAlterDeviceInfo() {
        sendCommand(SettingCommand.buildSupportAlterDeviceInfoQueryCmd());
    }

    @Override
    public void querySupportBloodOxygenType() {
        sendCommand(BloodOxygenCommand.buildSupportTypeQueryCmd());
    }

    @Override
    public void querySupportDisplayFeature() {
        sendCommand(DisplayFeatureCommand.buildSupportDisplayFeatureQueryCmd());
    }

    @Override
    public void querySupportGomore() {
        sendCommand(GomoreCommand.buildSupportQueryCmd());
    }

    /**
     * The hardware-check callback is registered before the support query. queryHardwareCheckResult
     * later sends its own command without registering anything.
     */
    @Override
    public void querySupportHardwareCheck(CRPHardwareCheckCallback callback) {
        dispatcher.setHardwareCheckCallback(callback);
        sendCommand(SettingCommand.buildSupportHardwareCheckQueryCmd());
    }

    /**
     * Registers the message callback, but the command sent is StatusCommand's status query.
     * sendMessage later writes the matching status-set command.
     */
    @Override
    public void querySupportMessageList(CRPMessageCallback callback) {
        dispatcher.setMessageCallback(callback);
        sendCommand(StatusCommand.buildStatusQueryCmd());
    }

    @Override
    public void querySupportTestList() {
        sendCommand(MeasureCommand.buildSupportTestListQueryCmd());
    }

    @Override
    public void querySupportTraining() {
        sendCommand(TrainingCommand.buildSupportQueryCmd());
    }

    @Override
    public void queryTestNotWornData() {
        sendCommand(MeasureCommand.buildTestNotWornDataQueryCmd());
    }

    @Override
    public void queryTestSleepData() {
        sendCommand(MeasureCommand.buildTestSleepDataQueryCmd());
    }

    @Override
    public void queryTestWearState() {
        sendCommand(MeasureCommand.buildTestWearStateQueryCmd());
    }

    @Override
    public void queryThreshold() {
        sendCommand(ThresholdCommand.buildQueryCmd());
    }

    @Override
    public void queryTimingBloodOxygenState() {
        sendCommand(BloodOxygenCommand.buildTimingStateQueryCmd());
    }

    @Override
    public void queryTimingHeartRateState() {
        sendCommand(HeartRateCommand.buildTimingStateQueryCmd());
    }

    /**
     * HRV and temperature timing-state queries are tracked with a CommandRequest. The
     * blood-oxygen, heart-rate and stress timing-state queries use the plain path.
     */
    @Override
    public void queryTimingHrvState() {
        sendCommandWithRequest(HrvCommand.buildTimingStateQueryCmd(),
                QueryCommands.queryTimingHrvState());
    }

    @Override
    public void queryTimingStressState() {
        sendCommand(StressCommand.buildTimingStateQueryCmd());
    }

    @Override
    public void queryTimingTempState() {
        sendCommandWithRequest(TempCommand.buildTimingStateQueryCmd(),
                QueryCommands.queryTimingTempState());
    }

    /**
     * The timestamp serves as the training identifier: it goes to both the builder and
     * QueryCommands.queryTrainingById.
     */
    @Override
    public void queryTraining(int timestampSeconds) {
        sendCommandWithRequest(TrainingCommand.buildTrainingQueryCmd(timestampSeconds),
                QueryCommands.queryTrainingById(timestampSeconds));
    }

    @Override
    public void queryTrainingDayGoals() {
        sendCommand(GoalsCommand.buildTrainingDayGoalsQueryCmd());
    }

    @Override
    public void queryTrainingState() {
        sendCommandWithRequest(TrainingCommand.buildStateQueryCmd(),
                QueryCommands.queryTrainingState());
    }

    @Override
    public void queryUserIdBound() {
        sendCommand(UserIdCommand.buildQueryBoundCmd());
    }

    @Override
    public void queryVibrationLevel(CRPVibrationLevelCallback callback) {
        dispatcher.setVibrationLevelCallback(callback);
        sendCommand(VibrationCommand.buildVibrationLevelQueryCmd());
    }

    /**
     * Does nothing when the manager has no gatt. The boolean result of readRemoteRssi is ignored.
     * The reading itself arrives asynchronously through the GATT callback, where
     * setDeviceRssiListener installs the listener.
     */
    @Override
    public void readDeviceRssi() {
        BluetoothGatt gatt = ConnectionManager.getInstance().getGatt();
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    /**
     * Bond removal goes through insertNotificationMessage rather than the plain path.
     */
    @Override
    public void removeBond() {
        writeProxy.insertNotificationMessage(SettingCommand.buildRemoveBondCmd());
    }

    @Override
    public void reset() {
        sendCommand(SettingCommand.buildResetCmd());
    }

    /**
     * Resets activation on the plain path. Unlike queryActivationState, it registers no callback.
     */
    @Override
    public void resetActivation() {
        sendCommand(ActivationCommand.getActivationReset());
    }

    @Override
    public void restart() {
        sendCommand(SettingCommand.buildRestartCmd());
    }

    @Override
    public void sendActivityReminder(CRPActivityReminderInfo activityReminder) {
        sendCommand(ActivityReminderCommand.buildActivityReminder(activityReminder));
    }

    @Override
    public void sendAlarm(CRPAlarmInfo alarmInfo) {
        sendCommand(AlarmCommand.buildAlarm(alarmInfo));
    }

    @Override
    public void sendAutoLock(byte autoLock) {
        sendCommand(DisplayFeatureCommand.buildAutoLockCmd(autoLock));
    }

    @Override
    public void sendBindingReminder() {
        sendCommand(SettingCommand.buildBindingReminderCmd());
    }

    @Override
    public void sendBrightness(byte brightness) {
        sendCommand(DisplayFeatureCommand.buildBrightnessCmd(brightness));
    }

    @Override
    public void sendDailyGoals(CRPDailyGoalsInfo dailyGoalsInfo) {
        sendCommand(GoalsCommand.buildDailyGoalsCmd(dailyGoalsInfo));
    }

    @Override
    public void sendDeviceInfo(String deviceName, String productCode) {
        sendCommand(SettingCommand.buildDeviceInfoCmd(deviceName, productCode));
    }

    @Override
    public void sendDeviceSN(String deviceSN) {
        sendCommand(SettingCommand.buildDeviceSNCmd(deviceSN));
    }

    /**
     * A null or empty list returns without sending anything. Otherwise the whole list is encoded
     * into one command.
     */
    @Override
    public void sendDisplayFeature(List<CRPDisplayFeature> displayFeatures) {
        if (displayFeatures == null || displayFeatures.isEmpty()) {
            return;
        }
        sendCommand(DisplayFeatureCommand.buildDisplayFeatures(displayFeatures));
    }

    @Override
    public void sendGoalsComplete(byte status) {
        sendCommand(GoalsCommand.buildGoalsSwitchCmd(status));
    }

    @Override
    public void sendGomoreKey(String authKey) {
        sendCommand(GomoreCommand.buildKeyCmd(authKey));
    }

    @Override
    public void sendGomoreMenstrualRecord(long timestampMs) {
        sendCommand(GomoreCommand.buildMenstrualRecordCmd(timestampMs));
    }

    @Override
    public void sendHeartRateAlert(boolean enable, byte threshold) {
        sendCommand(HeartRateAlertCommand.buildAlertCmd(enable, threshold));
    }

    /**
     * The messageType byte goes unchanged into StatusCommand's status-set builder, sent through
     * insertNotificationMessage.
     */
    @Override
    public void sendMessage(byte messageType) {
        writeProxy.insertNotificationMessage(StatusCommand.buildStatusSetCmd(messageType));
    }

    @Override
    public void sendPINCode(String pinCode, CRPPINCodeCallback callback) {
        dispatcher.setPinCodeCallback(callback);
        sendCommand(PinCodeCommand.buildSetPinCodeCmd(pinCode));
    }

    @Override
    public void sendRFPower(CRPRFPower rfPower) {
        sendCommand(SettingCommand.buildRfPower(rfPower));
    }

    @Override
    public void sendReadBookMode(CRPReadBookMode readBookMode) {
        sendCommand(ReadBookCommand.buildReadBookModeCmd(readBookMode));
    }

    /**
     * The translation bytes are passed to the builder as given, with no null or length check here.
     */
    @Override
    public void sendRecordingRealtimeTranslation(byte[] translation) {
        sendCommand(TranslationCommand.buildTranslationDataCmd(translation));
    }

    @Override
    public void sendRecordingRealtimeTranslationState(boolean enable) {
        sendCommand(TranslationCommand.buildTranslationSwitchCmd(enable));
    }

    /**
     * The callback is stored on the write proxy rather than the dispatcher. Two notification
     * messages are then queued in order: the remote-control info, then the switch, both built from
     * the same open flag.
     */
    @Override
    public void sendRemoteControlState(boolean open, final CRPRemoteControlStateCallback callback) {
        writeProxy.setRemoteControlStateCallback(callback);
        writeProxy.insertNotificationMessage(RemoteControlCommand.getRemoteControlInfo(open));
        writeProxy.insertNotificationMessage(RemoteControlCommand.getRemoteControlSwitch(open));
    }

    @Override
    public void sendRemoteControlType(CRPRemoteControlType remoteControlType) {
        sendCommand(RemoteControlCommand.setRemoteControlType(remoteControlType));
    }

    @Override
    public void sendScreenResolution(int verticalPixels, int horizontalPixels) {
        sendCommand(RemoteControlCommand.buildScreenResolutionCmd(verticalPixels, horizontalPixels));
    }

    @Override
    public void sendSettingInfo(CRPSettingInfo settingInfo) {
        sendCommand(SettingCommand.buildSetting(settingInfo));
    }

    @Override
    public void sendSleepEnd() {
        sendCommand(SleepCommand.buildSleepEndCmd());
    }

    @Override
    public void sendTrainingDayGoals(CRPTrainingDayGoalsInfo dayGoalsInfo) {
        sendCommand(GoalsCommand.buildTrainingDayGoalsCmd(dayGoalsInfo));
    }

    @Override
    public void sendTrainingGoalsComplete(byte goalsComplete) {
        sendCommand(TrainingCommand.buildGoalsCompleteCmd(goalsComplete));
    }

    /**
     * Builds with the same buildTrainingGoals as startTraining, but passes
     * trainingState.getValue() and uses insertNotificationMessage. trainingState must be non-null.
     */
    @Override
    public void sendTrainingState(CRPTrainingState trainingState, CRPTrainingGoalsInfo goalsInfo) {
        writeProxy.insertNotificationMessage(
                TrainingCommand.buildTrainingGoals(trainingState.getValue(), goalsInfo));
    }

    @Override
    public void sendUserInfo(CRPUserInfo userInfo) {
        sendCommand(UserInfoCommand.buildUserInfoCmd(userInfo));
    }

    @Override
    public void sendVibrationLevel(CRPVibrationLevel level) {
        sendCommand(VibrationCommand.buildVibrationLevelCmd(level));
    }

    @Override
    public void setActionDetailsListener(CRPActionDetailsListener actionDetailsListener) {
        dispatcher.setActionDetailsListener(actionDetailsListener);
    }

    @Override
    public void setActivityReminderListener(CRPActivityReminderListener activityReminderListener) {
        dispatcher.setActivityReminderListener(activityReminderListener);
    }

    /**
     * The battery listener goes to BatteryNotifier, not the dispatcher, so it can be set before
     * bindGattCallback.
     */
    @Override
    public void setBatteryListener(CRPBatteryListener batteryListener) {
        BatteryNotifier.getInstance().setListener(batteryListener);
    }

    @Override
    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener bloodOxygenChangeListener) {
        dispatcher.setBloodOxygenChangeListener(bloodOxygenChangeListener);
    }

    @Override
    public void setBloodPressureListener(CRPBloodPressureChangeListener bloodPressureChangeListener) {
        dispatcher.setBloodPressureChangeListener(bloodPressureChangeListener);
    }

    /**
     * timeoutMs is passed unchanged to the timeout manager. Zero and negative values are not
     * checked here.
     */
    @Override
    public void setCommandResponseTimeout(long timeoutMs) {
        CommandResponseTimeoutManager.getInstance().setTimeoutMs(timeoutMs);
    }

    /**
     * Stores the listener and re-registers handleCommandTimeout, so the timeout hook is installed
     * even if bindGattCallback has not run yet. Passing null keeps the hook but leaves unhandled
     * timeouts with nowhere to go.
     */
    @Override
    public void setCommandResponseTimeoutListener(CRPCommandResponseTimeoutListener listener) {
        this.commandTimeoutListener = listener;
        CommandResponseTimeoutManager.getInstance().setTimeoutListener(this::handleCommandTimeout);
    }

    /**
     * Goes to the GATT callback, not the dispatcher, and so throws if gattCallback is still null.
     */
    @Override
    public void setConnectionStateListener(CRPBleConnectionStateListener connectionStateListener) {
        gattCallback.setConnectionStateListener(connectionStateListener);
    }

    @Override
    public void setDeviceInfoListener(CRPDeviceInfoListener deviceInfoListener) {
        dispatcher.setDeviceInfoListener(deviceInfoListener);
    }

    @Override
    public void setDeviceRssiListener(CRPDeviceRssiListener rssiListener) {
        gattCallback.setRssiListener(rssiListener);
    }

    @Override
    public void setDisplayListener(CRPDisplayListener displayListener) {
        dispatcher.setDisplayListener(displayListener);
    }

    @Override
    public void setFlashLogListener(CRPFlashLogListener flashLogListener) {
        dispatcher.setFlashLogListener(flashLogListener);
    }

    @Override
    public void setGoalsListener(CRPGoalsListener goalsListener) {
        dispatcher.setGoalsListener(goalsListener);
    }

    @Override
    public void setGomoreEnergyConsumptionListener(
            CRPGomoreEnergyConsumptionListener energyConsumptionListener) {
        dispatcher.setGomoreEnergyConsumptionListener(energyConsumptionListener);
    }

    @Override
    public void setGomoreListener(CRPGomoreListener gomoreListener) {
        dispatcher.setGomoreListener(gomoreListener);
    }

    @Override
    public void setGomoreMenstrualListener(CRPGomoreMenstrualListener menstrualListener) {
        dispatcher.setGomoreMenstrualListener(menstrualListener);
    }

    @Override
    public void setGomoreOsaListener(CRPGomoreOsaListener osaListener) {
        dispatcher.setGomoreOsaListener(osaListener);
    }

    @Override
    public void setGomoreRestingRespiratoryRateListener(
            CRPGomoreRestingRespiratoryRateListener gomoreRestingRespiratoryRateListener) {
        dispatcher.setGomoreRestingRespiratoryRateListener(gomoreRestingRespiratoryRateListener);
    }

    @Override
    public void setHeartRateChangeListener(CRPHeartRateChangeListener heartRateChangeListener) {
        dispatcher.setHeartRateChangeListener(heartRateChangeListener);
    }

    @Override
    public void setHrvChangeListener(CRPHrvChangeListener hrvChangeListener) {
        dispatcher.setHrvChangeListener(hrvChangeListener);
    }

    @Override
    public void setPhysicalStrengthListener(CRPPhysicalStrengthListener physicalStrengthListener) {
        dispatcher.setPhysicalStrengthListener(physicalStrengthListener);
    }

    /**
     * Registers the secondary real-time heart-rate state callback, then sends the real-time state
     * command on the plain path.
     */
    @Override
    public void setRealTimeHeartRateState(CRPRealTimeHeartRateStateCallback callback) {
        dispatcher.setSecondaryRealTimeHeartRateStateCallback(callback);
        sendCommand(HeartRateCommand.buildRealTimeStateCmd());
    }

    /**
     * Both values reach the builder unchanged; gain is not range-checked here.
     */
    @Override
    public void setRecordingConfig(boolean enable, int gain) {
        sendCommand(RecordingCommand.buildRecordingConfigCmd(enable, gain));
    }

    @Override
    public void setRecordingListener(CRPRecordingListener recordingListener) {
        dispatcher.setRecordingListener(recordingListener);
    }

    @Override
    public void setRemoteControlDetailsListener(
            CRPRemoteControlDetailsListener remoteControlDetailsListener) {
        dispatcher.setRemoteControlDetailsListener(remoteControlDetailsListener);
    }

    @Override
    public void setRingLightDisplay(CRPLightDisplayInfo displayInfo) {
        sendCommand(LightCommand.buildLightDisplayCmd(displayInfo));
    }

    @Override
    public void setRingLightEffect(CRPRingLightEffect effect) {
        sendCommand(LightCommand.buildLightEffectCmd(effect));
    }

    @Override
    public void setRingLightSwitch(boolean enable) {
        sendCommand(LightCommand.buildLightSwitchCmd(enable));
    }

    @Override
    public void setShutterListener(CRPShutterListener shutterListener) {
        dispatcher.setShutterListener(shutterListener);
    }

    @Override
    public void setSleepChangeListener(CRPSleepChangeListener sleepChangeListener) {
        dispatcher.setSleepChangeListener(sleepChangeListener);
    }

    @Override
    public void setSleepStateListener(CRPSleepStateListener sleepStateListener) {
        dispatcher.setSleepStateListener(sleepStateListener);
    }

    /**
     * The steps listener is set on both the dispatcher and the steps proxy, so both places that
     * produce step data can report to it.
     */
    @Override
    public void setStepsChangeListener(CRPStepsChangeListener stepsChangeListener) {
        dispatcher.setStepsChangeListener(stepsChangeListener);
        stepsProxy.setStepsListener(stepsChangeListener);
    }

    @Override
    public void setStepsTestListener(CRPStepsTestChangeListener stepsTestChangeListener) {
        dispatcher.setStepsTestChangeListener(stepsTestChangeListener);
    }

    @Override
    public void setStressChangeListener(CRPStressChangeListener stressChangeListener) {
        dispatcher.setStressChangeListener(stressChangeListener);
    }

    @Override
    public void setTempChangeListener(CRPTempChangeListener tempChangeListener) {
        dispatcher.setTempChangeListener(tempChangeListener);
    }

    @Override
    public void setTestListener(CRPTestListener testListener) {
        dispatcher.setTestListener(testListener);
    }

    @Override
    public void setThresholdChangeListener(CRPThresholdChangeListener thresholdChangeListener) {
        dispatcher.setThresholdChangeListener(thresholdChangeListener);
    }

    @Override
    public void setTrainingListener(CRPTrainingChangeListener trainingChangeListener) {
        dispatcher.setTrainingChangeListener(trainingChangeListener);
    }

    @Override
    public void setUserIdBoundListener(CRPUserIdBoundListener uIdBoundListener) {
        dispatcher.setUserIdBoundListener(uIdBoundListener);
    }

    @Override
    public void setVoltageListener(CRPDeviceVoltageListener deviceVoltageListener) {
        dispatcher.setDeviceVoltageListener(deviceVoltageListener);
    }

    @Override
    public void setWearStateChangeListener(CRPWearStateChangeListener wearStateChangeListener) {
        dispatcher.setWearStateChangeListener(wearStateChangeListener);
    }

    /**
     * Like sendRemoteControlState, this stores its callback on the write proxy and sends through
     * insertNotificationMessage.
     */
    @Override
    public void shutDown(CRPShutDownCallback shutDownCallback) {
        writeProxy.setShutDownCallback(shutDownCallback);
        writeProxy.insertNotificationMessage(SettingCommand.buildShutDownCmd());
    }

    /**
     * The activation state and verification code go to the builder unchanged.
     */
    @Override
    public void startActivation(CRPActivationState activationState, long verificationCode) {
        sendCommand(ActivationCommand.setActivation(activationState, verificationCode));
    }

    @Override
    public void startAirThreshold() {
        sendCommand(ThresholdCommand.buildAirThresholdCmd());
    }

    /**
     * startFindDevice and stopFindDevice pass true and false to the same builder, both through the
     * notification path.
     */
    @Override
    public void startFindDevice() {
        writeProxy.insertNotificationMessage(ActivationCommand.buildFindDeviceCmd(true));
    }

    /**
     * The builder takes milliseconds, so the seconds value is multiplied by 1000; for example, 90
     * becomes 90000. The multiplication is done in long, since timestampSeconds is a long.
     */
    @Override
    public void startGomoreMenstrualMonitor(long timestampSeconds) {
        sendCommandWithRequest(GomoreCommand.buildMenstrualMonitorStartCmd(timestampSeconds * 1000),
                QueryCommands.startGomoreMenstrualMonitor());
    }

    /**
     * startLightLeakageCalibration and startSARCalibration share the dispatcher's
     * setCalibrationCallback slot. Each sets it before queuing its own calibration command.
     */
    @Override
    public void startLightLeakageCalibration(CRPCalibrationCallback callback) {
        dispatcher.setCalibrationCallback(callback);
        sendCommand(SettingCommand.buildLightLeakageCalibrationCmd());
    }

    /**
     * Each measurement start and stop pair passes true or false to one per-measure builder and
     * always uses insertNotificationMessage. This covers blood oxygen, blood pressure, heart rate,
     * HRV, stress and temperature.
     */
    @Override
    public void startMeasureBloodOxygen() {
        writeProxy.insertNotificationMessage(BloodOxygenCommand.buildMeasureCmd(true));
    }

    @Override
    public void startMeasureBloodPressure() {
        writeProxy.insertNotificationMessage(BloodPressureCommand.buildMeasureCmd(true));
    }

    @Override
    public void startMeasureHeartRate() {
        writeProxy.insertNotificationMessage(HeartRateCommand.buildMeasureCmd(true));
    }

    @Override
    public void startMeasureHrv() {
        writeProxy.insertNotificationMessage(HrvCommand.buildMeasureCmd(true));
    }

    @Override
    public void startMeasureStress() {
        writeProxy.insertNotificationMessage(StressCommand.buildMeasureCmd(true));
    }

    @Override
    public void startMeasureTemp() {
        writeProxy.insertNotificationMessage(TempCommand.buildMeasureCmd(true));
    }

    /**
     * This overload passes only the MCU and listener. The File overload further down hands the
     * given file to OtaUpgrader as well.
     */
    @Override
    public void startOta(CRPOtaMcu otaMcu, CRPOtaListener listener) {
        OtaUpgrader.getInstance().startOta(otaMcu, listener);
    }

    @Override
    public void startRecording() {
        sendCommand(RecordingCommand.buildRecordingStateCmd((byte) 1));
    }

    @Override
    public void startSARCalibration(CRPCalibrationCallback callback) {
        dispatcher.setCalibrationCallback(callback);
        sendCommand(SettingCommand.buildSarCalibrationCmd());
    }

    /**
     * TestResultParser is reset before the start command is queued, so parsing of the new test
     * begins from a cleared state.
     */
    @Override
    public void startTest() {
        TestResultParser.reset();
        sendCommand(MeasureCommand.buildStartTestCmd());
    }

    /**
     * Sends the raw training index on the plain path. sendTrainingState uses the same builder with
     * an enum value and the notification path.
     */
    @Override
    public void startTraining(byte trainingIndex, CRPTrainingGoalsInfo goalsInfo) {
        sendCommand(TrainingCommand.buildTrainingGoals(trainingIndex, goalsInfo));
    }

    @Override
    public void startWearThreshold() {
        sendCommand(ThresholdCommand.buildWearThresholdCmd());
    }

    @Override
    public void stopFindDevice() {
        writeProxy.insertNotificationMessage(ActivationCommand.buildFindDeviceCmd(false));
    }

    @Override
    public void stopMeasureBloodOxygen() {
        writeProxy.insertNotificationMessage(BloodOxygenCommand.buildMeasureCmd(false));
    }

    @Override
    public void stopMeasureBloodPressure() {
        writeProxy.insertNotificationMessage(BloodPressureCommand.buildMeasureCmd(false));
    }

    @Override
    public void stopMeasureHeartRate() {
        writeProxy.insertNotificationMessage(HeartRateCommand.buildMeasureCmd(false));
    }

    @Override
    public void stopMeasureHrv() {
        writeProxy.insertNotificationMessage(HrvCommand.buildMeasureCmd(false));
    }

    @Override
    public void stopMeasureStress() {
        writeProxy.insertNotificationMessage(StressCommand.buildMeasureCmd(false));
    }

    @Override
    public void stopMeasureTemp() {
        writeProxy.insertNotificationMessage(TempCommand.buildMeasureCmd(false));
    }

    @Override
    public void stopRecording() {
        sendCommand(RecordingCommand.buildRecordingStateCmd((byte) 0));
    }

    @Override
    public void syncTime() {
        sendCommand(TimeCommand.buildCurrentTime());
    }

    /**
     * Stores the callback, then delegates to the single-argument overload, which queues the switch
     * command on the plain path.
     */
    @Override
    public void sendRecordingRealtimeTranslationState(boolean open,
                                                      CRPRecordingRealtimeTranslationCallback callback) {
        dispatcher.setRecordingRealtimeTranslationCallback(callback);
        sendRecordingRealtimeTranslationState(open);
    }

    @Override
    public void startOta(CRPOtaMcu otaMcu, File otaFile, CRPOtaListener otaListener) {
        OtaUpgrader.getInstance().startOta(otaMcu, otaFile, otaListener);
    }

    /**
     * The dispatcher gets the first chance at every timeout. The listener is called only when the
     * dispatcher is null or returns false, and only if a listener has been set. A timeout the
     * dispatcher handles never reaches the caller's listener.
     */
    private void handleCommandTimeout(CRPCommandTimeoutInfo timeoutInfo) {
        boolean handled = dispatcher != null && dispatcher.handleCommandTimeout(timeoutInfo);
        if (!handled && commandTimeoutListener != null) {
            commandTimeoutListener.onCommandResponseTimeout(timeoutInfo);
        }
    }

    /**
     * The plain path: bytes go to insertBleMessage with no CommandRequest attached.
     */
    private void sendCommand(byte[] command) {
        writeProxy.insertBleMessage(command);
    }

    /**
     * Pairs the command bytes with the CommandRequest describing the query and queues them
     * together through insertResponseCommandMessage.
     */
    private void sendCommandWithRequest(byte[] command, CommandRequest request) {
        writeProxy.insertResponseCommandMessage(command, request);
    }
}
