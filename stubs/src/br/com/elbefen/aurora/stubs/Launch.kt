// Stand-in for the person at the TV: the launcher (bash stubs/start) runs MainActivity under Robolectric through the
// Host, prints the stand-in servers' bases, and reads lines from standard input: remote keys, page calls and the
// commands below; after each line it prints what native sent to the page, what was opened outside the app and which
// view has focus.
package br.com.elbefen.aurora.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File

object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    val keys: Map<String, Int> = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        "menu" to KeyEvent.KEYCODE_MENU, "info" to KeyEvent.KEYCODE_INFO, "search" to KeyEvent.KEYCODE_SEARCH,
        "chup" to KeyEvent.KEYCODE_CHANNEL_UP, "chdown" to KeyEvent.KEYCODE_CHANNEL_DOWN,
        "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "a" to KeyEvent.KEYCODE_BUTTON_A, "b" to KeyEvent.KEYCODE_BUTTON_B,
    ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }
}

/** The launcher's Robolectric session (not a test: surefire runs only *Test classes). */
@RunWith(RobolectricTestRunner::class)
class Session {
    private lateinit var host: Host
    private var seen = 0
    private var escapes = 0
    private var toasts = 0

    @Test
    fun run() {
        // Frames run as the clock passes, so `wait S` lets S seconds pass for the app (countdowns, animations).
        ShadowChoreographer.setPaused(true)
        host = Host.start()
        println("site: ${Site.base}/app (its streams, videos and update server under the same base)")
        println("games API and goal host: ${GamesSite.base}")
        report()
        val input = System.`in`.bufferedReader()
        while (!host.activity.isFinishing) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            runCatching { command(line) }.onFailure { println("error: $it") }
            // What the line started (a fade-in, a posted load, a layout) finishes in the short time of a key press.
            if (!line.startsWith("wait")) pass(0.5)
            report()
        }
    }

    private fun command(line: String) {
        val w = line.split(Regex("\\s+"))
        when (w[0]) {
            "page" -> page(w[1], line)
            // Real time passes too, so that the app's network threads answer as they would meanwhile.
            "wait" -> pass(w[1].toDouble())
            "load" -> host.load(w[1])
            // The WebView itself goes there, as a redirect or a script would (no link check).
            "open" -> { host.web.loadUrl(w[1]); host.idle() }
            "home" -> { host.controller.pause().stop(); host.idle() }
            "resume" -> { host.controller.restart().resume(); host.idle() }
            "install" -> shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(w[1] == "yes")
            "fullscreen" -> host.fullscreen()
            "fetch" -> println(host.fetch(w[1])?.let { "${it.statusCode} ${it.mimeType} ${it.data?.readBytes()?.size ?: 0} bytes" }
                ?: "null: the page loads it normally")
            "shot" -> shot(File(w[1]))
            "text" -> (host.pageTexts().takeIf { host.web.isShown }.orEmpty() + host.texts()).forEach { println("  $it") }
            else -> when {
                Host.areas.any { it.command(host, w) } -> {}
                w[0] in Launch.keys -> host.key(Launch.keys.getValue(w[0]))
                else -> println("unknown: $line")
            }
        }
    }

    /** Lets [seconds] of clock and real time pass. */
    private fun pass(seconds: Double) = repeat((seconds * 10).toInt().coerceAtLeast(1)) { Thread.sleep(100); host.pass(100) }

    /** `page METHOD ARG...`: the last argument is the rest of the line (JSON may hold spaces). */
    private fun page(method: String, line: String) {
        val bridge = shadowOf(host.web).getJavascriptInterface("AuroraNative")
        val n = bridge.javaClass.methods.first { it.name == method }.parameterCount
        val args = line.split(Regex("\\s+"), limit = n + 2).drop(2)
        host.page(method, *args.toTypedArray())?.takeIf { it != Unit }?.let { println("= $it") }
    }

    private fun shot(file: File) {
        val v = host.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    private fun report() {
        host.events.drop(seen).forEach { println("page <- $it") }
        seen = host.events.size
        if (Site.escapes != escapes) { println("page <- Escape"); escapes = Site.escapes }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount(); println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        shadowOf(host.activity).nextStartedActivity?.let {
            println("opened outside the app: " + listOfNotNull(it.action, it.dataString, it.type).joinToString(" "))
        }
        println("focus: ${describe(host.focused())}")
        if (host.activity.isFinishing) println("the app closed")
    }

    private fun describe(v: View?): String {
        if (v == null) return "none"
        val texts = mutableListOf<String>()
        fun walk(x: View) {
            if (x is TextView && x.text.isNotBlank()) texts += x.text.toString()
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return v.javaClass.simpleName + (v.contentDescription?.let { " [$it]" } ?: "") +
            texts.take(3).joinToString("") { " \"$it\"" }
    }
}
