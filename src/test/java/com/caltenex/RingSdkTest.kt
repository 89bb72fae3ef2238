package com.caltenex

import com.caltenex.ble.CRPBleClient
import com.caltenex.ble.conn.CRPBleConnection
import com.caltenex.ble.conn.bean.*
import com.caltenex.ble.conn.callback.CRPFirmwareVersionCallback
import com.caltenex.ble.conn.callback.CRPRecordingRealtimeTranslationCallback
import com.caltenex.ble.conn.listener.*
import com.caltenex.ble.conn.type.CRPHistoryDay.YESTERDAY
import com.caltenex.ble.conn.type.CRPTempType
import com.caltenex.ble.scan.bean.CRPScanDevice
import com.caltenex.ble.scan.callback.CRPScanCallback
import com.caltenex.command.TimeCommand
import com.caltenex.logger.DeviceContext
import com.caltenex.recording.SegmentManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.calvito.stubs.ring.StandInRing
import com.calvito.stubs.ring.Vital
import java.io.File

/** The SDK's jobs S1–S11 through CRPBleClient → CRPBleConnection → the stand-in ring, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class RingSdkTest : RingFixture() {
    @Test
    fun scanConnectRssiAndDisconnect() {
        connect()
        // The scan period of 12_000 is matched by idle(12_000), so the scan runs out and
        // onScanComplete fires before the checks.
        client.scanDevice(ear<CRPScanCallback>(), 12_000)
        idle(12_000)
        val found = last("onScanning") as CRPScanDevice
        assertEquals(listOf(ring.name, ring.address, ring.rssi), listOf(found.name, found.mac, found.rssi))
        // onScanComplete receives the whole list of devices found, here exactly the one ring.
        assertEquals(listOf(found), last("onScanComplete"))
        conn.setDeviceRssiListener(ear())
        conn.readDeviceRssi()
        assertEquals(ring.rssi, last("onDeviceRssi"))
        assertTrue(device.isConnected)
        device.disconnect()
        idle()
        // After disconnect the listener reports state 0, and both sides must agree the link is
        // down.
        assertEquals(0, last("onConnectionStateChange"))
        assertTrue(!ring.connected && !device.isConnected)
    }

    @Test
    fun batteryFirmwareAndTimeSync() {
        connect()
        conn.setBatteryListener(ear())
        conn.queryBattery()
        conn.queryFirmwareVersion(ear<CRPFirmwareVersionCallback>())
        conn.syncTime()
        idle()
        assertEquals(ring.battery, last("onBattery"))
        assertEquals(ring.firmware, last("onVersion"))
        // The phone clock goes through TimeCommand.toUtc8Millis and is cut to seconds. After
        // syncTime the ring's clock must be within 2 seconds of it.
        val phone = TimeCommand.toUtc8Millis(System.currentTimeMillis()) / 1000
        assertTrue(ring.timeSynced && Math.abs(ring.deviceSecs() - phone) <= 2)
    }

    @Test
    fun stepsCurrentHistoryAndDetails() {
        connect()
        conn.setStepsChangeListener(ear())
        conn.queryCurrentSteps()
        conn.queryHistorySteps(YESTERDAY)
        conn.queryHistoryStepsDetails(YESTERDAY)
        idle()
        val now = last("onCurrentSteps") as CRPStepsInfo
        assertEquals(listOf(ring.steps, ring.distance, ring.calories), listOf(now.steps, now.distance, now.calories))
        val hours = ring.hourlySteps.getValue(1).toList()
        val (day, info) = heard("onHistorySteps").single()
        // The history total must equal the sum of the hourly detail, so both queries must read the
        // same stored day.
        assertEquals(listOf(YESTERDAY, hours.sum()), listOf(day, (info as CRPStepsInfo).steps))
        assertEquals(hours, (last("onHistoryStepsDetails") as CRPStepsDetailsInfo).list)
    }

    /** Listens to the vitals with timing and history: heart rate, blood oxygen, HRV, stress and temperature. */
    private fun listenToVitals() {
        conn.setHeartRateChangeListener(ear())
        conn.setBloodOxygenChangeListener(ear())
        conn.setHrvChangeListener(ear())
        conn.setStressChangeListener(ear())
        conn.setTempChangeListener(ear())
    }

    @Test
    fun liveMeasureStartAndStop() {
        connect()
        listenToVitals()
        conn.setBloodPressureListener(ear())
        conn.startMeasureHeartRate(); conn.startMeasureBloodOxygen(); conn.startMeasureTemp()
        conn.startMeasureStress(); conn.startMeasureHrv(); conn.startMeasureBloodPressure()
        idle(1500)
        // After one start call per vital, the ring must be measuring every Vital value.
        assertEquals(Vital.values().toSet(), ring.measuring)
        val r = ring.reading
        assertEquals(r[Vital.HEART_RATE], last("onHeartRate"))
        assertEquals(r[Vital.BLOOD_OXYGEN], last("onBloodOxygen"))
        // Temperature is held in tenths, so a reading of 365 arrives as 36.5f.
        assertEquals(r[Vital.TEMPERATURE]!! / 10f, last("onMeasureComplete"))
        assertEquals(r[Vital.STRESS], last("onStressChange"))
        assertEquals(r[Vital.HRV], last("onHrv"))
        // Blood pressure comes as one call carrying the reading's BLOOD_PRESSURE value and
        // ring.diastolic.
        assertEquals(listOf(r[Vital.BLOOD_PRESSURE], ring.diastolic), heard("onBloodPressureChange").last())
        conn.stopMeasureHeartRate(); conn.stopMeasureBloodOxygen(); conn.stopMeasureTemp()
        conn.stopMeasureStress(); conn.stopMeasureHrv(); conn.stopMeasureBloodPressure()
        idle()
        // The calls heard so far are counted after the stops take effect. A further idle(3000)
        // must add none, which shows the ring stopped pushing values and not just the listeners.
        val count = heard.size
        idle(3000)
        assertEquals(emptySet<Vital>(), ring.measuring)
        assertEquals(count, heard.size)
    }

    @Test
    fun timingMeasurementOnOffAndInterval() {
        connect()
        listenToVitals()
        // The temperature timer takes no interval, and the ring records it as 1 (see the expected
        // map below).
        conn.enableTimingHeartRate(30); conn.enableTimingBloodOxygen(60); conn.enableTimingHrv(15)
        conn.enableTimingStress(45); conn.enableTimingTemp()
        conn.queryTimingHeartRateState(); conn.queryTimingBloodOxygenState(); conn.queryTimingHrvState()
        conn.queryTimingStressState(); conn.queryTimingTempState()
        idle()
        assertEquals(mapOf(Vital.HEART_RATE to 30, Vital.BLOOD_OXYGEN to 60, Vital.HRV to 15, Vital.STRESS to 45, Vital.TEMPERATURE to 1), ring.intervals)
        // The four vitals with an interval answer through onTimingInterval in query order.
        // Temperature answers instead through onTimingState with TIMING_TEMP and 1.
        assertEquals(listOf(30, 60, 15, 45), heard("onTimingInterval").map { it[0] })
        assertEquals(listOf(CRPTempType.TIMING_TEMP, 1), heard("onTimingState").last())
        conn.disableTimingHeartRate(); conn.disableTimingBloodOxygen(); conn.disableTimingHrv()
        conn.disableTimingStress(); conn.disableTimingTemp()
        conn.queryTimingHeartRateState(); conn.queryTimingTempState()
        idle()
        // Disabling sets every interval to 0, including temperature's.
        assertEquals(setOf(0), ring.intervals.values.toSet())
        assertEquals(0, last("onTimingInterval"))
        assertEquals(0, heard("onTimingState").last()[1])
    }

    @Test
    fun historyListsAndDayPages() {
        connect()
        listenToVitals()
        conn.queryHistoryHeartRate(); conn.queryHistoryBloodOxygen(); conn.queryHistoryHrv(); conn.queryHistoryStress()
        conn.queryHistoryTemp(YESTERDAY)
        conn.queryHistoryTimingHeartRate(YESTERDAY); conn.queryHistoryTimingBloodOxygen(YESTERDAY)
        conn.queryHistoryTimingHrv(YESTERDAY); conn.queryHistoryTimingStress(YESTERDAY)
        idle()
        // Each record pairs a value (first) with a time (second). The SDK's rawTime must be that
        // time multiplied by 1000.
        fun held(v: Vital) = ring.records.getValue(v)
        assertEquals(held(Vital.HEART_RATE).map { it.first }, (last("onHistoryHeartRate") as List<*>).map { (it as CRPHistoryHeartRateInfo).hr })
        assertEquals(held(Vital.HEART_RATE).map { it.second * 1000 }, (last("onHistoryHeartRate") as List<*>).map { (it as CRPHistoryHeartRateInfo).rawTime })
        assertEquals(held(Vital.BLOOD_OXYGEN).map { it.first }, (last("onHistoryBloodOxygen") as List<*>).map { (it as CRPHistoryBloodOxygenInfo).bo })
        // HRV and stress history arrive as floats, so the held integers are converted before
        // comparing.
        assertEquals(held(Vital.HRV).map { it.first.toFloat() }, (last("onHistoryHrv") as List<*>).map { (it as CRPHistoryHrvInfo).hrvValue })
        assertEquals(held(Vital.STRESS).map { it.first.toFloat() }, (last("onHistoryStressChange") as List<*>).map { (it as CRPHistoryStressInfo).stress })
        fun day(v: Vital) = ring.days.getValue(v to 1).toList()
        assertEquals(day(Vital.TEMPERATURE).map { it / 10f }, (last("onHistoryTempChange") as CRPHistoryTempInfo).tempList)
        assertEquals(day(Vital.HEART_RATE), (last("onTimingHeartRate") as CRPHeartRateInfo).hrList)
        assertEquals(day(Vital.BLOOD_OXYGEN), (last("onTimingBloodOxygen") as CRPTimingBloodOxygenInfo).list)
        assertEquals(day(Vital.HRV), (last("onTimingHrv") as CRPTimingHrvInfo).hrvList)
        assertEquals(day(Vital.STRESS), (last("onTimingStress") as CRPTimingStressInfo).list)
    }

    @Test
    fun wearState() {
        connect()
        conn.setWearStateChangeListener(ear())
        conn.queryTestWearState()
        ring.wearing = false
        conn.queryTestWearState()
        idle()
        // Replies come back in query order: true before ring.wearing is cleared, false after.
        assertEquals(listOf(true, false), heard("onWearStateChange").map { it[0] })
    }

    @Test
    fun recordingControlStreamAndTranslation() {
        connect()
        conn.setRecordingListener(ear())
        conn.setRecordingConfig(true, 90)
        conn.queryRecordingConfig()
        conn.enableRecordingStream(true)
        conn.queryRecordingStreamState()
        conn.sendRecordingRealtimeTranslationState(true, ear<CRPRecordingRealtimeTranslationCallback>())
        conn.startRecording()
        // The 2500 span lets the recording stream two seconds' worth of audio before the checks.
        idle(2500)
        val config = last("onRecordingLimitChanged") as CRPRecordingConfigInfo
        assertEquals(listOf(true, 90), listOf(config.isEnable, config.maxDuration))
        assertEquals(listOf(true, true), heard("onStreamSwitchState").map { it[0] })
        assertEquals(listOf(true, 0), heard("onRecordingRealtimeTranslation").last())
        // Index 1 of RecordingState is what a running recording reports. Index 0 is expected after
        // stopRecording below.
        assertEquals(CRPRecordingStateInfo.RecordingState.values()[1], (last("onRecordingStateChanged") as CRPRecordingStateInfo).state)
        // The first four bytes of each stream packet are stripped. Only the rest is counted as
        // audio and compared with the stored file.
        val streamed = heard("onRecordingStream").flatMap { (it[0] as ByteArray).drop(4) }
        assertEquals(2 * StandInRing.AUDIO_PER_SECOND, streamed.size)
        conn.sendRecordingRealtimeTranslation("hello ring".toByteArray())
        conn.queryRecordingState()
        idle()
        assertEquals(2, (last("onRecordingStateChanged") as CRPRecordingStateInfo).duration)
        conn.stopRecording()
        idle()
        assertEquals("hello ring", ring.translation)
        assertEquals(0, ring.recordingState)
        assertEquals(CRPRecordingStateInfo.RecordingState.values()[0], (last("onRecordingStateChanged") as CRPRecordingStateInfo).state)
        // The fixture starts with 0001.opus and 0002.opus, so the stopped recording is stored as
        // 0003.opus with exactly the streamed bytes.
        assertEquals(streamed, ring.files.getValue("0003.opus").toList())
    }

    @Test
    fun recordingStorageFileListAndDelete() {
        connect()
        conn.setRecordingListener(ear())
        conn.queryRecordingStorageInfo()
        conn.queryRecordingFileList()
        idle()
        val storage = last("onRecordingStorageInfo") as CRPRecordingStorageInfo
        // Used space is the sum of all file sizes and the count is the number of files, so the
        // storage reply must match the ring's file map.
        assertEquals(listOf(ring.capacity, ring.files.values.sumOf { it.size.toLong() }, ring.files.size),
            listOf(storage.totalSpace, storage.usedSpace, storage.fileCount))
        assertEquals(ring.files.keys.toList(), last("onRecordingFileList"))
        conn.deleteRecordingFile("0002.opus")
        idle()
        // A single delete reports true with the file's name, and the rest of the files are left in
        // place.
        assertEquals(listOf(true, "0002.opus"), heard("onDeleteResult").last())
        assertEquals(listOf("0001.opus"), ring.files.keys.toList())
        conn.deleteAllRecordingFiles()
        idle()
        // Deleting everything reports the name "ALL".
        assertEquals(listOf(true, "ALL"), heard("onDeleteResult").last())
        assertTrue(ring.files.isEmpty())
    }

    @Test
    fun downloadRecordingFileByteExact() {
        connect()
        conn.downloadRecordingFile("0001.opus", ear())
        idle(100)
        val path = heard("onTransCompleted").single()[1] as String
        // The download lands under filesDir/recording with the file's own name, must match the
        // ring's bytes exactly, and ends with progress 100.
        assertEquals(File(RuntimeEnvironment.getApplication().filesDir, "recording/0001.opus").path, path)
        assertArrayEquals(ring.files.getValue("0001.opus"), File(path).readBytes())
        assertEquals(100, heard("onTransProgress").last()[1])
    }

    @Test
    fun downloadErrorsReported() {
        connect()
        // garbleAt is set before the download starts. The test expects error code 2 for the
        // garbled transfer and code 1 for a name the ring does not hold.
        ring.garbleAt = 4500
        conn.downloadRecordingFile("0001.opus", ear())
        idle(100)
        assertEquals(listOf("0001.opus", 2), heard("onError").last())
        conn.downloadRecordingFile("none.opus", ear())
        idle(100)
        assertEquals(listOf("none.opus", 1), heard("onError").last())
    }

    @Test
    fun unreadableSegmentListKeptWhenASegmentIsAdded() {
        // DeviceContext is given the application before SegmentManager runs, and the metadata path
        // is under its filesDir.
        DeviceContext.init(RuntimeEnvironment.getApplication())
        val meta = File(RuntimeEnvironment.getApplication().filesDir, "recording/segments/7/meta.json")
        val held = """[{"sessionStart":7,"startFrame":0,"endFrame":9,"filePath":"nand_0.opus","source":"NAND"}]"""
        meta.parentFile!!.mkdirs()
        meta.writeText(held)
        // SegmentManager cannot use this content as its segment list. Adding a segment must move
        // it aside unchanged to meta.json.bad and start a new list holding only the added segment
        // (startFrame 10).
        SegmentManager().addOfflineSegment(7, 10, 19, "nand_1.opus")
        assertEquals(held, File(meta.path + ".bad").readText())
        assertEquals(listOf(10L), SegmentManager().getSegments(7).map { it.startFrame })
    }

    @Test
    fun framesSplitAcrossNotificationsAreJoined() {
        // The MTU is set before connecting, so longer replies come in several notifications that
        // the SDK must join into one frame.
        ring.mtu = 23
        connect()
        conn.setBloodOxygenChangeListener(ear())
        conn.setTempChangeListener(ear())
        conn.queryHistoryTimingBloodOxygen(YESTERDAY)
        conn.queryHistoryTemp(YESTERDAY)
        conn.queryHistoryBloodOxygen()
        idle()
        assertEquals(ring.days.getValue(Vital.BLOOD_OXYGEN to 1).toList(), (last("onTimingBloodOxygen") as CRPTimingBloodOxygenInfo).list)
        assertEquals(ring.days.getValue(Vital.TEMPERATURE to 1).map { it / 10f }, (last("onHistoryTempChange") as CRPHistoryTempInfo).tempList)
        assertEquals(3, (last("onHistoryBloodOxygen") as List<*>).size)
    }

    @Test
    fun unrequestedOrLateRepliesDroppedAndTimeoutReported() {
        connect()
        conn.setBloodOxygenChangeListener(ear())
        conn.setCommandResponseTimeoutListener(ear())
        // A reply sent while no query is pending must not reach any listener.
        ring.reply(2, 0x0B, byteArrayOf(1, 95, 0, 0, 0, 0))
        idle()
        assertTrue(heard("onHistoryBloodOxygen").isEmpty())
        // With the ring muted, the query goes unanswered and the 6000 span lets the command time
        // out under its own name.
        ring.muted = true
        conn.queryHistoryBloodOxygen()
        idle(6000)
        assertEquals("queryHistoryBloodOxygen", (last("onCommandResponseTimeout") as CRPCommandTimeoutInfo).commandName)
        // A reply arriving after the timeout is dropped like an unrequested one.
        ring.reply(2, 0x0B, byteArrayOf(1, 95, 0, 0, 0, 0))
        idle()
        assertTrue(heard("onHistoryBloodOxygen").isEmpty())
        ring.muted = false
        // An idle period follows unmuting before the next query, so that query starts with nothing
        // pending and yields exactly one callback.
        idle(6000)
        conn.queryHistoryBloodOxygen()
        idle(6000)
        assertEquals(1, heard("onHistoryBloodOxygen").size)
    }
}
