/*
 * Gives SDK tests a live connection: connect puts the ring in range, builds the client, device and
 * connection in that order, and runs the main looper until the state listener reports 2. Listeners
 * made by ear append (method name, arguments) to heard, which heard(name) and last read. After
 * each test, disconnect releases the device if one was obtained.
 */
package com.caltenex

import android.os.Looper
import com.caltenex.ble.CRPBleClient
import com.caltenex.ble.conn.CRPBleConnection
import com.caltenex.ble.conn.CRPBleDevice
import com.calvito.stubs.ring.StandInRing
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections

/** The SDK tests' fixture: the stand-in ring in range, CRPBleClient → CRPBleDevice → CRPBleConnection, and listeners that record each call. */
abstract class RingFixture {
    protected val ring = StandInRing()
    /**
     * Synchronized because proxies may be invoked off the main thread; heard(name) copies under
     * the same lock, so readers never iterate it unlocked.
     */
    protected val heard: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(mutableListOf())
    protected lateinit var client: CRPBleClient
    protected lateinit var device: CRPBleDevice
    protected lateinit var conn: CRPBleConnection

    /** Any listener interface, recording each call as (method, arguments). */
    protected inline fun <reified T> ear(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { p, m, a ->
        when (m.name) { "equals" -> p === a!![0]; "hashCode" -> 0; "toString" -> "ear"; else -> { heard += m.name to a.orEmpty().toList(); null } }
    } as T

    protected fun heard(name: String) = synchronized(heard) { heard.filter { it.first == name }.map { it.second } }
    /**
     * Throws if no call of that name was recorded, or if it had no arguments, because ear stores
     * null arguments as an empty list.
     */
    protected fun last(name: String) = heard(name).last()[0]
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun connect() {
        val context = RuntimeEnvironment.getApplication()
        ring.placeInRange(context)
        client = CRPBleClient.create(context)
        device = client.getBleDevice(ring.address)!!
        conn = device.connect()
        conn.setConnectionStateListener(ear())
        idle(1000)
        assertEquals(2, last("onConnectionStateChange"))
    }

    @After
    fun disconnect() {
        // Guards tests whose connect failed before device was assigned.
        if (::device.isInitialized) device.disconnect()
        idle()
    }
}
