/*
 * Source of a bind decision; the coordinator here always reports SERVER.
 */
package com.calvito.app.ble

enum class BindingAuthority {
    SERVER,
    LOCAL_CACHE,
}
