package com.calvito.selftest

import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ScrollView

/**
 * Horizontal pager over 3 slots with swipe transitions: while dragging, the current
 * page and the neighbour it reveals move together with the finger, and on release
 * both settle out/in. Pages are built lazily via [factory]; off-screen pages stay
 * INVISIBLE but are preserved across navigation (slide) — only [rebuild] discards one.
 */
class SwipePager(ctx: Context) : FrameLayout(ctx) {

    private val pages = arrayOfNulls<View>(COUNT)
    private val savedScroll = IntArray(COUNT)
    private val stale = BooleanArray(COUNT)   // needs rebuild before next use
    private val builtAt = LongArray(COUNT)    // freshness (System.currentTimeMillis)

    private var factory: ((Int) -> View)? = null
    var index = 0
        private set
    var onSettled: ((Int) -> Unit)? = null

    // Gesture state.
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var decided = false          // axis locked
    private var velocityTracker: VelocityTracker? = null
    private var target: View? = null     // incoming neighbour during a drag
    private var busy = false             // animating (ignore touches until done)
    private var settling: ValueAnimator? = null
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    // Fast-flick fling threshold (px/s). Low-ish so a quick whip commits even when
    // the distance is short. The primary commit rule stays DISTANCE (0.3 width).
    private val minFling: Int = (420 * resources.displayMetrics.density).toInt()

    init {
        setClipChildren(false)   // let the incoming page be seen mid-transition
        setClipToPadding(false)
        // Children are drawn in add order.
        isChildrenDrawingOrderEnabled = false
    }

    fun setFactory(f: (Int) -> View) { factory = f }

    /**
     * Mark pages other than [current] that were built more than [olderThanMs] ago
     * as stale. They are NOT rebuilt now; a stale page is rebuilt lazily the next
     * time [ensure] is asked for it.
     */
    fun markStaleExcept(current: Int, olderThanMs: Long = 30_000L) {
        val now = System.currentTimeMillis()
        for (i in 0 until COUNT) {
            // A slot never built has builtAt 0, so it is always marked stale. That is harmless,
            // because ensure only rebuilds slots that already hold a view.
            if (i != current && now - builtAt[i] > olderThanMs) stale[i] = true
        }
    }

    /** Page [i], built on first use. A stale page is rebuilt here. */
    fun ensure(i: Int): View {
        if (pages[i] != null && stale[i]) {
            stale[i] = false
            rebuild(i)
        }
        pages[i]?.let { return it }
        val v = factory?.invoke(i) ?: View(context)
        pages[i] = v
        addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        v.translationX = 0f
        v.visibility = if (i == index) View.VISIBLE else View.INVISIBLE
        builtAt[i] = System.currentTimeMillis()
        stale[i] = false
        restoreScroll(v, i)
        return v
    }

    /** Rebuild page [i] completely, replacing the old content view. */
    fun rebuild(i: Int) {
        // Scroll is captured from the outgoing view before it is replaced, so the rebuilt
        // ScrollView can return to the same offset.
        pages[i]?.let { saveScroll(i, it) }
        val f = factory ?: return
        val v = f(i)
        val old = pages[i]
        pages[i] = v
        addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        v.translationX = 0f
        v.visibility = if (i == index) View.VISIBLE else View.INVISIBLE
        builtAt[i] = System.currentTimeMillis()
        stale[i] = false
        restoreScroll(v, i)
        // The old view is hidden and detached only after its replacement is attached, and only if
        // it is still a child of this pager.
        if (old != null && old !== v) {
            old.visibility = View.INVISIBLE
            if (old.parent === this) removeView(old)
        }
    }

    /** Show page [i] instantly with no transition. */
    fun show(i: Int) {
        // Out-of-range indices are clamped to 0 to COUNT - 1.
        index = i.coerceIn(0, COUNT - 1)
        val v = ensure(index)
        for (vv in pages) {
            if (vv == null) continue
            vv.animate().cancel()
            if (vv === v) {
                vv.visibility = View.VISIBLE
                vv.translationX = 0f
            } else {
                vv.visibility = View.INVISIBLE
                vv.translationX = 0f
            }
        }
    }

    /** Slide to [i] with a transition (like a swipe) when adjacent and idle. */
    fun slideTo(i: Int) {
        val t = i.coerceIn(0, COUNT - 1)
        // Same, non-adjacent or busy requests jump instantly. onSettled still fires with the
        // clamped target.
        if (busy || t == index || kotlin.math.abs(t - index) != 1) {
            settling?.run { removeAllListeners(); cancel() } // a running settle would end on its own target
            show(t) // busy, same or non-adjacent → instant (no multi-step overlay)
            busy = false
            onSettled?.invoke(t)
            return
        }
        val a = ensure(t)
        a.visibility = View.VISIBLE
        // The incoming page starts one full width off on the side it enters from. settle then
        // animates it to 0.
        a.translationX = if (t > index) pageWidth().toFloat() else -pageWidth().toFloat()
        settle(t)
    }

    /**
     * Before the first layout, width is 0, so the screen width stands in for the page width.
     */
    private fun pageWidth() = if (width > 0) width else resources.displayMetrics.widthPixels

    private fun saveScroll(i: Int, v: View) { if (v is ScrollView) savedScroll[i] = v.scrollY }
    private fun restoreScroll(v: View, i: Int) {
        val y = savedScroll[i]
        if (y <= 0 || v !is ScrollView) return
        // Deferred with post so the scroll applies after the new view is laid out. Skipped if
        // another save changed the stored offset in the meantime.
        v.post { if (savedScroll[i] == y) v.scrollTo(0, y) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (busy) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; decided = false; dragging = false; target = null
                // Any tracker left from an earlier gesture is recycled before a new one is
                // obtained.
                velocityTracker?.recycle(); velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
                return false // let children get the DOWN; decide on MOVE
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (!decided) {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // Locked claim: STRONG horizontal AND clearly more horizontal
                    // than vertical (mostly-vertical → return false → scroll).
                    if (kotlin.math.abs(dx) > touchSlop * 1.6f && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f) {
                        decided = true
                        val dir = if (dx < 0) 1 else -1 // swipe left → next (+1)
                        val n = index + dir
                        if (n in 0 until COUNT) {
                            dragging = true
                            val v = ensure(index + dir)
                            v.translationX = if (dir > 0) pageWidth().toFloat() else -pageWidth().toFloat()
                            v.visibility = View.VISIBLE
                            target = v
                        } else {
                            dragging = true // edge: drag resists, snaps back (no target)
                        }
                    }
                }
                // Returning true takes over the rest of the gesture from the children, including
                // at an edge with no target.
                return dragging
            }
            else -> return false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Without a claimed drag, touches get the default FrameLayout handling.
        if (!dragging) return super.onTouchEvent(ev)
        velocityTracker?.addMovement(ev)
        val w = pageWidth().toFloat()
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val cur = pages[index]
                val inc = target
                if (inc == null) {
                    // Edge: rubber-band the current page slightly, no target moves.
                    cur?.translationX = dx * 0.28f
                } else {
                    // Clamping keeps both pages within one width. With w = 1080 and dx = -1300,
                    // the current page sits at -1080 and the incoming page at 0.
                    val cx = dx.coerceIn(-w, w)
                    cur?.translationX = cx
                    // Incoming page sits one full width beside the outgoing one and
                    // moves in with the finger.
                    inc.translationX = cx + if (cx < 0f) w else -w
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Units of 1000 give px per second, matching minFling.
                velocityTracker?.computeCurrentVelocity(1000)
                val vx = velocityTracker?.xVelocity ?: 0f
                val dx = ev.x - downX
                val inc = target
                // Commit when the finger traveled FAR enough, or flung FAST enough.
                // Distance is the primary rule; the fling rule lets a quick whip
                // commit even with a short drag. A short AND slow drag satisfies
                // neither → snaps back.
                val byDistance = kotlin.math.abs(dx) > w * 0.3f
                // Fling needs speed above minFling, a direction that matches the drag, and more
                // than 2 × touchSlop of travel. At density 2.0, minFling is 840 px/s.
                val byFling = kotlin.math.abs(vx) > minFling &&
                    ((vx > 0f) == (dx > 0f)) && kotlin.math.abs(dx) > touchSlop * 2
                // An edge drag has no target, so it always snaps back whatever its distance or
                // speed.
                val commit = inc != null && (byDistance || byFling)
                // This uses the same sign rule as the intercept. Swiping left moves to index + 1; a
                // drag that came back past its start names another page than target and snaps back.
                val dir = if (dx < 0) 1 else -1
                val to = if (commit && pages.getOrNull(index + dir) === inc) index + dir else null
                dragging = false
                settle(to)
                return true
            }
        }
        return true
    }

    /** Animate to [to] (commit) or snap back to current (cancel), then finalize. */
    private fun settle(to: Int?) {
        val cur = pages[index]
        val inc = to?.let { ensure(it) }
        // Animation starts from the current drag offsets, so a release continues smoothly from the
        // finger's position.
        val cx0 = cur?.translationX ?: 0f
        val w = pageWidth().toFloat()
        val curEnd = when {
            to == null -> 0f
            to > index -> -w
            else -> w
        }
        val incX0 = inc?.translationX ?: 0f
        // While busy, intercept ignores touches, and slideTo falls back to an instant show.
        busy = true
        val a = ValueAnimator.ofFloat(0f, 1f).also { settling = it }
        // Snap-back is shorter than a committed page change.
        a.duration = if (to == null) 160L else 210L
        a.interpolator = DecelerateInterpolator(1.8f)
        a.addUpdateListener { va ->
            val t = va.animatedValue as Float
            cur?.translationX = cx0 + (curEnd - cx0) * t
            inc?.translationX = incX0 + (0f - incX0) * t
            invalidate()
        }
        a.addListener(object : android.animation.AnimatorListenerAdapter() {
            // Guard so the finalize step runs once, even if end is reported more than once.
            private var done = false
            override fun onAnimationEnd(anim: android.animation.Animator) {
                if (done) return
                done = true
                if (to != null) {
                    index = to
                    pages.forEachIndexed { p, vv ->
                        vv?.translationX = 0f
                        // After a commit, only the new index is visible, and every page is back at
                        // translation 0.
                        vv?.visibility = if (p == to) View.VISIBLE else View.INVISIBLE
                    }
                    busy = false
                    onSettled?.invoke(to)
                } else {
                    cur?.translationX = 0f
                    pages.forEachIndexed { p, vv ->
                        if (p != index) { vv?.translationX = 0f; vv?.visibility = View.INVISIBLE }
                    }
                    busy = false
                }
                target = null
                invalidate()
            }
        })
        a.start()
    }

    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); velocityTracker?.recycle(); velocityTracker = null }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (dragging || busy) return
        // Reset every IDLE page's translationX to 0. translationX is not a layout
        // property, so a reflow can leave a page stuck mid-transform; a layout pass
        // puts it back. Runs only when not animating, so it never fights a live
        // transition.
        for (i in 0 until COUNT) {
            val v = pages[i] ?: continue
            if (v.translationX != 0f) v.translationX = 0f
        }
    }

    companion object { const val COUNT = 3 }
}
