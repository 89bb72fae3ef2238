/*
 * Outcome of probing an endpoint, with factories for one success and three failures that each
 * carry a Chinese reason.
 */
package com.calvito.app.login

data class EndpointProbeResult(val ok: Boolean, val failReason: String?) {
    companion object {
        /**
         * Only success has a null reason.
         */
        fun success() = EndpointProbeResult(true, null)
        fun dns() = EndpointProbeResult(false, "DNS 解析失败")
        fun timeout() = EndpointProbeResult(false, "连接超时")
        fun notFound() = EndpointProbeResult(false, "服务不存在（404）")
    }
}
