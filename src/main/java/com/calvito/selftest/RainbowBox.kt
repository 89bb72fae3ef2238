/*
 * A FrameLayout that draws a rotating rainbow rounded border over its children. start runs an
 * endless four-second animator that writes the rotation angle and invalidates the view, and
 * dispatchDraw rebuilds the rotated sweep gradient on every frame. stop cancels the animator.
 */
package com.calvito.selftest

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.widget.FrameLayout

/**
 * 流动彩虹描边容器 —— 圆角 + 扫频渐变旋转。
 * 手写 ValueAnimator 驱动 SweepGradient 旋转角。start()/stop() 控制动画起停。
 */
class RainbowBox(ctx: Context) : FrameLayout(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f }
    private val rect = RectF()
    /**
     * The first and last colours match, so the sweep has no seam where it wraps.
     */
    private val colors = intArrayOf(0xFFE7A1B0.toInt(), 0xFFF2C879.toInt(), 0xFF9FD3A8.toInt(),
        0xFF8FBEDC.toInt(), 0xFFC6A8E0.toInt(), 0xFFE7A1B0.toInt())
    private var angle = 0f
    private var anim: ValueAnimator? = null

    fun start() {
        // Repeated calls keep the running animator instead of stacking a second one.
        if (anim != null) return
        anim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 4000; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { angle = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stop() { anim?.cancel(); anim = null }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawing after the children puts the border on top of them.
        super.dispatchDraw(canvas)
        // An inset of 3 keeps the 4-pixel stroke, which extends 2 pixels on each side of the path,
        // inside the view.
        rect.set(3f, 3f, width - 3f, height - 3f)
        val s = SweepGradient(width / 2f, height / 2f, colors, null)
        val m = Matrix(); m.setRotate(angle, width / 2f, height / 2f); s.setLocalMatrix(m)
        paint.shader = s
        canvas.drawRoundRect(rect, 40f, 40f, paint)
    }
}
