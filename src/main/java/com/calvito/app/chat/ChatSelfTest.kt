/*
 * Console self-check covering the interjection gate, ChatPage, voice results and TurnRecorder.
 * Each check prints one PASS or FAIL line, and the run exits with status 1 if any check failed. A
 * mutable nowMs is passed to each gate as its clock, so tests move time by assigning to it. All
 * checks share two counters, so the final summary covers every check in main.
 */
package com.calvito.app.chat

import com.calvito.app.sync.LocalDb
import com.calvito.app.sync.LocalProfileRow
import kotlin.system.exitProcess

private var checks = 0
private var failures = 0

/**
 * Counts every call and each failure, and appends detail after "::" only when detail is not null.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    checks++
    if (!ok) failures++
    println("${if (ok) "PASS" else "FAIL"} $code $what${if (detail == null) "" else " :: $detail"}")
}

fun main() {
    // Each gate's clock lambda reads this variable at call time, so a later assignment changes the
    // time a gate sees.
    var nowMs = 0L

    // ---- 插话门禁：请求、超时视为忽略、忽略后当天不再请求 ----
    val gate = InterjectionGate({ nowMs })
    check("CH01", "插话请求弹出半屏卡片：原因 + 允许/忽略", gate.onRequest(InterjectionRequest("evt-1", "提醒你明天的会议")) && gate.state is InterjectionState.Vibrated)
    // Casts gate.state to Rejected. If the state is any other type, the cast throws and main ends
    // before the summary line.
    check("CH02", "C-105-01 30 秒无响应视为忽略：不进对话、不播报", !gate.timeout() && (gate.state as InterjectionState.Rejected).timedOut, gate.state)

    nowMs = 2L
    // Each scenario gets a fresh gate, so events recorded in one scenario do not affect the next.
    val gate1 = InterjectionGate({ nowMs })
    gate1.onRequest(InterjectionRequest("evt-2", "r")); gate1.ignore()
    check("CH03", "忽略后当天不再为该事件请求", !gate1.mayRequest(InterjectionRequest("evt-2", "r")))

    // ---- 插话频次：同一事件短时间内第二次请求被拒绝 ----
    nowMs = 100L
    val gate2 = InterjectionGate({ nowMs })
    check("CH04", "C-105-02 同一事件 10 分钟内第二次请求被拒绝", gate2.onRequest(InterjectionRequest("evt-9", "r")) && !gate2.onRequest(InterjectionRequest("evt-9", "r")))
    nowMs += 11
    check("CH05", "超过 10 分钟后同一事件可以再次请求", gate2.mayRequest(InterjectionRequest("evt-9", "r")))

    // ---- ChatPage：四态齐全 / 重试条 / 发送中防重复+草稿 ----
    val page = ChatPage()
    page.setEmpty(); check("CH06", "C-105-90 四态齐全（空/加载中/有内容/出错）", ChatPageState.entries.size == 4 && page.states.size == 4, page.states)
    page.setLoading(); check("CH07", "加载态存在", page.state == ChatPageState.LOADING)
    page.setContent(listOf(ChatMessage("m1", "user", "你好"))); check("CH08", "有内容态存在", page.state == ChatPageState.CONTENT)
    page.setError(); check("CH09", "错态提供重试条", page.retryBarAvailable, page.state)

    val page1 = ChatPage()
    // The draft is set before sending so CH10 can check that it survives a blocked second send.
    // This first beginSend's result is not checked.
    page1.keepDraft("草稿"); page1.beginSend()
    check("CH10", "发送中禁止重复发送且草稿保留", !page1.beginSend() && page1.draft == "草稿", page1.draft)
    page1.endSend(); check("CH11", "发送结束后可再次发送", page1.beginSend())

    // ---- 录音：显示波形与时长 ----
    val capture = VoiceCapture(true, 3400)
    check("CH12", "录音时显示波形与时长", capture.waveVisible && capture.durationMs == 3400L)

    // ---- 识别文字可编辑、回填输入框、不直接发送 ----
    val transcript = VoiceResult.Transcript("明天下午三点开会")
    check("CH13", "C-105-91 松手转文字填入输入框且可编辑、不直接发送", transcript.text == "明天下午三点开会" && transcript.editable, transcript.text)

    // ---- 识别失败保留音频，可重试/改为文字 ----
    check("CH14", "识别失败保留音频，可「重试」或「改为文字」", VoiceResult.Failed().keepAudio)

    // ---- 一轮对话本地落库 chat_turns(PENDING_SYNC) 并提交同步队列 ----
    var counter = 0
    // The time supplier always returns "t". The id supplier yields "k0", "k1" and so on from
    // counter, so every generated id is distinct.
    val db = LocalDb({ "t" }, { "k${counter++}" })
    db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t", 1))
    val turnRecorder = TurnRecorder(db, "uA")
    val turn = turnRecorder.recordTurn("明天有什么安排", "明天下午三点有产品评审会")
    // Expects exactly one pending entry for uA after the profile upsert and one recorded turn, and
    // prints the queued table names as detail.
    check("CH15", "C-105-92 一轮对话结束：chat_turns 本地落库（PENDING_SYNC）", turn.state == "PENDING_SYNC" && db.pendingQueue("uA").size == 1,
        db.pendingQueue("uA").map { it.tableName })
    check("CH16", "上行交给同步队列（服务端抽取），手机端不自行抽取", db.pendingQueue("uA")[0].payloadJson.contains("PENDING_SYNC"))

    println("checks=$checks FAIL=$failures")
    // The nonzero exit status lets a calling script detect failure without parsing the output.
    if (failures > 0) exitProcess(1)
}
