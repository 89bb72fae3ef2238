package com.calvito.app.life

// 确认卡边框状态。
object CardBorder {
    // 有待确认卡 且 用户未确认 → RUNNING（闪边框）；其余 → STOPPED（静止）
    fun state(card: ConfirmationItem?, confirmed: Boolean): MarqueeState {
        // A null card gives STOPPED whatever confirmed is.
        return if (card != null && !confirmed) MarqueeState.RUNNING else MarqueeState.STOPPED
    }
}
