/*
 * Holds a demo login; masked keeps the phone's first three and last four characters.
 */
package com.calvito.app.login

data class DemoAccount(val role: String, val phone: String, val password: String) {
    fun masked(): String = phone.take(3) + "****" + phone.takeLast(4)
}
