/*
 * Gate states; Rejected.timedOut is true only when timeout() rejected the request.
 */
package com.calvito.app.chat

sealed class InterjectionState {
    object Requested : InterjectionState()
    object Vibrated : InterjectionState()
    object Approved : InterjectionState()
    data class Rejected(val timedOut: Boolean) : InterjectionState()
}
