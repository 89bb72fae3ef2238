package com.calvito.app.settings

/** 诊断日志脱敏：token/手机号/密码不落表面。 */
object Diagnostics {
    /**
     * A phone number is an 11-digit run starting 13–19 with no digit on either side, so longer
     * numbers such as timestamps stay whole.
     */
    private val TOKEN_PATTERNS = listOf(
        Regex("""X-XC-Token["':= ]+[A-Za-z0-9._\-]+"""),
        Regex("""eyJ[A-Za-z0-9._\-]{20,}"""),                // jwt-like
        Regex("""(?<!\d)1[3-9]\d{9}(?!\d)"""),                // 手机号
        Regex("""(?i)(password|passwd)\s*["':=]+\s*\S+"""),
    )
    fun redact(raw: String): String {
        var out = raw
        // Each pattern runs on the previous result, in list order.
        for (p in TOKEN_PATTERNS) out = p.replace(out, "***")
        return out
    }
}
