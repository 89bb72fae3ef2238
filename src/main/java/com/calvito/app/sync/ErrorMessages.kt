/*
 * Turns an error code into a zh-CN message for the user: a null code gives the network-down text,
 * a known code its mapped text, and an unknown code a generic failure text.
 */
package com.calvito.app.sync

/**
 * 错误码→用户文案映射（zh-CN）。
 */
object ErrorMessages {
    /** 无错误码时的兜底提示 */
    const val NETWORK_DOWN: String = "网络不可用"

    /**
     * Keys must match codes exactly, since lookup is case-sensitive.
     */
    private val MAP: Map<String, String> = mapOf(
        "UNAUTHORIZED" to "请重新登录",
        "TOKEN_EXPIRED" to "登录已过期",
        "TOKEN_REVOKED" to "登录已失效，请重新登录",
        "ACCOUNT_DISABLED" to "账号已停用，请联系管理员",
        "ACCOUNT_CANCELLED" to "账号已注销，无法恢复",
        "VALIDATION_ERROR" to "请检查填写的内容",
        "RATE_LIMITED" to "请求太频繁，请稍后再试",
        "TOO_MANY_ATTEMPTS" to "尝试次数过多，请冷却后再试",
        "RESOURCE_NOT_FOUND" to "内容不存在或已删除",
        "VERSION_CONFLICT" to "内容已被他人修改，请刷新后重试",
        "SYNC_CURSOR_EXPIRED" to "本地数据过期，正在重新同步",
        "IDEMPOTENCY_CONFLICT" to "操作正在处理中，请勿重复提交",
        "INVALID_CREDENTIALS" to "手机号或密码不正确",
        "CODE_EXPIRED" to "验证码已过期，请重新获取",
    )

    /** code→文案，不识别返回通用文案 + request_id 可追溯 */
    fun forCode(code: String?, requestId: String?): String {
        // The null check comes first, so a null code always gives NETWORK_DOWN, even when a
        // requestId is passed.
        if (code == null) return NETWORK_DOWN
        // Unknown codes show the raw code plus the request id, when there is one.
        val msg = MAP[code] ?: "操作失败（$code）"
        // 已识别时不在文案里附加 request_id
        return if (MAP.containsKey(code) || requestId == null) msg else "$msg · 流水号 $requestId"
    }
}
