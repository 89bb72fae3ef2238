/*
 * Mirrors recording callbacks into RingLink's shared fields and log: state, storage info, file
 * lists, deletes, transfers and the live stream. State changes and file lists are also passed to
 * stateCb and fileLatchCb when those are set. Stream packets are counted, appended to rawOut when
 * it exists, and sampled into the log.
 */
package com.calvito.app.ble

import android.util.Log
import com.caltenex.ble.conn.bean.CRPRecordingConfigInfo
import com.caltenex.ble.conn.bean.CRPRecordingStateInfo
import com.caltenex.ble.conn.bean.CRPRecordingStorageInfo
import com.caltenex.ble.conn.listener.CRPRecordingListener

private const val TAG = "XCRING"

class RingLinkRecordingListener : CRPRecordingListener {
    override fun onRecordingStateChanged(info: CRPRecordingStateInfo?) {
        val stateName = info?.state?.name ?: "-"
        // Recording counts as on whenever the state name contains RECORDING. A null info gives
        // "-", so recording becomes false.
        RingLink.recording = stateName.contains("RECORDING")
        RingLink.recSeconds = info?.duration ?: -1
        RingLink.note("录音状态 $stateName · ${info?.duration ?: 0}s")
        Log.d(
            TAG,
            "onRecordingStateChanged state=$stateName dur=${info?.duration} start=${info?.startTimestamp} content=${info?.contentStart}"
        )
        RingLink.stateCb?.invoke(stateName, info?.duration ?: 0)
    }

    override fun onRecordingStorageInfo(info: CRPRecordingStorageInfo?) {
        // Missing fields store -1 or "-", so even a null info overwrites the previous values.
        RingLink.usedSpace = info?.usedSpace?.toInt() ?: -1
        RingLink.totalSpace = info?.totalSpace?.toInt() ?: -1
        RingLink.fileCount = info?.fileCount ?: -1
        RingLink.format = info?.format?.name ?: "-"
        RingLink.rate = info?.sampleRate?.name ?: "-"
        RingLink.bitrate = info?.bitrate?.name ?: "-"
        RingLink.channels = info?.channels?.name ?: "-"
        RingLink.nameLen = info?.filenameLength ?: -1
        RingLink.note("录音存储 已用 ${RingLink.usedSpace} / 共 ${RingLink.totalSpace}，文件 ${RingLink.fileCount} 个")
        RingLink.note("录音格式 ${RingLink.format} · ${RingLink.rate} · ${RingLink.bitrate} · ${RingLink.channels} · 文件名长 ${RingLink.nameLen}")
        Log.d(TAG, "onRecordingStorageInfo $info")
    }

    override fun onRecordingFileList(fileNames: List<String>?) {
        // toList copies the incoming list, and null becomes an empty list before it reaches
        // fileLatchCb.
        val files = fileNames?.toList().orEmpty()
        RingLink.note("录音文件 ${files.size} 个")
        Log.d(TAG, "onRecordingFileList -> $files")
        RingLink.fileLatchCb?.invoke(files)
    }

    override fun onDeleteResult(result: Boolean, fileName: String?) {
        RingLink.note("删除 $fileName -> $result")
        Log.d(TAG, "onDeleteResult $fileName -> $result")
    }

    override fun onTransState(isTransing: Boolean, fileName: String?) {
        RingLink.note("传输状态 $isTransing · $fileName")
        Log.d(TAG, "onTransState $isTransing $fileName")
    }

    override fun onStreamSwitchState(state: Boolean) {
        Log.d(TAG, "onStreamSwitchState $state")
    }

    override fun onRecordingStream(bytes: ByteArray?) {
        val size = bytes?.size ?: 0
        // Every packet is counted, empty ones included; a null array adds 0 bytes.
        RingLink.streamPackets++
        RingLink.streamBytes += size
        if (size > 0) {
            try {
                // Write failures are swallowed, so rawBytes grows only on successful writes and
                // can fall behind streamBytes.
                RingLink.rawOut?.write(bytes!!)
                RingLink.rawBytes += size
            } catch (_: Throwable) {
            }
            // hexLeft is a budget. Each logged packet spends one and shows at most its first 48
            // bytes as hex.
            if (RingLink.hexLeft > 0) {
                RingLink.hexLeft--
                val head =
                    buildString { bytes!!.take(48).forEach { append(String.format("%02x", it)) } }
                Log.d(TAG, "pkt#${RingLink.streamPackets} size=$size hex=$head")
            }
        }
        // Logs packets 1 to 3 and then every 50th (50, 100, …) to keep the log short.
        if (RingLink.streamPackets <= 3 || RingLink.streamPackets % 50 == 0) {
            Log.d(TAG, "onRecordingStream pkt=${RingLink.streamPackets} size=$size total=${RingLink.streamBytes}")
            RingLink.note("实时流 ${RingLink.streamPackets} 包 / ${RingLink.streamBytes} 字节")
        }
    }

    override fun onRecordingLimitChanged(limitInfo: CRPRecordingConfigInfo?) {
    }
}
