package com.calvito.selftest

import java.net.HttpURLConnection

/** Android's HttpURLConnection sends PATCH; the JDK's, which Robolectric leaves in place, refuses it: let it (in TRACE's place, which nothing here sends). */
fun allowPatch() {
    @Suppress("UNCHECKED_CAST")
    (HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>)
        .let { if ("PATCH" !in it) it[it.indexOf("TRACE")] = "PATCH" }
}
