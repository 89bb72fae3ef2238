/*
 * Example of the ring SDK, run under Robolectric against the stand-in ring (StandInRing): scans,
 * connects, reads the battery and measures heart rate, printing each result.
 */
package com.calvito.stubs.ring

import android.os.Looper
import com.caltenex.ble.CRPBleClient
import com.caltenex.ble.conn.bean.CRPHeartRateInfo
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo
import com.caltenex.ble.conn.listener.CRPBatteryListener
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener
import com.caltenex.ble.scan.bean.CRPScanDevice
import com.caltenex.ble.scan.callback.CRPScanCallback
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class RingExample {
    /**
     * idleFor moves Robolectric's paused main-looper clock ahead and runs the tasks that fall due,
     * so each wait here costs no real time; on a device, the scan window and the ring's
     * once-a-second reports take wall-clock time.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val ring = StandInRing()
        ring.placeInRange(context)
        val client = CRPBleClient.create(context)
        client.scanDevice(object : CRPScanCallback {
            override fun onScanning(device: CRPScanDevice) = println("found ${device.name} ${device.mac} rssi ${device.rssi}")
            override fun onScanComplete(list: List<CRPScanDevice>) = println("scan complete: ${list.size} ring(s)")
        }, 3000)
        pass(3000)
        val device = client.getBleDevice(ring.address)
        val connection = device.connect()
        connection.setConnectionStateListener { println("connection state $it") }
        pass(1000)
        connection.setBatteryListener(object : CRPBatteryListener {
            override fun onBattery(battery: Int) = println("battery $battery%")
            override fun onRealTimeBattery(battery: Int, voltage: Int) = println("battery $battery% at $voltage mV")
        })
        connection.queryBattery()
        connection.setHeartRateChangeListener(object : CRPHeartRateChangeListener {
            override fun onHeartRate(heartRate: Int) = println("heart rate $heartRate bpm")
            override fun onRealtimeHeartRate(heartRate: Int) = println("realtime heart rate $heartRate bpm")
            override fun onTimingInterval(interval: Int) = Unit
            override fun onTimingHeartRate(info: CRPHeartRateInfo) = Unit
            override fun onHistoryHeartRate(list: List<CRPHistoryHeartRateInfo>) = Unit
        })
        connection.startMeasureHeartRate()
        pass(3000)
        connection.stopMeasureHeartRate()
        device.disconnect()
        pass(0)
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(RingExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
