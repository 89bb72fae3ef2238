/*
 * Checks the BLE write path at the default MTU through BleWriteCharacteristicProxy and the queue
 * behind it. A shadow GATT exposes three writable characteristics and records each write, but
 * never acknowledges one. The test plays the acknowledgement itself by calling
 * proxy.onCharacteristicWrite(). It shows that a frame longer than one packet goes out in 20-byte
 * chunks, that the next message waits until every chunk is acknowledged, and that clearing the
 * queue fails messages still waiting. DeviceServiceDetector, ConnectionManager and the queue are
 * singletons, so they are set up or reset before anything is sent.
 */
package com.caltenex.ble.conn.proxy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.caltenex.ble.conn.queue.BleMessageQueueManage
import com.caltenex.ble.conn.queue.QueueItem
import com.caltenex.command.CommandFrame
import com.caltenex.connection.ConnectionManager
import com.caltenex.gatt2.DeviceServiceDetector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID

/** The write path at the default MTU: chunks, one message in flight until its write is acknowledged, dropped messages fail. */
@RunWith(RobolectricTestRunner::class)
class BleWriteCharacteristicProxyTest {

    @Test
    fun longFrameGoesOutInChunksAndNextMessageWaitsForTheAck() {
        val written = mutableListOf<ByteArray>()
        val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        val service = BluetoothGattService(uuid(0xfdda), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (id in listOf(0xfdd1, 0xfdd2, 0xfdd3)) {
            service.addCharacteristic(BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        shadowOf(gatt).addDiscoverableService(service)
        // The ring side takes each write but acknowledges nothing by itself.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written += c.value
            }
        })
        // The detector is given the service, and the MTU is reset before the gatt is installed, so
        // chunk size starts from the default.
        DeviceServiceDetector.getInstance().checkDeviceServices(listOf(service))
        ConnectionManager.getInstance().resetMtu()
        ConnectionManager.getInstance().setGatt(gatt)
        // The queue singleton can carry messages left by another test, so it is emptied first.
        BleMessageQueueManage.getInstance().reset()
        val events = mutableListOf<String>()
        fun callback(name: String) = object : QueueItem.WriteCallback {
            override fun onSuccess() { events += "$name written" }
            override fun onFailure() { events += "$name failed" }
        }
        val proxy = BleWriteCharacteristicProxy.getInstance()
        // A 16-byte payload makes the frame longer than 20 bytes, so it needs two writes. A
        // default MTU of 23 leaves 20 bytes of ATT payload per write.
        val long = CommandFrame.buildFrameWithPayload(0x0A, 0x05, ByteArray(16) { it.toByte() })
        val short = CommandFrame.buildFrame(0x02, 0x06)

        proxy.insertBleMessage(long, callback("long"))
        proxy.insertBleMessage(short, callback("short"))
        // Only the first chunk is written. The short frame waits in the queue.
        assertEquals(1, written.size)
        assertArrayEquals(long.copyOfRange(0, 20), written[0])

        proxy.onCharacteristicWrite()
        assertArrayEquals(long.copyOfRange(20, long.size), written[1])
        // One acknowledgement sends the second chunk but does not complete the message, so no
        // callback has fired yet.
        assertEquals(emptyList<String>(), events)

        // The last chunk's acknowledgement reports success and at once sends the next queued
        // message.
        proxy.onCharacteristicWrite()
        assertEquals(listOf("long written"), events)
        assertArrayEquals(short, written[2])

        // This message queues behind the short frame, which was never acknowledged. clear() fails
        // it without writing it, so the write count stays at 3.
        proxy.insertBleMessage(short, callback("queued"))
        BleMessageQueueManage.getInstance().clear()
        assertEquals(listOf("long written", "queued failed"), events)
        assertEquals(3, written.size)
    }

    /**
     * Expands a 16-bit Bluetooth id into the full 128-bit UUID using the standard Bluetooth base
     * UUID.
     */
    private fun uuid(id: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))
}
