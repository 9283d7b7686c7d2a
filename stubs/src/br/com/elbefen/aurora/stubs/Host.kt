// Stand-in for the Android host under Robolectric: starts MainActivity on a TV box (leanback, 1920x1080),
// plays the WebView engine's page-load callbacks, sends remote keys, and calls the page's AuroraNative object.
package br.com.elbefen.aurora.stubs

import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import br.com.elbefen.aurora.MainActivity
import br.com.elbefen.aurora.NativeTv
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import org.json.JSONObject

class Host private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    /** Every event that native sent to the page, as the JSON passed to window.__auroraTvEvent. */
    val events = mutableListOf<String>()
    /** Every script that MainActivity evaluated. */
    val scripts = mutableListOf<String>()
    /** The page's answer to window.__auroraAtRoot. */
    var atRoot = true

    val web: WebView get() = field<WebView>("web")
    val tv: NativeTv get() = field<NativeTv>("nativeTv")

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    fun onScript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        val m = Regex("""window\.__auroraTvEvent\((.*)\)$""").find(script)
        if (m != null) {
            events += m.groupValues[1]
            val o = runCatching { JSONObject(m.groupValues[1]) }.getOrNull()
            // The page answers on its own turn, after the call that sent the event.
            if (o != null) android.os.Handler(Looper.getMainLooper()).post { areas.any { it.answer(this, o) } }
        }
        else if (script.contains("__auroraAtRoot")) callback?.onReceiveValue(atRoot.toString())
    }

    /** Drives the page load through MainActivity's WebViewClient, as the engine would for a URL that answers. */
    fun loadPage(url: String = shadowOf(web).lastLoadedUrl) {
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        client.onPageCommitVisible(web, url)
        client.onPageFinished(web, url)
        idle()
    }

    /** Calls a method of the page's AuroraNative object, as the page's JavaScript would. */
    fun page(method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("AuroraNative")
        val m = bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        val r = m.invoke(bridge, *args)
        idle()
        return r
    }

    fun key(code: Int) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] of clock and main looper time pass. */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun focused(): View? = activity.window.decorView.findFocus()

    /** Visible texts, in screen order (top to bottom, then left to right). */
    fun texts(): List<String> {
        val out = mutableListOf<Triple<Int, Int, String>>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE || v.alpha == 0f) return
            if (v is TextView && v.text.isNotBlank()) {
                val p = IntArray(2); v.getLocationOnScreen(p); out += Triple(p[1], p[0], v.text.toString())
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
    }

    /** One area's stand-in: its servers and settings, its answers to the page's events, its launcher commands. */
    interface Area {
        /** Starts servers and sets the settings that point the app at them, before MainActivity starts. */
        fun setUp() {}
        /** Answers an event that native sent to the page, as the page would; true when handled. */
        fun answer(host: Host, event: JSONObject): Boolean = false
        /** A launcher line (split on spaces) that this area handles; true when handled. */
        fun command(host: Host, words: List<String>): Boolean = false
    }

    companion object {
        var current: Host? = null
        val areas: List<Area> = listOf(TvSite, GamesSite, MoviesSite, SettingsSite, UpdateSite, VoiceDevice)

        /** Starts MainActivity on a TV box and loads its site page. */
        fun start(load: Boolean = true): Host {
            areas.forEach { it.setUp() }
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            val host = Host(controller)
            current = host
            controller.setup()
            if (load) host.loadPage()
            return host
        }
    }
}
