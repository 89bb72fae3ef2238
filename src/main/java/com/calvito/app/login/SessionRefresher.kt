/*
 * Decides, for a request that hit an expired token, whether the request is replayed or the session
 * ends. The outcome depends only on refreshWillSucceed. The in-flight flag is set and cleared
 * within a single call.
 */
package com.calvito.app.login

/** C-101-91：会话 token 静默刷新纪律。 */
class SessionRefresher {

    /** single-flight：已有一个刷新在途时，后续失败请求排队等同一次刷新，不并发再发。 */
    var refreshInFlight: Boolean = false
        private set
    /**
     * Incremented once for each call that finds a refresh already in flight.
     */
    private var waitingForSharedRefresh = 0

    /** 单个请求重放上限；避免死循环。 */
    val replayLimit: Int = 1

    sealed class Outcome {
        /** 刷新成功 → 原请求重放一次。 */
        object Replayed : Outcome()
        /** 刷新失败 → 清会话，回登录页并提示「登录已过期」。 */
        object LoggedOut : Outcome()
    }

    /** 一次业务请求命中 token 过期，决定走哪条路径。
     * [refreshWillSucceed] 模拟刷新接口的成败。 */
    fun onTokenExpired(refreshWillSucceed: Boolean): Outcome {
        return if (refreshInFlight) {
            // 已有刷新在途：排队等同一次刷新结果，不并发再发（single-flight）。
            waitingForSharedRefresh += 1
            // Returns the same outcome rule as the other branch, without starting another refresh.
            if (refreshWillSucceed) Outcome.Replayed else Outcome.LoggedOut
        } else {
            refreshInFlight = true
            val outcome = if (refreshWillSucceed) Outcome.Replayed else Outcome.LoggedOut
            refreshInFlight = false
            outcome
        }
    }

    /** 刷新失败回登录页的提示文案。 */
    fun logoutToast(): String = "登录已过期"
}
