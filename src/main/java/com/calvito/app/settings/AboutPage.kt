/*
 * Carries the about page's version, endpoint, contract and license values, alongside fixed label
 * lists for its fields and actions.
 */
package com.calvito.app.settings

/** 规格：关于页字段与真入口。 */
data class AboutPage(
    val appVersion: String,
    val buildNumber: String,
    val s1Endpoint: String,
    val s2Endpoint: String,
    val contractVersion: String,
    val licenses: List<String>,
) {
    /**
     * Declared in the class body, so excluded from the data class's equals, copy and toString.
     */
    val fields: List<String> = listOf("版本号", "构建号", "开源许可", "隐私政策", "服务条款")
    val actions: List<String> = listOf("检查更新", "导出诊断日志")
}
