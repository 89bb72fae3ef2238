/*
 * The app's host here (there is no phone): under Robolectric it starts the stand-in backend on 127.0.0.1:8080 and the
 * stand-in ring, creates and resumes UiActivity, prints the texts its screen shows and saves a PNG of it.
 * Run: mvn -q test -Dtest=UiLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calvito.selftest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvito.stubs.backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.calvito.stubs.ring.StandInRing
import java.io.File
import java.time.Duration

/** Texts of the TextViews (buttons included) that are shown under [v], in screen order. */
fun screenTexts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { screenTexts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Lets real time and the main looper's clock run together until [done] holds (or [ms] pass). */
fun settle(ms: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    var t = System.currentTimeMillis()
    while (t < end) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - t))
        t = now
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class UiLauncher {
    @Test
    fun launch() {
        Backend(File("stubs/backend/seed.json")).start(8080)
        StandInRing().placeInRange(RuntimeEnvironment.getApplication())
        // The backend address setting points at this machine, so no start falls back to the fixed default address.
        RuntimeEnvironment.getApplication().getSharedPreferences("xc_ui", 0).edit().putString("base", "http://127.0.0.1:8080")
            .putBoolean("base_user", true).putBoolean("base_migrated_20261119", true).commit()
        val root = Robolectric.buildActivity(UiActivity::class.java).setup().get().window.decorView
        settle(2000)
        screenTexts(root).filter { it.isNotBlank() }.forEach(::println)
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        val out = File("target/ui-start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${out.path}")
    }
}
