// Stand-in for the Android host under Robolectric: starts MainActivity on a TV box (leanback, 1920x1080),
// plays the WebView engine's page loads, links, requests and full-screen video through the app's clients, sends
// remote keys, calls the page's AuroraNative object, and plays the device's part: VideoViews given a video open it
// (HostVideoView then plays it), and MediaMetadataRetriever returns the site video's frames.
package br.com.elbefen.aurora.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.VideoView
import androidx.test.platform.app.InstrumentationRegistry
import br.com.elbefen.aurora.LocalApi
import br.com.elbefen.aurora.MainActivity
import br.com.elbefen.aurora.NativeTv
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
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
            if (o != null) post { areas.any { it.answer(this, o) } }
        }
        else if (script.contains("__auroraAtRoot")) post { callback?.onReceiveValue(atRoot.toString()) }
        else if (script.contains("'Escape'")) post { Site.escape(this) }
    }

    private fun post(r: () -> Unit) { Handler(Looper.getMainLooper()).post(r) }

    /** Whether the engine plays the loads that the app asks for (Host.start's load). */
    private var engine = true

    /** MainActivity loaded [url]: the engine plays it on its next turn. */
    fun onLoadUrl(url: String) { if (engine) post { loadPage(url) } }

    private val client: WebViewClient get() = shadowOf(web).webViewClient

    private fun request(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = main
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The page shown from data (the app's error page), until the engine loads a URL. */
    private var data: String? = null

    /** MainActivity loaded a page from data: the engine shows it. */
    fun onLoadData(html: String) { data = html }

    /** The texts of the page shown from data, in page order. */
    fun pageTexts(): List<String> = data?.replace(Regex("(?s)<(script|style).*?</\\1>"), "")?.split(Regex("<[^>]*>"))
        ?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /** Drives the page load through MainActivity's WebViewClient: started, then committed and finished when the
     *  URL answers, or the main-frame error when it does not. The site stand-in then boots the page. */
    fun loadPage(url: String = shadowOf(web).lastLoadedUrl) {
        data = null
        val req = request(url, true)
        client.onPageStarted(web, url, null)
        if (client.shouldInterceptRequest(web, req) != null || status(url) > 0) {
            client.onPageCommitVisible(web, url)
            client.onPageFinished(web, url)
            Site.loaded(this, url)
        } else client.onReceivedError(web, req, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
        })
        idle()
    }

    /** A link on the page to [url]: the app's shouldOverrideUrlLoading decides, else the WebView loads it. */
    fun load(url: String) {
        if (!client.shouldOverrideUrlLoading(web, request(url, true))) web.loadUrl(url)
        idle()
    }

    /** A request of the page through shouldInterceptRequest: the app's answer, or null (loaded normally). */
    fun fetch(url: String): WebResourceResponse? = client.shouldInterceptRequest(web, request(url, false))

    /** The page's video goes full screen through MainActivity's WebChromeClient. */
    fun fullscreen(url: String = Site.base + "/video.mp4") {
        val v = VideoView(activity).apply { setVideoURI(Uri.parse(url)); start() }
        shadowOf(web).webChromeClient.onShowCustomView(v, WebChromeClient.CustomViewCallback { v.stopPlayback() })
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
        pass(16) // a frame is laid out and drawn before the press, as on a device
        val now = SystemClock.uptimeMillis()
        val handled = activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        // An arrow that no view took moves focus, as the window's view root does on a device.
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT; else -> 0
        }
        val f = focused()
        if (!handled && dir != 0 && f != null) f.focusSearch(dir)?.requestFocus(dir)
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    /** Runs what is due on the main looper; VideoViews given a URI open it. */
    fun idle() {
        do shadowOf(Looper.getMainLooper()).idle() while (openVideos())
    }

    /** Lets [ms] of clock and main looper time pass, in steps of 100 ms. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100L, left)))
            left -= 100
            idle()
        }
    }

    // The device's player (HostVideoView plays it): each video a VideoView gets is opened once.
    private val infoField = VideoView::class.java.getDeclaredField("mOnInfoListener").apply { isAccessible = true }

    private fun openVideos(): Boolean {
        val views = mutableListOf<VideoView>()
        fun walk(v: View) {
            if (v is VideoView) views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        var any = false
        for (v in views) {
            val s = shadowOf(v) as HostVideoView
            val src = s.toOpen ?: continue
            s.toOpen = null
            any = true
            val mp = MediaPlayer()
            // A file read by ranges has the length the frame decoder reports for it; a stream has none.
            val code = status(src, range = true)
            if (code in 200..399) {
                s.setDuration(if (code == 206) VIDEO_MS else -1)
                s.onPreparedListener?.onPrepared(mp)
                (infoField.get(v) as MediaPlayer.OnInfoListener?)?.onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
            } else s.onErrorListener?.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
        return any
    }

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

    /** The HTTP status [url] answers with, or -1 when it does not answer; [range] asks for its first byte, as a player. */
    fun status(url: String, range: Boolean = false): Int = runCatching {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 3000; readTimeout = 3000
            if (range) setRequestProperty("Range", "bytes=0-0")
            try { responseCode } finally { disconnect() }
        }
    }.getOrDefault(-1)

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
        val areas: List<Area> = listOf(Site, TvSite, GamesSite, MoviesSite, SettingsSite, UpdateSite, VoiceDevice)

        /** Starts MainActivity on a TV box and loads its site page. */
        fun start(load: Boolean = true): Host {
            areas.forEach { it.setUp() }
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            val host = Host(controller)
            host.engine = load
            current = host
            giveFrames()
            // A TV box is not in touch mode: the remote's keys move the focus.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            controller.setup()
            host.idle()
            return host
        }

        /** The length of every video file here, as the frame decoder and the player report it. */
        const val VIDEO_MS = 60_000

        /** The frames a decoder would return for the site's video (VIDEO_MS, 1920x1080), every 10 s at LocalApi's size. */
        private fun giveFrames() {
            // The shadow keys every MediaDataSource (FrameGrabber's HttpRangeSource) as one data source.
            val src = DataSource.toDataSource(object : MediaDataSource() {
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int) = -1
                override fun getSize() = -1L
                override fun close() {}
            })
            ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
            ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
            ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "$VIDEO_MS")
            for (i in 0..VIDEO_MS / 10_000) {
                val frame = Bitmap.createBitmap(LocalApi.WIDTH, LocalApi.WIDTH * 9 / 16, Bitmap.Config.ARGB_8888)
                frame.eraseColor(Color.HSVToColor(floatArrayOf(i * 50f, 0.6f, 0.8f)))
                ShadowMediaMetadataRetriever.addScaledFrame(src, i * 10_000_000L, frame.width, frame.height, frame)
            }
        }
    }
}
