/*
 * More rows of the stand-in ring (StandInRing's table dispatches to them): sleep, alarms, goals and
 * reminders, display and device settings, camera/remote/SOS/find, binding and identity, calibration
 * and factory tests, training, physical strength and voltage, GoMore, flash log and firmware upgrade.
 * Each command sets or reads the state kept here; nothing here is the ring's firmware.
 */
package com.calvito.stubs.ring

import java.io.ByteArrayOutputStream

/** One night: id (or day), start and end in device seconds, deep/light/awake minutes, a stage per minute. */
class Sleep(val id: Int, val start: Long, val end: Long, val deep: Int, val light: Int, val awake: Int) {
    val stages get() = List(((end - start) / 60).toInt()) { m -> if (m < deep) 2 else if (m < deep + light) 1 else 0 }
}

class RingMore(private val ring: StandInRing) {
    /** Sleep of each day (0 = today), and the state: 0 awake, 1 asleep, then the stage. */
    val sleeps = (0..6).map { d -> val s = 1_750_000_000L - d * 86_400; Sleep(d, s, s + 7 * 3600, 90 + d, 280 - d, 50) }
    var asleep = 1
    var chronotype = 2
    /** Alarms by id: [id, enable, repeat type, hour, minute, date hi, date lo, week]. */
    val alarms = sortedMapOf<Int, ByteArray>()
    /** Settings the phone wrote, by the query that reads them back. */
    val settings = hashMapOf(0x0229 to bytes(10), 0x022A to bytes(3), 0x022C to bytes(2, 0, 1), 0x0222 to bytes(0), 0x0227 to bytes(1),
        0x0202 to ByteArray(12), 0x0203 to ByteArray(14), 0x0204 to ByteArray(5), 0x0500 to bytes(0, 1, 0), 0x0900 to bytes(1, 2))
    val supportedDisplay = bytes(0, 1, 2, 3, 4, 6)
    val messageTypes = bytes(0, 1, 2, 4, 7)
    var userInfo = ByteArray(0)
    var lightDisplay = ByteArray(0)
    var lightEffect = 0
    var lightOn = false
    var lastMessage = -1
    var goalsComplete = ByteArray(0)
    var shutter = false
    var remote = mutableMapOf("open" to 0, "type" to 0, "press" to 0)
    var screen = Pair(0, 0)
    var sos = false
    var finding = false
    var boundUser: String? = null
    var pin: String? = null
    var activation = 0
    var activationCode = 0L
    var activatedAt = 0L
    var bonded = true
    var bindingReminders = 0
    var restarts = 3
    var poweredOff = false
    var calibration = ByteArray(8) { -1 }
    var leakage = ByteArray(4) { -1 }
    /** Factory tests the ring offers, and how each went (1 = passed). */
    val tests = bytes(1, 1, 1, 0, 1)
    val testResults = bytes(1, 1, 0, 1)
    /** Accelerometer samples (x, y, z) the ring streams while it tests itself. */
    val accel = listOf(Triple(12, -980, 35), Triple(-40, -1010, 20), Triple(5, -995, -60))
    /** Optical (PPG) samples of the GoMore test record that follows them. */
    val ppg = List(8) { 1000f + it * 12.5f }
    /** Training: state [type, state], supported types, past trainings (start secs, type). */
    var training = bytes(0, 0)
    var trainingGoals = ByteArray(0)
    val trainingTypes = bytes(0, 1, 2, 5, 9, 130)
    val trainings = listOf(1_749_990_000L to 1, 1_750_020_000L to 5)
    /** Heart rate each ten seconds of each training (by its place in the list, the id the phone asks for). */
    val trainingHeartRates = trainings.indices.map { i -> List(150) { 95 + (it * 5 + i * 3) % 70 } }
    val actions = (0..6).associateWith { d -> IntArray(1440) { (it * 3 + d) % 120 } }
    var strength = 723
    val strengths = (0..6).associateWith { d -> IntArray(48) { 40 + (it + d) % 50 } }
    /** Voltage (mV) and a second value for each ten minutes of a day. */
    val voltages = (0..6).associateWith { d -> IntArray(288) { 3700 + (it + d) % 200 } }
    /** GoMore. */
    var gomoreKey: String? = null
    val euid = bytes(0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE, 0xF0)
    var gomoreVersion = "GM-2.3.1"
    val gomoreLog = ByteArray(300) { (it * 7).toByte() }
    var osa = false
    val osaInput = bytes(3, 1, 2)
    val osaOutput = Triple(4, 2, 11)
    var respiratory = (0..6).associateWith { d -> 12.5f + d to 17.0f + d }
    val energy = Triple(1.25f, 310.5f, 1820.0f)
    var menstrual = false
    var monitorFrom = 0L
    val periods = mutableListOf<Long>()
    /** Flash log: what it holds, busy while exporting (an export asked for then is refused). */
    var flashLog = ByteArray(900) { (it % 251).toByte() }
    var flashBusy = false
    /** Firmware upgrade: 0 idle, 1 upgrading, 2 done, 3 failed; which chip; the image as received. */
    var otaState = 0
    var otaMcu = 0
    var otaSize = 0
    val image = ByteArrayOutputStream()
    var bootloader = false
    /** An image byte the link garbles (offset), -1 = a clean link. */
    var otaGarbleAt = -1

    init {
        for ((set, query) in listOf(0x0124 to 0x0229, 0x0125 to 0x022A, 0x0117 to 0x0222, 0x0122 to 0x0227,
                0x0102 to 0x0202, 0x0103 to 0x0203, 0x0104 to 0x0204, 0x0501 to 0x0500, 0x0126 to 0x022C))
            ring.row(set shr 8, set and 0xFF) { settings[query] = it }
        for (query in listOf(0x0229, 0x022A, 0x0222, 0x0227, 0x0202, 0x0203, 0x0204, 0x0500, 0x022C))
            ring.row(query shr 8, query and 0xFF) { reply(query, settings.getValue(query)) }
        ring.row(2, 0x2B) { reply(0x022B, bytes(supportedDisplay.size) + supportedDisplay) }
        ring.row(9, 0x00) {
            if (it[0].toInt() == 0) settings[0x0900] = it else reply(0x0900, bytes(1, settings.getValue(0x0900)[1].toInt()))
        }
        ring.row(1, 0x00) { userInfo = it }
        ring.row(3, 0x1F) {
            when (it[0].toInt()) {
                3 -> lightDisplay = it.copyOfRange(1, it.size)
                0 -> lightEffect = it[1].toInt()
                1 -> lightOn = it[1].toInt() != 0
                2 -> reply(0x031F, bytes(2, if (lightOn) 1 else 0))
            }
        }
        ring.row(1, 0x12) { lastMessage = it[0].toInt() }
        ring.row(2, 0x1D) { reply(0x021D, messageTypes) }
        ring.row(3, 0x09) { goalsComplete = it }
        sleepRows()
        alarmRows()
        controlRows()
        identityRows()
        testRows()
        trainingRows()
        gomoreRows()
        flashRows()
        otaRows()
    }

    private fun sleepRows() {
        ring.row(2, 0x0E) { reply(0x020E, record(sleeps[it[0].toInt()])) }
        ring.row(7, 0x04) { reply(0x0704, bytes(sleeps.size) + sleeps.flatMap { s -> record(s).toList() }) }
        ring.row(7, 0x05) { val s = sleeps[it[0].toInt()]; reply(0x0705, bytes(s.id) + s.stages.map(Int::toByte)) }
        ring.row(7, 0x06) { reply(0x0706, record(sleeps[it[0].toInt()])) }
        ring.row(7, 0x07) { reply(0x0707, bytes(chronotype)) }
        ring.row(2, 0x30) { reply(0x0230, bytes(asleep)) }
        ring.row(7, 0x0A) { reply(0x070A, bytes(asleep, if (asleep == 0) 0 else 2)) }
        ring.row(7, 0x0B) { val was = asleep; asleep = 0; reply(0x070B, bytes(was)) }
    }

    private fun record(s: Sleep) = bytes(s.id) + le(s.start, 4) + le(s.end, 4) + le(s.deep.toLong(), 2) + le(s.light.toLong(), 2) + le(s.awake.toLong(), 2)

    private fun alarmRows() = ring.row(9, 0x01) {
        when (it[0].toInt()) {
            0 -> alarms[it[1].toInt()] = it.copyOfRange(1, 9)
            1 -> alarms.remove(it[1].toInt())
            2 -> alarms.clear()
            3 -> reply(0x0901, bytes(3, alarms.size) + alarms.values.flatMap { a -> a.toList() })
        }
    }

    private fun controlRows() {
        ring.row(1, 0x21) { shutter = it.firstOrNull()?.toInt() == 1 }
        ring.row(2, 0x26) { reply(0x0226, bytes(if (shutter) 1 else 0)) }
        ring.row(1, 0x0F) { remote["open"] = it[0].toInt() }
        ring.row(1, 0x23) { remote["open"] = it[0].toInt() }
        ring.row(1, 0x10) { remote["type"] = it[0].toInt() }
        ring.row(1, 0x11) { screen = u(it, 1, 2).toInt() to u(it, 3, 2).toInt() }
        ring.row(2, 0x1A) { reply(0x021A, bytes(remote.getValue("press"), remote.getValue("type"))) }
        ring.row(2, 0x28) { reply(0x0228, bytes(remote.getValue("open"), remote.getValue("type"))) }
        ring.row(1, 0x16) { sos = it.firstOrNull()?.toInt() == 1 }
        ring.row(2, 0x20) { reply(0x0220, bytes(if (sos) 1 else 0)) }
        ring.row(9, 0x02) { finding = it.firstOrNull()?.toInt() == 1 }
    }

    /** The wearer presses the ring's shutter (camera) or remote-control button. */
    fun press() = if (shutter) reply(0x0317, ByteArray(0)) else { remote["press"] = 1; reply(0x021A, bytes(1, remote.getValue("type"))) }

    private fun identityRows() {
        ring.row(1, 0x28) {
            val id = if (it.size > 2) String(it, 2, it[1].toInt()) else null
            when (it[0].toInt()) {
                0 -> reply(0x0128, bytes(0, if (boundUser != null) 1 else 0))
                1 -> { val ok = boundUser == null || boundUser == id; if (ok) boundUser = id; reply(0x0128, bytes(1, if (ok) 0 else 1)) }
                -1 -> { val ok = boundUser == id; if (ok) boundUser = null; reply(0x0128, bytes(0xFF, if (ok) 0 else 1)) }
            }
        }
        ring.row(1, 0x29) {
            when (it[0].toInt()) {
                0 -> reply(0x0129, bytes(0, if (pin != null) 1 else 0))
                1 -> { pin = String(it, 2, it[1].toInt()); reply(0x0129, bytes(1, 0)) }
                -1 -> { val ok = pin != null; pin = null; reply(0x0129, bytes(0xFF, if (ok) 0 else 1)) }
                2 -> { pin = null; boundUser = null; alarms.clear() }
            }
        }
        ring.row(5, 0x06) { activation = it[0].toInt(); activationCode = u(it, 1, 8); activatedAt = ring.deviceSecs() }
        ring.row(5, 0x07) { reply(0x0507, bytes(activation) + le(activatedAt, 4)) }
        ring.row(5, 0x08) { activation = 0; activationCode = 0; activatedAt = 0 }
        ring.row(1, 0x14) { bonded = false }
        ring.row(3, 0x16) { bindingReminders++ }
        ring.row(3, 0x00) { alarms.clear(); boundUser = null; pin = null }
        ring.row(3, 0x0E) { restarts++ }
        ring.row(3, 0x0D) { reply(0x030D, le(restarts.toLong(), 2)) }
        ring.row(3, 0x01) { poweredOff = true }
    }

    private fun testRows() {
        ring.row(6, 0x0C) { calibration = ByteArray(8) { i -> (40 + i).toByte() }; reply(0x060C, calibration) }
        ring.row(6, 0x0D) { reply(0x060D, calibration) }
        ring.row(6, 0x0E) {
            if (it[0].toInt() == 0) leakage = bytes(12, 9, 14, 11)
            reply(0x060E, bytes(it[0].toInt()) + leakage)
        }
        ring.row(6, 0x0B) {
            if (it[0].toInt() == 1) reply(0x060B, bytes(1) + tests)
            else {
                reply(0x5B01, accel.flatMap { (x, y, z) -> (le(x, 2) + le(y, 2) + le(z, 2)).toList() }.toByteArray())
                gomoreTest()
                reply(0x060B, bytes(3) + testResults); reply(0x060B, bytes(4) + le(ring.deviceSecs(), 4)); reply(0x060B, bytes(2, 2))
            }
        }
        ring.row(6, 0x08) { reply(0x0608, bytes(2) + le(if (ring.wearing) 0 else 1, 1) + le(7, 2)) }
        ring.row(2, 0x18) { reply(0x0218, bytes(if (ring.measuring.isEmpty()) 0 else 1)) }
    }

    /** A GoMore test record (frames 7 with AA BB CC DD): time header, PPG, x acceleration, summary. */
    private fun gomoreTest() {
        val magic = bytes(0xBB, 0xCC, 0xDD)
        val now = ring.deviceSecs()
        reply(0x07AA, magic + bytes(0) + le(now, 4) + le(480, 2))
        reply(0x07AA, magic + bytes(1) + ppg.flatMap { f(it).toList() })
        reply(0x07AA, magic + bytes(3) + accel.flatMap { f(it.first.toFloat()).toList() })
        reply(0x07AA, magic + bytes(6, 1, ppg.size, accel.size) + f(12f) + f(ring.reading.getValue(Vital.HEART_RATE).toFloat()) + f(0f) +
            f(ring.steps.toFloat()) + f(ring.calories.toFloat()) + bytes(0, 0, 0, 1) + le(now - 3600, 4) + le(now, 4) + le(60, 2) +
            bytes(0, if (ring.wearing) 1 else 0, 0))
    }

    private fun trainingRows() {
        ring.row(1, 0x0C) { training = bytes(it[0].toInt(), 1); trainingGoals = it.copyOfRange(1, it.size) }
        ring.row(2, 0x17) { reply(0x0217, training) }
        ring.row(2, 0x0C) { reply(0x020C, bytes(trainingTypes.size) + trainingTypes) }
        ring.row(2, 0x14) {
            val id = it.getOrNull(1)?.toInt() ?: 0
            val (start, type) = trainings.getOrNull(id) ?: (0L to 0)
            val hrs = trainingHeartRates.getOrNull(id).orEmpty()
            when (it[0].toInt()) {
                0 -> reply(0x0214, bytes(1) + trainings.flatMap { (t, type) -> (le(t, 4) + bytes(type)).toList() })
                2 -> reply(0x0214, bytes(3, id) + le(start, 4) + le(start + hrs.size * 10, 4) + le(hrs.size * 10, 2) + bytes(0, type) +
                    le(hrs.size * 2, 4) + le(hrs.size * 3, 4) + le(hrs.size / 2, 2) + le(1, 2) + le(5000, 4))
                4 -> {
                    val from = u(it, 2, 2).toInt()
                    val chunk = hrs.drop(from).take(100)
                    val next = if (from + chunk.size >= hrs.size) 0xFFFF else from + chunk.size
                    reply(0x0214, bytes(5, id) + le(next, 2) + chunk.map(Int::toByte))
                }
            }
        }
        ring.row(7, 0x08) { reply(0x0708, trainings.flatMap { (t, _) -> le(t, 4).toList() }.toByteArray()) }
        ring.row(7, 0x09) {
            val id = it[0].toInt()
            val (start, type) = trainings[id]
            val hrs = trainingHeartRates[id]
            reply(0x0709, bytes(id) + le(type, 4) + le(start, 4) + le(start + hrs.size * 10, 4) + le(hrs.size * 2, 4) +
                le(hrs.size / 2, 4) + le(hrs.average().toInt(), 4))
        }
        ring.row(7, 0x15) {
            val id = it[0].toInt()
            val zones = trainingHeartRates[id].groupingBy { hr -> minOf(4, maxOf(0, (hr - 95) / 14)) }.eachCount()
            reply(0x0715, bytes(id) + (0..4).flatMap { z -> le(zones[z] ?: 0, 2).toList() })
        }
        ring.row(7, 0x14) {
            val page = trainingHeartRates[it[0].toInt()].drop(it[1].toInt() and 0xFF).take(60)
            reply(0x0714, bytes(it[0].toInt(), it[1].toInt(), page.size) + page.map(Int::toByte))
        }
        ring.row(2, 0x13) { ring.replyPage(2, 0x13, it, actions.getValue(it[0].toInt()), 180, 1) }
        ring.row(7, 0x0C) { reply(0x070C, le(strength.toLong(), 2)) }
        ring.row(7, 0x0E) { reply(0x070E, it.copyOf(2) + strengths.getValue(it[0].toInt()).map(Int::toByte)) }
        ring.row(2, 0x1B) {
            val day = it[0].toInt()
            val page = it[1].toInt()
            val v = voltages.getValue(day)
            reply(0x021B, bytes(day, page) + (page * 36 until page * 36 + 36).flatMap { i -> (le(v[i].toLong(), 2) + le(i.toLong(), 2)).toList() })
        }
    }

    private fun gomoreRows() {
        ring.row(7, 0x00) { reply(0x0700, bytes(1, 2)) }
        ring.row(7, 0x01) { reply(0x0701, bytes(if (gomoreKey != null) 1 else 0)) }
        ring.row(7, 0x02) { reply(0x0702, euid) }
        ring.row(7, 0x03) { gomoreKey = String(it); reply(0x0703, bytes(1)) }
        ring.row(7, 0x0D) { reply(0x070D, gomoreVersion.toByteArray()) }
        ring.row(7, 0xFF) {
            gomoreLog.asIterable().chunked(100).forEach { c -> reply(0x07FF, c.toByteArray()) }
            reply(0x07FF, ByteArray(0))
        }
        ring.row(7, 0x0F) {
            when (it[0].toInt()) {
                1 -> osa = it[1].toInt() != 0
                0 -> reply(0x070F, bytes(0, if (osa) 1 else 0) + le(ring.deviceSecs(), 4))
                2 -> reply(0x070F, bytes(2) + osaInput)
                3 -> reply(0x070F, bytes(3, osaOutput.first, osaOutput.second, osaOutput.third) + f(91.5f) + f(95.25f) + le(340, 2))
            }
        }
        ring.row(7, 0x10) {
            val day = if (it[0].toInt() == 1) it[1].toInt() else 0
            val (min, max) = respiratory.getValue(day)
            reply(0x0710, (if (it[0].toInt() == 1) bytes(1, day) else bytes(0)) + f(min) + f(max))
        }
        ring.row(7, 0x11) { reply(0x0711, bytes(0) + f(energy.first) + f(energy.second) + f(energy.third)) }
        ring.row(7, 0x12) {
            when (it[0].toInt()) {
                1 -> menstrual = it[1].toInt() != 0
                0 -> reply(0x0712, bytes(0, if (menstrual) 1 else 0))
                2 -> { monitorFrom = u(it, 1, 4); reply(0x0712, bytes(2, 1)) }
                4 -> periods += u(it, 1, 4)
                3 -> reply(0x0712, bytes(3, periods.size) + periods.flatMap { p -> le(p, 4).toList() })
                5 -> reply(0x0712, if (periods.size < 2) bytes(5, 0, periods.size) else bytes(5, 1) + prediction())
                6 -> if (periods.size >= 2) reply(0x0712, bytes(6) + prediction())
            }
        }
    }

    /** Average cycle and duration (days), then five next starts and ends, from the periods recorded. */
    fun prediction(): ByteArray {
        val cycle = (periods.last() - periods.first()) / (periods.size - 1)
        val starts = (1..5).map { periods.last() + it * cycle }
        return le(cycle / 86_400, 4) + le(5, 4) + starts.flatMap { le(it, 4).toList() } + starts.flatMap { le(it + 5 * 86_400, 4).toList() }
    }

    private fun flashRows() {
        ring.row(12, 0x00) { reply(0x0C00, bytes(if (flashBusy) 1 else 0) + le(flashLog.size.toLong(), 4) + le(4096, 4)) }
        ring.row(12, 0x01) {
            if (flashBusy) return@row reply(0x0C01, bytes(1) + le(0, 4))
            flashBusy = true
            reply(0x0C01, bytes(0) + le(flashLog.size.toLong(), 4))
            flashLog.asIterable().chunked(20).forEach { c -> ring.notify(0xfdd6, c.toByteArray()) }
            reply(0x0C02, bytes(0) + le(flashLog.size.toLong(), 4))
            flashBusy = false
        }
        ring.row(12, 0x03) { flashLog = ByteArray(0); reply(0x0C03, bytes(0)) }
        ring.row(12, 0x04) {
            val minutes = u(it, 0, 2)
            val lines = (0 until minutes).joinToString("") { m -> "t=${ring.deviceSecs() - m * 60} mode=${it[2]}\n" }.toByteArray()
            flashLog += lines
            reply(0x0C04, bytes(0) + le(lines.size.toLong(), 4) + le(flashLog.size.toLong(), 4))
        }
    }

    private fun otaRows() {
        ring.row(4, 0x00) { reply(0x0400, bytes(otaState, otaMcu)) }
        ring.row(4, 0x04) { reply(0x0404, bytes(0, if (bootloader) 1 else 0)) }
        ring.row(4, 0x01) {
            when (it[0].toInt()) {
                0 -> { otaMcu = it[1].toInt(); otaSize = u(it, 2, 4).toInt(); image.reset(); otaState = 1; ack(0, 0) }
                1 -> {
                    if (u(it, 1, 4).toInt() != image.size()) return@row ack(1, 2)
                    val data = it.copyOfRange(5, it.size)
                    if (otaGarbleAt - image.size() in data.indices) data[otaGarbleAt - image.size()] = (data[otaGarbleAt - image.size()] + 1).toByte()
                    image.write(data)
                    ack(1, 0)
                }
                2 -> {
                    val ok = image.size() == otaSize && StandInRing.crc16(image.toByteArray(), 0xFDDA) == u(it, 1, 2, big = true).toInt()
                    otaState = if (ok) 2 else 3
                    ack(2, if (ok) 0 else 3)
                }
            }
        }
    }

    private fun ack(op: Int, status: Int) = reply(0x0401, bytes(op, status) + le(image.size().toLong(), 4))

    private fun reply(key: Int, payload: ByteArray) = ring.reply(key shr 8, key and 0xFF, payload)

    companion object {
        private fun f(v: Float) = le(java.lang.Float.floatToIntBits(v).toLong(), 4)
    }
}
