/*
 * The card border animation, running only while an unconfirmed card shows.
 */
package com.calvito.app.life

enum class MarqueeState { RUNNING, STOPPED }
