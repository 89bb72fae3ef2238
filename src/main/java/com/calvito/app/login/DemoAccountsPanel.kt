/*
 * Decides whether demo accounts are shown, and builds one account per fixed role.
 */
package com.calvito.app.login

data class DemoAccountsPanel(
    val appEnv: String,
    val showTestAccounts: Boolean,
    val appVersion: String,
    val buildNumber: String
) {
    val roles = listOf("USER", "ADMIN", "OPS", "FINANCE", "SUPPORT", "AUDITOR")
    /**
     * Shown in the dev environment or whenever showTestAccounts is set.
     */
    fun visible(): Boolean = appEnv == "dev" || showTestAccounts
    /**
     * A role missing from either map gets an empty string, so all six roles are still returned.
     */
    fun accounts(phones: Map<String, String>, passwords: Map<String, String>): List<DemoAccount> =
        roles.map { DemoAccount(it, phones[it].orEmpty(), passwords[it].orEmpty()) }
}
