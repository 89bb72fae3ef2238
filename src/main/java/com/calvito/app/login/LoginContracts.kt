/*
 * Sets the setup wizard's step titles, and allows saving an endpoint only after its probe
 * succeeded.
 */
package com.calvito.app.login

val WIZARD_TITLES = listOf("服务器地址", "LLM 供应商", "偏好", "手环绑定引导", "完成")
fun canSaveEndpoint(probe: EndpointProbeResult): Boolean = probe.ok
