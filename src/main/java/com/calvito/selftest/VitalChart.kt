/*
 * Draws a line chart on a Canvas over the time window winFrom..winTo, for one primary series and
 * an optional second one, reading pts, pts2 and the labels on every onDraw. onDraw finds one
 * vertical range across both series and draws the grid, the value labels and a gradient fill under
 * the primary series. It then hands each series' line and dots to drawSeries and the bottom labels
 * to drawTimeAxis. drawSeries repeats the range calculation from pts + pts2, so both series share
 * one y scale. The companion helpers format and parse ISO-style timestamps as epoch milliseconds.
 */
package com.calvito.selftest

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 轻量 Canvas 折线图：
 *  - 一个或两个序列（第二组为次数据）
 *  - 自适应纵轴（加 15% 边距）
 *  - 三条水平网格 + 底部时间轴（两端 + 中段）
 *  - 区域淡色填充
 *  - 数据点 ≤ 80 时画描边点
 */
class VitalChart(context: Context) : View(context) {

    /**
     * One sample: at is epoch milliseconds, because drawTimeAxis formats the window bounds with
     * Date, and v is the plotted value.
     */
    class Pt(val at: Long, val v: Float)

    var pts: List<Pt> = emptyList()
    var pts2: List<Pt> = emptyList()    // 第二序列（可空）
    /**
     * Points outside winFrom..winTo are clamped to the left or right edge, and a window with winTo
     * <= winFrom is treated as 1 ms wide.
     */
    var winFrom: Long = 0L
    var winTo: Long = 1L
    var unit: String = ""
    var emptyHint: String = "这个区间还没有测量数据"
    var label2: String = ""             // 图例第二项
    var xFormat: String = "HH:mm"       // 横轴刻度标签格式（时间/日期）

    // 缩放系数取屏幕真实密度
    private val density = resources.displayMetrics.density
    private val spScale = resources.displayMetrics.scaledDensity

    private val gridP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f * density
        color = Palette.LINE
        pathEffect = DashPathEffect(floatArrayOf(4f * density, 5f * density), 0f)
    }
    private val txtP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.MUTED; textSize = 10.5f * spScale
    }
    private val lineP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.4f * density
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bgP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Palette.SOFT }

    private val padL = 40f * density
    private val padR = 10f * density
    private val padT = 10f * density
    private val padB = 24f * density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - padR
        val h = height - padB
        // Skips drawing entirely when the plot area is under 40dp wide or 30dp tall.
        if (w - padL < 40 * density || h - padT < 30 * density) return

        // 背景圆角
        canvas.drawRoundRect(RectF(padL, padT, w, h), 8 * density, 8 * density, bgP)

        val all = pts + pts2
        if (all.isEmpty()) {
            txtP.textAlign = Paint.Align.CENTER
            txtP.color = Palette.MUTED
            canvas.drawText(emptyHint, (padL + w) / 2f, (padT + h) / 2f, txtP)
            txtP.textAlign = Paint.Align.LEFT
            drawTimeAxis(canvas, padL, w, h)
            return
        }

        var minV = Float.MAX_VALUE
        var maxV = -Float.MAX_VALUE
        for (p in all) {
            if (p.v < minV) minV = p.v
            if (p.v > maxV) maxV = p.v
        }
        var span = maxV - minV
        // Keeps a flat series from collapsing the range: all values at 72 give span 0, then
        // 71..73, and after the 15% pad of 0.3 the range is 70.7..73.3.
        if (span < 1f) { minV -= 1f; maxV += 1f; span = 2f }
        val pad = span * 0.15f; minV -= pad; maxV += pad
        // Guards the division in yOf.
        val range = (maxV - minV).coerceAtLeast(0.001f)
        val total = (winTo - winFrom).coerceAtLeast(1L).toDouble()

        // 网格线 + 纵轴标签
        for (i in 0..2) {
            // i = 0 is the baseline h and i = 2 is the top padT, so the labels read minV, the
            // midpoint and maxV.
            val y = h - (h - padT) * i / 2f
            canvas.drawLine(padL, y, w, y, gridP)
            txtP.textAlign = Paint.Align.RIGHT
            txtP.color = Palette.MUTED
            canvas.drawText(num(minV + range * i / 2f), padL - 5 * density, y + 4 * density, txtP)
        }
        txtP.textAlign = Paint.Align.LEFT

        // Clamping the fraction to 0..1 pins out-of-window points to the chart edges.
        fun xOf(at: Long) = padL + (w - padL) * ((at - winFrom) / total).coerceIn(0.0, 1.0).toFloat()
        fun yOf(v: Float) = h - (h - padT) * ((v - minV) / range)

        // 主序列：先画区域填充，再画描边线
        val data = pts.sortedBy { it.at }
        if (data.size >= 2) {
            val path = Path()
            // Starts on the baseline under the first point, runs through every point and drops
            // back to the baseline, so closing the path encloses the area under the line.
            path.moveTo(xOf(data[0].at), h)
            for (p in data) path.lineTo(xOf(p.at), yOf(p.v))
            path.lineTo(xOf(data[data.size - 1].at), h)
            path.close()
            // Keeps the RGB of Palette.PRIMARY at alpha 0x33 at the top and fades to fully transparent
            // at the baseline.
            fillP.shader = LinearGradient(0f, padT, 0f, h,
                (Palette.PRIMARY and 0x00FFFFFF) or 0x33000000, 0x00000000,
                Shader.TileMode.CLAMP)
            canvas.drawPath(path, fillP)
            // Clears the shader so fillP carries no gradient outside this block.
            fillP.shader = null
        }
        // Runs even for 0 or 1 points: drawSeries returns on an empty list and draws only a dot
        // for a single point.
        drawSeries(canvas, data, Palette.PRIMARY)
        // 第二序列
        if (pts2.isNotEmpty()) drawSeries(canvas, pts2.sortedBy { it.at }, Palette.PRIMARY_SOFT)

        // 横轴
        drawTimeAxis(canvas, padL, w, h)

        // 单位 + 图例（右上角，两行）
        txtP.textAlign = Paint.Align.RIGHT
        canvas.drawText(unit, w - 2 * density, padT + 13 * density, txtP)
        if (label2.isNotEmpty()) {
            canvas.drawText(label2, w - 2 * density, padT + 27 * density, txtP)
        }
        txtP.textAlign = Paint.Align.LEFT
    }

    private fun drawSeries(canvas: Canvas, data: List<Pt>, color: Int) {
        if (data.isEmpty()) return
        val w = width - padR
        val h = height - padB
        // 与主序列共用同一纵轴范围（主+第二序列整体 min/max）
        val all = pts + pts2
        var minV = Float.MAX_VALUE
        var maxV = -Float.MAX_VALUE
        for (p in all) {
            if (p.v < minV) minV = p.v
            if (p.v > maxV) maxV = p.v
        }
        var span = maxV - minV
        if (span < 1f) { minV -= 1f; maxV += 1f; span = 2f }
        val pad = span * 0.15f
        minV -= pad; maxV += pad
        val range = (maxV - minV).coerceAtLeast(0.001f)
        fun xOf(at: Long) = padL + (w - padL) * ((at - winFrom) / (winTo - winFrom).coerceAtLeast(1L).toDouble()).coerceIn(0.0, 1.0).toFloat()
        fun yOf(v: Float) = h - (h - padT) * ((v - minV) / range)

        if (data.size >= 2) {
            val path = Path()
            data.forEachIndexed { i, p ->
                val x = xOf(p.at); val y = yOf(p.v)
                // Only the first point moves the pen; each later point adds a segment.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            lineP.color = color
            canvas.drawPath(path, lineP)
        }
        // Each dot is a white disc, then a coloured ring, then a coloured centre, drawn in that
        // order so the ring sits on the white. Above 80 points only the line is drawn.
        if (data.size <= 80) {
            for (p in data) {
                val x = xOf(p.at); val y = yOf(p.v)
                dotP.style = Paint.Style.FILL; dotP.color = Color.WHITE
                canvas.drawCircle(x, y, 5f * density, dotP)
                dotP.style = Paint.Style.STROKE
                dotP.strokeWidth = 2f * density; dotP.color = color
                canvas.drawCircle(x, y, 5f * density, dotP)
                dotP.style = Paint.Style.FILL; dotP.color = color
                canvas.drawCircle(x, y, 2.4f * density, dotP)
            }
        }
    }

    private fun drawTimeAxis(canvas: Canvas, l: Float, r: Float, b: Float) {
        // The formatter is rebuilt only when xFormat differs from the pattern it was last built
        // with.
        if (fmtFor != xFormat) { fmtFor = xFormat; fmt = SimpleDateFormat(xFormat, Locale.getDefault()) }
        val n = 3
        for (i in 0..n) {
            val f = i.toFloat() / n
            val x = (r - l) * f + l
            // n = 3 gives four labels at fractions 0, 1/3, 2/3 and 1. Only the two inner positions
            // get a vertical grid line, and the end labels align inward so they stay inside the
            // view.
            if (i in 1..(n - 1)) canvas.drawLine(x, padT, x, b, gridP)
            txtP.color = Palette.MUTED
            txtP.textAlign = if (i == 0) Paint.Align.LEFT else if (i == n) Paint.Align.RIGHT else Paint.Align.CENTER
            // For example, a window of 0..3,600,000 ms puts the labels at 0, 1,200,000, 2,400,000
            // and 3,600,000 ms.
            val at = winFrom + ((winTo - winFrom) * f).toLong()
            canvas.drawText(fmt.format(Date(at)), x, b + 15 * density, txtP)
        }
        txtP.textAlign = Paint.Align.LEFT
    }

    /**
     * Values within 0.05 of an integer print as that integer (71.97 gives "72"); others get one
     * decimal (71.9 gives "71.9").
     */
    private fun num(v: Float): String =
        if (kotlin.math.abs(v - Math.round(v)) < 0.05f) Math.round(v).toString()
        else String.format(Locale.US, "%.1f", v)

    private var fmtFor = ""
    private var fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    companion object {
        // Output has second precision with a literal Z, so milliseconds are dropped.
        fun isoUtc(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

        // Tries the patterns in order and returns the first successful parse. Blank or unparseable
        // input gives 0L. The XXX patterns take the offset from the text, and the last pattern
        // uses the device's default zone.
        fun parseIso(s: String): Long {
            val str = s.trim()
            if (str.isEmpty()) return 0L
            val fmts = arrayOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss",
            )
            for (f in fmts) {
                try {
                    val sdf = SimpleDateFormat(f, Locale.US)
                    // A quoted 'Z' is only a literal, so these patterns are pinned to UTC
                    // explicitly.
                    if (f.endsWith("'Z'")) sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // A parse failure throws and is caught below; a null result also moves on to
                    // the next pattern.
                    return sdf.parse(str)?.time ?: continue
                } catch (e: Throwable) { continue }
            }
            return 0L
        }
    }
}
