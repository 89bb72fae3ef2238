/*
 * Drives eleven groups of SDK commands against the ring over the connection from RingFixture. Each
 * test connects, attaches ear() listeners or callbacks, queues commands, and only then advances
 * the main looper with idle so replies reach the listeners. The checks compare what heard recorded
 * with the ring's more state, which holds both the data the ring answers with and what the
 * commands changed. Times the ring keeps in seconds pass through local before comparison.
 */
package com.caltenex

import com.caltenex.ble.CRPBleClient
import com.caltenex.ble.conn.CRPBleConnection
import com.caltenex.ble.conn.bean.*
import com.caltenex.ble.conn.callback.*
import com.caltenex.ble.conn.listener.*
import com.caltenex.ble.conn.type.*
import com.caltenex.ble.conn.type.CRPHistoryDay.YESTERDAY
import com.caltenex.command.TimeCommand
import com.calvito.stubs.firmware.FirmwareServer
import com.calvito.stubs.ring.Vital
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The SDK's jobs S12–S22 through CRPBleClient → CRPBleConnection → the stand-in ring (fixture as in RingSdkTest). */
@RunWith(RobolectricTestRunner::class)
class RingSdkMoreTest : RingFixture() {
    /**
     * Read both for expected reply values and to confirm what each command did to the ring.
     */
    private val more = ring.more
    /**
     * Multiplies seconds by 1000 before TimeCommand.toLocalTimeMillis, so 1_749_000_000 becomes
     * 1_749_000_000_000 before conversion; expected times from the ring must go through this to
     * match the SDK's times.
     */
    private fun local(secs: Long) = TimeCommand.toLocalTimeMillis(secs * 1000)

    @Test
    fun sleep() {
        connect()
        conn.setSleepChangeListener(ear())
        conn.setSleepStateListener(ear())
        conn.queryHistorySleep(YESTERDAY)
        conn.queryHistorySleepList()
        conn.querySleepDetails(2)
        conn.querySleepInfo(3)
        conn.querySleepChronotype()
        conn.querySleepState()
        // Runs every queued query before sendSleepEnd, so the ring's state reply comes first; the
        // final checks expect onSleepStateChange with 1 and then 2.
        idle()
        conn.sendSleepEnd()
        idle()
        val (day, info) = heard("onHistorySleepChange").single()
        // YESTERDAY is matched against index 1 of more.sleeps, as querySleepDetails(2) and
        // querySleepInfo(3) are matched against indices 2 and 3.
        val s = more.sleeps[1]
        info as CRPSleepInfo
        assertEquals(listOf(YESTERDAY, local(s.start), local(s.end), s.deep, s.light, s.awake),
            listOf(day, info.startTime, info.endTime, info.deepTime, info.lightTime, info.awakeTime))
        // The list reply must hold every record in the ring's order, compared by id only.
        assertEquals(more.sleeps.map { it.id }, (last("onHistorySleepListChange") as List<*>).map { (it as CRPSleepInfo).id })
        assertEquals(more.sleeps[2].stages, (last("onSleepDetails") as CRPSleepDetailsInfo).stages)
        assertEquals(local(more.sleeps[3].start), (last("onSleepInfo") as CRPSleepInfo).startTime)
        assertEquals(more.chronotype, (last("onSleepChronotype") as CRPSleepChronotypeInfo).type)
        assertEquals(listOf(1.toByte(), 2.toByte()), heard("onSleepStateChange").map { it[0] })
        assertEquals(listOf(true, 0), listOf(last("onSleepEnd"), more.asleep))
    }

    @Test
    fun alarmsSetListDeleteOneAndAll() {
        connect()
        val alarms = ear<CRPAlarmCallback>()
        // Arguments are id, hour, minute, repeat mode and enabled, in the order the listing is
        // checked.
        conn.sendAlarm(CRPAlarmInfo(1, 6, 45, 127, true))
        conn.sendAlarm(CRPAlarmInfo(2, 7, 30, 31, false))
        conn.sendAlarm(CRPAlarmInfo(3, 22, 5, 96, true))
        // Deleting id 2 leaves ids 1 and 3; the listing must follow the key order of the ring's
        // alarm map.
        conn.deleteAlarm(2)
        conn.queryAllAlarm(alarms)
        idle()
        val listed = (last("onAlarmList") as List<*>).map { it as CRPAlarmInfo }
        assertEquals(more.alarms.keys.toList(), listed.map { it.id })
        assertEquals(listOf(listOf(1, 6, 45, 127, true), listOf(3, 22, 5, 96, true)),
            listed.map { listOf(it.id, it.hour, it.minute, it.repeatMode, it.isEnable) })
        conn.deleteAllAlarm()
        conn.queryAllAlarm(alarms)
        idle()
        // Once all alarms are deleted, onAlarmList receives null rather than an empty list.
        assertTrue(more.alarms.isEmpty() && heard("onAlarmList").last()[0] == null)
    }

    @Test
    fun goalsAndActivityReminder() {
        connect()
        conn.setGoalsListener(ear())
        conn.setActivityReminderListener(ear())
        conn.sendDailyGoals(CRPDailyGoalsInfo().apply { steps = 9000; calories = 420; trainingTime = 45; distance = 6000 })
        conn.sendTrainingDayGoals(CRPTrainingDayGoalsInfo().apply { isEnable = true; trainingDays = 0x15; steps = 12000; calories = 600 })
        conn.sendActivityReminder(CRPActivityReminderInfo().apply { isEnable = true; startHour = 9; endHour = 18; period = 60; steps = 50 })
        // Afterwards the ring must hold the bytes 1, 1 in goalsComplete.
        conn.sendGoalsComplete(1)
        conn.queryDailyGoals()
        conn.queryTrainingDayGoals()
        conn.queryActivityReminder()
        idle()
        val daily = last("onDailyGoals") as CRPDailyGoalsInfo
        assertEquals(listOf(9000, 420, 45, 6000), listOf(daily.steps, daily.calories, daily.trainingTime, daily.distance))
        val training = last("onTrainingDayGoals") as CRPTrainingDayGoalsInfo
        // trainingDays is a byte, so the expected 0x15 is converted with toByte.
        assertEquals(listOf(true, 0x15.toByte(), 12000, 600), listOf(training.isEnable, training.trainingDays, training.steps, training.calories))
        val reminder = last("onActivityReminderDetails") as CRPActivityReminderInfo
        // The reminder fields are converted with toInt, and both lists are typed Any so they hold
        // a Boolean beside Ints.
        assertEquals(listOf<Any>(true, 9, 18, 60, 50), listOf<Any>(reminder.isEnable, reminder.startHour.toInt(),
            reminder.endHour.toInt(), reminder.period.toInt(), reminder.steps.toInt()))
        assertArrayEquals(byteArrayOf(1, 1), more.goalsComplete)
    }

    @Test
    fun displayAndDeviceSettings() {
        connect()
        conn.setDisplayListener(ear())
        conn.sendAutoLock(7)
        conn.sendBrightness(4)
        conn.sendDisplayFeature(listOf(CRPDisplayFeature.HEART_RATE, CRPDisplayFeature.BATTERY))
        conn.sendReadBookMode(CRPReadBookMode.ON)
        conn.sendVibrationLevel(CRPVibrationLevel.HIGH)
        conn.sendSettingInfo(CRPSettingInfo(3, 2, 1))
        conn.sendUserInfo(CRPUserInfo(172, 66, 31, 1, 72))
        conn.setRingLightDisplay(CRPLightDisplayInfo(3, 500, 80, 1))
        conn.setRingLightEffect(CRPRingLightEffect.BREATHE)
        conn.setRingLightSwitch(true)
        conn.sendRFPower(CRPRFPower.HIGH)
        conn.sendMessage(4)
        conn.queryAutoLock()
        conn.queryBrightness()
        conn.queryDisplayFeature()
        conn.querySupportDisplayFeature()
        conn.queryReadBookMode(ear())
        conn.queryVibrationLevel(ear())
        conn.querySettingInfo(ear())
        conn.queryRingLightSwitch(ear())
        conn.queryRFPower(ear())
        conn.querySupportMessageList(ear())
        idle()
        // Auto lock and brightness come back as Byte values, not Int.
        assertEquals(listOf(7.toByte(), 4.toByte()), listOf(last("onAutoLock"), last("onBrightness")))
        assertEquals(listOf(CRPDisplayFeature.HEART_RATE, CRPDisplayFeature.BATTERY), last("onDisplayFeature"))
        // The supported list is the ring's raw codes mapped through CRPDisplayFeature.getInstance.
        assertEquals(more.supportedDisplay.map { CRPDisplayFeature.getInstance(it) }, last("onSupportDisplayFeature"))
        assertEquals(listOf(CRPReadBookMode.ON, CRPVibrationLevel.HIGH, true, CRPRFPower.HIGH),
            listOf(last("onReadBookMode"), last("onVibrationLevel"), last("onLightSwitch"), last("onPower")))
        val setting = last("onSetting") as CRPSettingInfo
        assertEquals(listOf(3, 2, 1), listOf(setting.color, setting.size, setting.type))
        assertArrayEquals(more.messageTypes, last("onSupportMessageList") as ByteArray)
        // User info is stored as one byte per argument; 172 is above the signed byte range, so it
        // is written as 172.toByte().
        assertArrayEquals(byteArrayOf(172.toByte(), 66, 31, 1, 72), more.userInfo)
        // BREATHE must arrive as effect code 1, and sendMessage(4) as the ring's lastMessage.
        assertEquals(listOf(1, 4), listOf(more.lightEffect, more.lastMessage))
    }

    @Test
    fun cameraRemoteSosAndFind() {
        connect()
        conn.setShutterListener(ear())
        conn.setRemoteControlDetailsListener(ear())
        conn.enabelShutter(true)
        conn.queryShutterState()
        idle()
        // press acts as the ring's button; with the shutter enabled exactly one onShutter is
        // expected.
        more.press()
        idle()
        assertEquals(listOf(true, true), listOf(last("onShutterState"), more.shutter))
        assertEquals(1, heard("onShutter").size)
        conn.enabelShutter(false)
        conn.sendRemoteControlState(true, ear())
        conn.sendRemoteControlType(CRPRemoteControlType.MUSIC)
        conn.sendScreenResolution(1080, 720)
        idle()
        // This press comes after the shutter is disabled and remote control is switched on with
        // type MUSIC.
        more.press()
        conn.queryRemoteControlDetails()
        conn.enableSos(true)
        conn.querySosState(ear())
        conn.startFindDevice()
        idle()
        assertTrue(heard("onRemoteControlState").isNotEmpty())
        // Three onRemoteControlDetails calls are expected in this order: two with first field 0,
        // then one with 1, all with state true and MUSIC.
        assertEquals(listOf(listOf(0, true, CRPRemoteControlType.MUSIC), listOf(0, true, CRPRemoteControlType.MUSIC),
            listOf(1, true, CRPRemoteControlType.MUSIC)), heard("onRemoteControlDetails"))
        assertEquals(listOf(1080 to 720, true, true), listOf(more.screen, last("onSosState"), more.finding))
        conn.stopFindDevice()
        idle()
        // stopFindDevice must clear the ring's finding flag set by startFindDevice.
        assertTrue(!more.finding)
    }

    @Test
    fun bindingAndIdentity() {
        connect()
        conn.setUserIdBoundListener(ear())
        val pin = ear<CRPPINCodeCallback>()
        conn.checkUserId("user-42")
        // Only "user-42" is accepted, so onAuthState records true and then false.
        conn.checkUserId("someone-else")
        conn.queryUserIdBound()
        conn.sendPINCode("2468", pin)
        conn.queryPINCode(pin)
        // The activation code needs a Long literal; the ring's activationCode must equal it.
        conn.startActivation(CRPActivationState.ACTIVATED, 0x1122334455L)
        conn.queryActivationState(ear())
        conn.removeBond()
        conn.sendBindingReminder()
        conn.restart()
        conn.queryRestartCount(ear())
        idle()
        assertEquals(listOf(true, false), heard("onAuthState").map { it[0] })
        assertEquals(listOf(true, "user-42", "2468", true), listOf(last("onBoundState"), more.boundUser, more.pin, last("onPINCodeState")))
        // The activation time arrives as a java.util.Date and is compared in milliseconds with
        // local(more.activatedAt).
        assertEquals(listOf(CRPActivationState.ACTIVATED, local(more.activatedAt)),
            heard("onActivationState").single().let { listOf(it[0], (it[1] as java.util.Date).time) })
        // The restart count in the callback must equal the ring's restart counter.
        assertEquals(listOf(0x1122334455L, false, 1, 4, 4), listOf(more.activationCode, more.bonded, more.bindingReminders, more.restarts, last("onRestartCount")))
        conn.deleteUserId("user-42")
        conn.deletePINCode(pin)
        conn.resetActivation()
        conn.reset()
        conn.shutDown(ear())
        idle()
        // Deleting the user id and PIN and resetting activation must leave boundUser and pin null
        // and activation 0.
        assertEquals(listOf(true, true, null, null, 0), listOf(last("onDeleteState"), last("onDeletePINCodeResult"), more.boundUser, more.pin, more.activation))
        assertTrue(more.poweredOff && heard("onShutDown").size == 1)
        // An alarm sent just before clearDeviceData must not survive it.
        conn.sendAlarm(CRPAlarmInfo(1, 6, 45, 127, true))
        conn.clearDeviceData()
        idle()
        assertTrue(more.alarms.isEmpty())
    }

    @Test
    fun calibrationAndFactoryTests() {
        connect()
        conn.setTestListener(ear())
        conn.setStepsTestListener(ear())
        conn.startSARCalibration(ear())
        conn.startLightLeakageCalibration(ear())
        conn.querySARCalibrationState(ear())
        conn.querySupportTestList()
        conn.startTest()
        conn.queryTestNotWornData()
        conn.startMeasureHeartRate()
        conn.queryMeasureState(ear())
        conn.queryTestSleepData()
        idle()
        assertEquals(listOf(true, true, true, true), listOf(last("onSARCalibrationSuccess"), last("onLightLeakageCalibrationSuccess"),
            last("onSARCalibrationState"), last("onLightLeakageCalibrationState")))
        // Support flags and test results are byte lists in which only 1 maps to true.
        assertEquals(more.tests.map { it.toInt() == 1 }, (last("onSupportTestList") as CRPSupportTestInfo).list)
        assertEquals(more.testResults.map { it.toInt() == 1 }, (last("onTestResult") as CRPTestResultInfo).list)
        assertEquals(more.accel, (last("onGsensorChange") as List<*>).map { (it as CRPGsensorInfo).let { g -> Triple(g.x, g.y, g.z) } })
        val gomore = last("onGomoreChange") as CRPGomoreTestInfo
        // accx must hold the x values of the accelerometer triples as floats, and hrRef the ring's
        // heart rate reading.
        assertEquals(listOf(more.ppg, more.accel.map { it.first.toFloat() }, ring.reading.getValue(Vital.HEART_RATE).toFloat(), 1.toByte()),
            listOf(gomore.ppg1.toList(), gomore.accx.toList(), gomore.hrRef, gomore.wearing))
        assertEquals(listOf(6, 8), (last("onNotWearData") as ByteArray).let { listOf(it[4].toInt(), it[5].toInt()) })
        assertEquals(1.toByte(), last("onMeasuring"))
        // Sleep data arrives in chunks: size / 100 + 1 calls, so a 250-byte log gives 3; with
        // integer division a 200-byte log also gives 3.
        assertEquals(more.gomoreLog.size / 100 + 1, heard("onSleepData").size)
    }

    @Test
    fun trainingActionDetailsStrengthAndVoltage() {
        connect()
        conn.setTrainingListener(ear())
        conn.setActionDetailsListener(ear())
        conn.setPhysicalStrengthListener(ear())
        conn.setVoltageListener(ear())
        conn.startTraining(5, CRPTrainingGoalsInfo(CRPGoalsType.STEPS, 5000))
        conn.queryTrainingState()
        conn.querySupportTraining()
        conn.queryHistoryTraining()
        conn.queryHistoryDailyTraining()
        conn.queryActionDetails(YESTERDAY)
        conn.queryCurrentPhysicalStrength()
        conn.queryFullDayPhysicalStrength(YESTERDAY)
        conn.queryHistoryVoltage(YESTERDAY)
        conn.queryTraining(1)
        conn.queryDailyTraining(1)
        // Runs one second of looper time so every queued reply is delivered.
        idle(1000)
        assertEquals(listOf(5, CRPTrainingState.START), heard("onTrainingState").single())
        // Training types are compared unsigned through and 0xFF, so byte 0x80 counts as 128.
        assertEquals(more.trainingTypes.map { it.toInt() and 0xFF }, last("onSupportTrainingList"))
        assertEquals(more.trainings.map { (t, type) -> listOf(local(t), type) },
            (last("onHistoryTrainingChange") as List<*>).map { (it as CRPHistoryTrainingInfo).let { h -> listOf(h.startTime, h.type) } })
        assertEquals(more.trainings.map { local(it.first) }, last("onHistoryDailyTrainingChange"))
        val actions = last("onActionDetails") as CRPActionDetailsInfo
        assertEquals(listOf(YESTERDAY, more.actions.getValue(1).toList()), listOf(actions.historyDay, actions.details))
        // Strength is kept in tenths, so 57 is reported as 5.7f.
        assertEquals(more.strength / 10f, last("onCurrentPhysicalStrength"))
        assertEquals(more.strengths.getValue(1).toList(), (last("onFullDayPhysicalStrength") as CRPPhysicalStrengthInfo).list)
        val voltage = last("onHistoryVoltage") as CRPVoltageInfo
        assertEquals(listOf(YESTERDAY, more.voltages.getValue(1).toList()), listOf(voltage.historyDay, voltage.voltages))
        // Index 1 matches queryTraining(1) and queryDailyTraining(1).
        val (start, type) = more.trainings[1]
        val training = last("onTrainingChange") as CRPTrainingInfo
        assertEquals(listOf(type, local(start), more.trainingHeartRates[1]), listOf(training.type, training.startTime, training.hrList))
        val daily = last("onDailyTrainingChange") as CRPDailyTrainingInfo
        assertEquals(listOf(1, local(start), more.trainingHeartRates[1]), listOf(daily.id, daily.startTime, daily.heartRates))
    }

    @Test
    fun gomore() {
        connect()
        conn.setGomoreListener(ear())
        conn.setGomoreOsaListener(ear())
        conn.setGomoreRestingRespiratoryRateListener(ear())
        conn.setGomoreEnergyConsumptionListener(ear())
        conn.setGomoreMenstrualListener(ear())
        conn.querySupportGomore()
        conn.sendGomoreKey("GM-KEY-7")
        conn.querySavedGomoreKey()
        conn.queryGomoreEUID()
        conn.queryGomoreVersion(ear())
        conn.queryGomoreLog(ear())
        conn.enableGomoreOsa(true)
        conn.queryGomoreOsaState()
        conn.queryGomoreOsaInput()
        conn.queryGomoreOsaOutput()
        conn.queryGomoreCurrentRestingRespiratoryRate()
        conn.queryGomoreHistoryRestingRespiratoryRate(YESTERDAY)
        conn.queryGomoreRealTimeEnergyConsumption()
        conn.enableGomoreMenstrualPrediction(true)
        conn.queryGomoreMenstrualPredictionSwitch()
        conn.startGomoreMenstrualMonitor(1_749_000_000L)
        // Three records at day offsets 0, 28 and 57 from a millisecond base, at 86_400_000 ms a
        // day; the gaps are 28 and 29 days.
        for (day in listOf(0L, 28L, 57L)) conn.sendGomoreMenstrualRecord(1_745_000_000_000L + day * 86_400_000L)
        conn.queryGomoreMenstrualRecords()
        conn.analyzeGomoreMenstrual(90)
        conn.queryGomoreMenstrualPrediction()
        idle(1000)
        assertEquals(listOf(true, 2), heard("onSupportGomore").single())
        assertEquals(listOf("GM-KEY-7", true, true), listOf(more.gomoreKey, last("onWriteKeyResult"), last("onSavedKey")))
        // Expected EUID is two lowercase hex digits per byte; a negative byte formats as its
        // unsigned value, so -1 gives "ff".
        assertEquals(more.euid.joinToString("") { "%02x".format(it) }, (last("onEUID") as String).lowercase())
        assertEquals(more.gomoreVersion, last("onGomoreVersion"))
        // The log arrives in several onGomoreLog chunks that, joined in order, must equal the
        // ring's log, followed by a single onGomoreLogComplete.
        assertArrayEquals(more.gomoreLog, heard("onGomoreLog").flatMap { (it[0] as ByteArray).toList() }.toByteArray())
        assertEquals(1, heard("onGomoreLogComplete").size)
        assertEquals(1, heard("onOsaState").single()[0])
        val input = last("onOsaInput") as CRPGomoreOsaInputInfo
        assertEquals(more.osaInput.map { it.toInt() }, listOf(input.value1, input.value2, input.value3))
        val output = last("onOsaOutput") as CRPGomoreOsaOutputInfo
        assertEquals(more.osaOutput.toList(), listOf(output.apnea, output.hypopnea, output.snore))
        val now = last("onCurrentRestingRespiratoryRate") as CRPGomoreRestingRespiratoryRateInfo
        val (day, before) = heard("onHistoryRestingRespiratoryRate").single()
        before as CRPGomoreRestingRespiratoryRateInfo
        // The ring's respiratory map is keyed 0 for the current value and 1 for yesterday, each a
        // (min, max) pair.
        assertEquals(listOf(more.respiratory.getValue(0), YESTERDAY to more.respiratory.getValue(1)),
            listOf(now.min to now.max, day to (before.min to before.max)))
        val energy = last("onRealTimeEnergyConsumption") as CRPGomoreEnergyConsumptionInfo
        assertEquals(more.energy.toList(), listOf(energy.value1, energy.value2, energy.value3))
        assertEquals(listOf(true, true, true), listOf(more.menstrual, last("onMenstrualPredictionSwitch"), last("onMenstrualMonitorStart")))
        // The start time sent in seconds must come back through local as the same number in
        // milliseconds.
        assertEquals(1_749_000_000_000L, local(more.monitorFrom))
        assertEquals(more.periods.map { local(it) }, last("onMenstrualRecords"))
        val prediction = last("onMenstrualPrediction") as CRPGomoreMenstrualPredictionInfo
        val analyzed = last("onMenstrualAnalyze") as CRPGomoreMenstrualAnalyzeInfo
        // The analysis must carry a prediction equal to the one queried on its own, with an
        // average cycle of 28.
        assertEquals(listOf(true, 28, prediction.nextStarts), listOf(analyzed.isHasPrediction, prediction.averageCycle, analyzed.prediction.nextStarts))
        // First predicted start is the last recorded period plus 28 days and 43_200 seconds, all
        // in seconds before local.
        assertEquals(local(more.periods.last() + 28 * 86_400L + 43_200L), prediction.nextStarts[0])
    }

    @Test
    fun flashLogStateExportClearAndGenerate() {
        connect()
        conn.setFlashLogListener(ear())
        conn.generateFlashLog(3, 1)
        conn.queryFlashLogState()
        idle()
        val held = more.flashLog
        // Not busy, with value1 equal to the log length as a Long.
        assertEquals(listOf(false, held.size.toLong()), (last("onFlashLogState") as CRPFlashLogStateInfo).let { listOf(it.isBusy, it.value1) })
        assertEquals(listOf<Any>(0, held.size.toLong()), (last("onFlashLogGenerateResult") as CRPFlashLogGenerateResult).let { listOf(it.status, it.value2) })
        // While the ring reports busy, export fails with onError 2; after the flag is cleared the
        // same call succeeds.
        more.flashBusy = true
        conn.exportFlashLog(ear())
        idle()
        assertEquals(2, last("onError"))
        more.flashBusy = false
        conn.exportFlashLog(ear())
        idle(1000)
        val (path, total) = heard("onExportCompleted").single()
        // The exported file at the reported path must equal the ring's log byte for byte.
        assertArrayEquals(held, File(path as String).readBytes())
        assertEquals(held.size.toLong(), total)
        conn.clearFlashLog()
        idle()
        assertEquals(listOf(0, 0), listOf(last("onFlashLogClearResult"), more.flashLog.size))
    }

    @Test
    fun otaBootloaderRestoreAndFirmwareCheck() {
        connect()
        // A 1500-byte image whose byte i is i * 31 truncated to a byte.
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "ring.bin").apply { writeBytes(ByteArray(1500) { (it * 31).toByte() }) }
        conn.startOta(CRPOtaMcu.MAIN, image, ear())
        idle(1000)
        conn.queryOtaState(ear())
        conn.queryBootLoaderState(ear())
        idle()
        assertArrayEquals(image.readBytes(), more.image.toByteArray())
        // One completion and progress ending at 100.
        assertEquals(listOf(1, 100), listOf(heard("onCompleted").size, heard("onProgress").last()[0]))
        assertEquals(listOf(CRPOtaState.SUCCESS, CRPOtaType.NORMAL), heard("onDfuState").single())
        assertEquals(false, last("onBootLoaderState"))

        // With the ring muted this transfer gets no answers; the checks expect a second
        // onCompleted only after disconnecting, unmuting and reconnecting, with state 2.
        ring.muted = true
        conn.startOta(CRPOtaMcu.MAIN, image, ear())
        idle(1000)
        device.disconnect()
        idle()
        ring.muted = false
        device.connect()
        idle(1000)
        assertEquals(listOf(2, 2), listOf(heard("onCompleted").size, last("onConnectionStateChange")))

        // With otaGarbleAt at 700 the bootloader update fails with error 3; a path the test never
        // writes fails with error 1.
        more.otaGarbleAt = 700
        conn.startOta(CRPOtaMcu.BOOTLOADER, image, ear())
        idle(1000)
        conn.startOta(CRPOtaMcu.MAIN, File("missing.bin"), ear())
        idle()
        assertEquals(listOf(listOf(3), listOf(1)), heard("onError"))

        val server = FirmwareServer()
        // Points the firmware check at the local server on the port start returns; cleared in
        // finally so later tests do not see it.
        System.setProperty("caltenex.firmware.url", "http://127.0.0.1:${server.start()}/firmware")
        try {
            conn.checkFirmwareVersion(ear(), ring.firmware, CRPFirmwareCheckType.NORMAL)
            conn.checkFirmwareVersion(ear(), server.latest.getValue("BETA"), CRPFirmwareCheckType.BETA)
            // Replies come off the main looper, so this polls up to 51 times at 100 ms, about 5.1
            // seconds.
            for (i in 0..50) if (heard("onNewFirmwareVersion").isEmpty() || heard("onLatestVersion").isEmpty()) Thread.sleep(100)
        } finally { server.stop(); System.clearProperty("caltenex.firmware.url") }
        // The normal check must report the server's NORMAL version as new; the beta check, given
        // the latest BETA version, reports onLatestVersion once.
        assertEquals(listOf(server.latest.getValue("NORMAL"), 1), listOf(last("onNewFirmwareVersion"), heard("onLatestVersion").size))

        device.connectRestore()
        idle(1000)
        // After connectRestore and one second of looper time the ring must not be connected.
        assertTrue(!ring.connected)
    }
}
