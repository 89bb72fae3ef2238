package com.calvito.app.sync

/** SyncEngine 会话状态。 */
enum class SyncSessionState { IDLE, PULLING, APPLYING }
