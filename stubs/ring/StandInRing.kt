/*
 * Stand-in ring: a plain simulated smart ring (the real device is not at hand here), driven through
 * Robolectric's Bluetooth shadows. It shows up in an LE scan, accepts connectGatt, offers the GATT
 * table the SDK checks, reassembles the command frames written to fdd2 and answers each from the
 * state it keeps, split into notifications by the MTU. Nothing here is the ring's firmware.
 * Commands are rows of a table keyed by group and id; more rows slot in the same way.
 */
package com.calvito.stubs.ring

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.random.Random

/** What the ring measures: live command id, timing set/query ids, history ids, day pages, value width, seed. */
/** Byte helpers of the ring's frames, here and in RingMore.kt. */
internal fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
internal fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
internal fun le(v: Int, n: Int) = le(v.toLong(), n)
/** The unsigned n-byte value at [at], little-endian unless [big]. */
internal fun u(p: ByteArray, at: Int, n: Int = 4, big: Boolean = false) =
    (0 until n).fold(0L) { acc, i -> acc or ((p[at + i].toLong() and 0xFF) shl (8 * if (big) n - 1 - i else i)) }

enum class Vital(val live: Int, val timingSet: Int, val timingQuery: Int, val history: Int, val dayQuery: Int,
                 val pages: Int, val width: Int, val base: Int, val span: Int) {
    HEART_RATE(0x09, 0x06, 0x06, 0x09, 0x0F, 2, 1, 58, 40),
    BLOOD_OXYGEN(0x0B, 0x08, 0x08, 0x0B, 0x11, 2, 1, 94, 6),
    HRV(0x0A, 0x07, 0x07, 0x0A, 0x10, 2, 1, 30, 50),
    STRESS(0x0E, 0x27, 0x2D, 0x19, 0x2F, 2, 1, 20, 60),
    TEMPERATURE(0x20, 0x0D, 0x15, 0, 0x16, 4, 2, 360, 12),
    BLOOD_PRESSURE(0x19, 0, 0, 0, 0, 0, 2, 110, 20)
}

class StandInRing(val address: String = "C0:FF:EE:00:00:01", val name: String = "Calvito Ring") {
    var rssi = -58
    var battery = 87
    var firmware = "RING-1.4.2"
    /** Largest ATT MTU the ring accepts. */
    var mtu = 512
    var wearing = true
    var steps = 6214
    var distance = 4350
    var calories = 212
    /** Steps per hour for each day (0 = today). */
    val hourlySteps = (0..6).associateWith { d -> IntArray(24) { h -> if (h in 7..21) 150 + (h * 37 + d * 11) % 400 else 0 } }
    /** Device clock: seconds of GMT+8 wall time, set by the phone's time sync. */
    var clockSecs = 0L
        private set
    private var clockAt = SystemClock.uptimeMillis()
    var timeSynced = false
        private set
    /** What a measurement of each vital reads now (temperature in tenths of a degree). */
    val reading = mutableMapOf(Vital.HEART_RATE to 72, Vital.BLOOD_OXYGEN to 97, Vital.HRV to 48,
        Vital.STRESS to 35, Vital.TEMPERATURE to 366, Vital.BLOOD_PRESSURE to 118)
    var diastolic = 76
    val measuring = mutableSetOf<Vital>()
    /** Timing measurement interval in minutes, 0 = off (temperature: 1 = on). */
    val intervals = mutableMapOf<Vital, Int>()
    /** Measured records (value, device seconds), newest last. */
    val records = mutableMapOf<Vital, MutableList<Pair<Int, Long>>>()
    /** Timing history per vital and day (0 = today): 48 half-hour values for HRV and stress, else 288 five-minute ones. */
    val days = mutableMapOf<Pair<Vital, Int>, IntArray>()

    /** Recording: 0 idle, 1 recording, 2 paused. */
    var recordingState = 0
        private set
    var recordingEnabled = true
    var maxMinutes = 60
    var streaming = false
    var translating = false
    var translation = ""
        private set
    private var recordingStart = 0L
    private var audio = ByteArrayOutputStream()
    private var recorded = 0
    val files = linkedMapOf<String, ByteArray>()
    val capacity = 64L * 1024 * 1024
    /** A download byte the link garbles (offset in the file), -1 = a clean link. */
    var garbleAt = -1
    /** When set, the ring stops answering, as one out of reach would. */
    var muted = false

    var connected = false
        private set
    private lateinit var manager: BluetoothManager
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var linkMtu = 23
    private var inbound: ByteArray? = null
    private val sent = mutableMapOf<String, Int>()
    private val main = Handler(Looper.getMainLooper())
    private val rows = HashMap<Int, (ByteArray) -> Unit>()
    private val chars = HashMap<Int, BluetoothGattCharacteristic>()
    private val services = listOf(
        service(0xfdda, 0xfdd1 to (PROPERTY_READ or PROPERTY_NOTIFY), 0xfdd2 to (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE),
            0xfdd3 to PROPERTY_NOTIFY, 0xfdd5 to PROPERTY_WRITE_NO_RESPONSE, 0xfdd6 to PROPERTY_NOTIFY),
        service(0x180f, 0x2a19 to (PROPERTY_READ or PROPERTY_NOTIFY)),
        service(0x180d, 0x2a37 to PROPERTY_NOTIFY))
    private val ticker = object : Runnable {
        override fun run() { tick(); main.postDelayed(this, 1000) }
    }

    init {
        for (v in Vital.values()) if (v.pages > 0) for (d in 0..6)
            days[v to d] = IntArray(if (v == Vital.HRV || v == Vital.STRESS) 48 else 288) { v.base + (it * 7 + d * 13) % v.span }
        for (v in listOf(Vital.HEART_RATE, Vital.BLOOD_OXYGEN, Vital.HRV, Vital.STRESS))
            records[v] = MutableList(3) { (v.base + it * 3) to 1_750_000_000L + it * 3600 }
        files["0001.opus"] = Random(1).nextBytes(5000)
        files["0002.opus"] = Random(2).nextBytes(1200)
        recorded = files.size
        table()
    }

    /** The rows of RingMore.kt and the state they keep. */
    val more = RingMore(this)

    private fun table() {
        row(1, 0x01) { clockSecs = u(it, 0); clockAt = SystemClock.uptimeMillis(); timeSynced = true }
        row(3, 0x03) { reply(3, 0x03, firmware.toByteArray()) }
        row(2, 0x0D) {
            val s = hourlySteps.getValue(it[0].toInt()).sum().toLong()
            reply(2, 0x0D, it.copyOf(1) + le(s, 4) + le(s * 7 / 10, 4) + le(s / 25, 4))
        }
        row(2, 0x12) { reply(2, 0x12, it.copyOf(1) + hourlySteps.getValue(it[0].toInt()).flatMap { h -> le(h.toLong(), 2).toList() }) }
        row(3, 0x07) { reply(3, 0x07, bytes(if (wearing) 1 else 0)) }
        for (v in Vital.values()) {
            row(1, v.live) { if (it.isNotEmpty() && it[0].toInt() != 0) measuring += v else measuring -= v }
            if (v.timingSet == 0) continue
            row(1, v.timingSet) { intervals[v] = it.firstOrNull()?.toInt()?.and(0xFF) ?: 0 }
            row(2, v.timingQuery) {
                val n = intervals[v] ?: 0
                reply(2, v.timingQuery, if (v == Vital.TEMPERATURE) bytes(n, 2) else bytes(n))
            }
            if (v.history != 0) row(2, v.history) {
                val list = records[v]?.takeLast(20) ?: return@row
                reply(2, v.history, bytes(list.size) + list.flatMap { (x, t) -> (bytes(x) + le(t, 4)).toList() })
            }
            row(2, v.dayQuery) {
                val values = days[v to it[0].toInt()] ?: return@row
                replyPage(2, v.dayQuery, it, values, values.size / v.pages, v.width)
            }
        }
        row(10, 0x0B) { reply(10, 0x0B, bytes(1)) }
        row(10, 0x00) { reply(10, 0x00, recordingStatus()) }
        row(10, 0x01) { setRecording(it[0].toInt()) }
        row(10, 0x0A) { recordingEnabled = it[0].toInt() != 0; maxMinutes = u(it, 1, 2).toInt() }
        row(10, 0x09) { reply(10, 0x09, bytes(if (recordingEnabled) 1 else 0) + le(maxMinutes.toLong(), 2)) }
        row(10, 0x07) { streaming = it.firstOrNull()?.toInt() == 1; reply(10, 0x07, bytes(if (streaming) 1 else 0)) }
        row(10, 0x06) { reply(10, 0x06, bytes(if (streaming) 1 else 0)) }
        row(10, 0x0C) {
            when (it[0].toInt()) {
                0 -> reply(10, 0x0C, bytes(0, if (translating) 1 else 0, 0))
                1 -> { translating = it.getOrNull(1)?.toInt() == 1; reply(10, 0x0C, bytes(1, if (translating) 1 else 0, 0)) }
                2 -> translation += String(it, 1, it.size - 1)
            }
        }
        row(10, 0x02) {
            val used = files.values.sumOf { it.size.toLong() }
            reply(10, 0x02, le(capacity, 4) + le(used, 4) + le(files.size.toLong(), 2) + bytes(2, 1, 1, 0, 15)) // Opus, 16 kHz, 16 bit, mono; 15-byte names
        }
        row(10, 0x03) {
            val pages = files.keys.chunked(10).ifEmpty { listOf(emptyList()) }
            pages.forEachIndexed { i, names ->
                reply(10, 0x03, bytes(pages.size, i, names.size) + names.flatMap { name15(it).toList() })
            }
        }
        row(10, 0x04) {
            val all = it.all { b -> b == 0xFF.toByte() }
            val ok = if (all) { files.clear(); true } else files.remove(name(it, 0)) != null
            reply(10, 0x04, bytes(if (ok) 1 else 0) + it.copyOf(15))
        }
        row(10, 0x05) { transfer(it) }
    }

    /** Download protocol: 1 size, 2 a chunk (info frame, then the bytes on fdd6), 3 checksum, 4 end. */
    private fun transfer(p: ByteArray) {
        when (p[0].toInt()) {
            1 -> reply(10, 0x05, bytes(1) + le(files[name(p, 1)]?.size?.toLong() ?: 0xFFFFFFFFL, 4) + p.copyOfRange(1, 16))
            2 -> {
                val name = name(p, 9)
                val file = files[name] ?: return
                val off = u(p, 1).toInt()
                val data = file.copyOfRange(off, minOf(file.size, off + u(p, 5).toInt()))
                sent[name] = crc16(data, if (off == 0) 0xFDDA else sent[name] ?: 0xFDDA)
                if (garbleAt in off until off + data.size) data[garbleAt - off] = (data[garbleAt - off] + 1).toByte()
                reply(10, 0x05, bytes(2) + le(data.size.toLong(), 4) + p.copyOfRange(9, 24))
                data.asIterable().chunked(linkMtu - 3).forEach { notify(0xfdd6, it.toByteArray()) }
            }
            3 -> {
                val ok = sent.remove(name(p, 3)) == u(p, 1, 2, big = true).toInt()
                reply(10, 0x05, bytes(3, if (ok) 1 else 0) + p.copyOfRange(3, 18))
            }
            4 -> reply(10, 0x05, bytes(3, 0) + p.copyOfRange(2, 17))
        }
    }

    private fun setRecording(state: Int) {
        if (state == 1 && recordingState == 0) { recordingStart = deviceSecs(); audio = ByteArrayOutputStream() }
        if (state == 0 && recordingState != 0) files["%04d.opus".format(++recorded)] = audio.toByteArray()
        recordingState = state
        reply(10, 0x00, recordingStatus())
    }

    private fun recordingStatus(): ByteArray {
        val secs = if (recordingState == 0) 0 else audio.size() / AUDIO_PER_SECOND
        return bytes(recordingState) + le(secs.toLong(), 4) + le(recordingStart, 4) + le(recordingStart, 4)
    }

    /** Once a second while connected: running measurements report, a recording grows and streams. */
    private fun tick() {
        for (v in measuring) {
            val x = reading.getValue(v)
            records.getOrPut(v) { mutableListOf() } += x to deviceSecs()
            reply(1, v.live, if (v == Vital.BLOOD_PRESSURE) bytes(x, diastolic) else le(x.toLong(), v.width))
        }
        if (recordingState == 1) {
            val chunk = Random(audio.size()).nextBytes(AUDIO_PER_SECOND)
            audio.write(chunk)
            if (streaming) reply(10, 0x08, le(deviceSecs(), 4) + chunk)
        }
    }

    fun deviceSecs() = clockSecs + (SystemClock.uptimeMillis() - clockAt) / 1000

    /** Shows the ring to the phone: Bluetooth on, the ring in LE scans, connectGatt reaching it. */
    fun placeInRange(context: Context) {
        manager = context.getSystemService(BluetoothManager::class.java)!!
        val adapter = manager.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()))
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = Link(shadow.gattCallback)
        shadow.setGattCallback(link)
        services.forEach { s -> shadow.addDiscoverableService(s); s.characteristics.forEach(shadow::allowCharacteristicNotification) }
        chars.values.forEach { it.value = readValue(it) }
        main.post { shadow.notifyConnection(address) }
        this.gatt = gatt
        app = link.app
    }

    /** Stands between the GATT and the SDK's callback: sees writes, answers reads, bounds the MTU. */
    private inner class Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            connected = state == BluetoothGatt.STATE_CONNECTED
            main.removeCallbacks(ticker)
            if (connected) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, state, g.device)
                main.postDelayed(ticker, 1000)
            } else { ShadowBluetoothManager.reset(); measuring.clear(); linkMtu = 23 }
            app.onConnectionStateChange(g, status, state)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            linkMtu = minOf(mtu, this@StandInRing.mtu)
            app.onMtuChanged(g, linkMtu, status)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onReadRemoteRssi(g: BluetoothGatt, r: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) {
            c.value = readValue(c)
            app.onCharacteristicRead(g, c, c.value, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid == uuid(0xfdd2)) receive(c.value)
            app.onCharacteristicWrite(g, c, status)
        }
    }

    private fun readValue(c: BluetoothGattCharacteristic) = when (c.uuid) {
        uuid(0x2a19) -> bytes(battery)
        uuid(0xfdd1) -> le(steps.toLong(), 4) + le(distance.toLong(), 4) + le(calories.toLong(), 4)
        else -> ByteArray(0)
    }

    /** Joins written chunks into a frame by its FD DA header and length, then runs its row. */
    private fun receive(chunk: ByteArray) {
        val frame = if (chunk.size >= 6 && chunk[0] == 0xFD.toByte() && chunk[1] == 0xDA.toByte()) chunk
            else (inbound ?: return) + chunk
        val length = (frame[2].toInt() and 1 shl 8) or (frame[3].toInt() and 0xFF)
        inbound = if (frame.size < length) frame else null
        if (frame.size < length || muted) return
        rows[key(frame[4].toInt(), frame[5].toInt())]?.invoke(frame.copyOfRange(6, length))
    }

    /** Sends one frame on fdd3 as a run of notifications of at most MTU - 3 bytes. */
    fun reply(group: Int, id: Int, payload: ByteArray) {
        val length = 6 + payload.size
        val frame = bytes(0xFD, 0xDA, 0x10 or (length shr 8), length, group, id) + payload
        frame.asIterable().chunked(linkMtu - 3).forEach { notify(0xfdd3, it.toByteArray()) }
    }

    /** Page p[1] of a day's values (day, index, values), [per] values of [width] bytes each. */
    internal fun replyPage(group: Int, id: Int, p: ByteArray, values: IntArray, per: Int, width: Int) =
        reply(group, id, p.copyOf(2) + (p[1] * per until (p[1] + 1) * per).flatMap { le(values[it].toLong(), width).toList() })

    internal fun notify(id: Int, value: ByteArray) {
        val c = chars.getValue(id)
        main.post {
            val g = gatt ?: return@post
            if (connected) { c.value = value; app?.onCharacteristicChanged(g, c, value) }
        }
    }

    internal fun row(group: Int, id: Int, action: (ByteArray) -> Unit) { rows[key(group, id)] = action }
    private fun key(group: Int, id: Int) = (group and 0xFF shl 8) or (id and 0xFF)

    private fun service(id: Int, vararg characteristics: Pair<Int, Int>) =
        BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((cid, props) in characteristics) {
                val c = BluetoothGattCharacteristic(uuid(cid), props,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
                if (props and PROPERTY_NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                addCharacteristic(c)
                chars[cid] = c
            }
        }

    companion object {
        const val AUDIO_PER_SECOND = 160

        fun uuid(id: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))

        /** CRC-16/CCITT (polynomial 0x1021, MSB first), continued from crc. */
        fun crc16(data: ByteArray, crc: Int): Int {
            var c = crc
            for (b in data) {
                c = c xor (b.toInt() and 0xFF shl 8)
                repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x1021 else c shl 1 }
                c = c and 0xFFFF
            }
            return c
        }

        private fun name15(name: String) = name.toByteArray().copyOf(15)
        private fun name(p: ByteArray, at: Int) = String(p, at, 15).trimEnd('\u0000')
    }
}
