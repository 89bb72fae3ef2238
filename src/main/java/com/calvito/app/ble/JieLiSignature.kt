/*
 * Keeps scan candidates whose trimmed, uppercased advertised name has at least four characters,
 * starts with no denied prefix and starts with a supported prefix.
 */
package com.calvito.app.ble

class JieLiSignature(
    private val supportedPrefixes: List<String> = listOf("XC-", "ES100-", "ATS-", "ACTS-", "JIELI-"),
    private val deniedPrefixes: List<String> = listOf(
        "ACCESS-", "DESKTOP-", "LAPTOP-", "MACBOOK", "THINKPAD", "IPHONE",
        "IPAD", "ANDROID-", "MI-", "HUAWEI-", "REDMI-"
    )
) {
    fun accepts(candidate: ScanCandidate): Boolean {
        val name = candidate.advertisedName.trim().uppercase()
        if (name.length < 4) return false
        // Denial is checked first, so a name that matches both lists is rejected.
        if (deniedPrefixes.any { name.startsWith(it.uppercase()) }) return false
        return supportedPrefixes.any { name.startsWith(it.uppercase()) }
    }

    fun filter(candidates: List<ScanCandidate>): List<ScanCandidate> =
        candidates.filter(::accepts)
}
