/*
 * Bridges an asynchronous file download to a waiting caller through two AtomicReferences and a
 * CountDownLatch that the caller supplies. On completion the file path is stored; on error a
 * readable message is stored. Either outcome counts the latch down, so the waiter wakes and checks
 * which reference was set.
 */
package com.calvito.app.ble

import android.util.Log
import com.caltenex.ble.conn.listener.CRPRecordingTransListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class RingLinkFetchListener(
    private val pathRef: AtomicReference<String?>,
    private val done: CountDownLatch,
    private val errRef: AtomicReference<String?>
) : CRPRecordingTransListener {

    override fun onTransStarting(name: String?) {
        RingLink.note("开始下载 $name")
        Log.d("XCRING", "download onTransStarting $name")
    }

    override fun onTransProgress(name: String?, percent: Int) {
        // Progress is logged only at multiples of 20, e.g. 0, 20, 40, 60, 80 and 100 percent.
        if (percent % 20 == 0) {
            RingLink.note("下载 $name $percent%")
            Log.d("XCRING", "download $name $percent%")
        }
    }

    override fun onTransCompleted(name: String?, filepath: String?) {
        pathRef.set(filepath)
        RingLink.note("下载完成 $name -> $filepath")
        Log.d("XCRING", "download 完成 $name -> $filepath")
        done.countDown()
    }

    override fun onError(name: String?, errorCode: Int) {
        // Known codes map to fixed messages; any other code keeps its number in the fallback text.
        errRef.set(when (errorCode) {
            1 -> "文件不存在"
            2 -> "CRC 校验失败"
            4 -> "已取消"
            5 -> "传输超时"
            else -> "传输失败($errorCode)"
        })
        RingLink.note("下载失败：$name ${errRef.get()}")
        Log.d("XCRING", "download onError $name code=$errorCode")
        done.countDown()
    }
}
