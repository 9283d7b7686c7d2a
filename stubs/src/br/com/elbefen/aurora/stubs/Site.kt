// Stand-in for the site's core page (/app), served on 127.0.0.1: at load it reads the device identity, sends the
// boot steps, hands the TV lists (stubs/data/tv.json) and reveals the site; it answers __auroraAtRoot and the
// Escape. It also serves the site's video and the routes other stand-ins add under the site base.
package br.com.elbefen.aurora.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File

object Site : Host.Area {
    /** Routes other stand-ins serve under the site base (asked after the core ones). */
    val routes = mutableListOf<(Serve.Request) -> Serve.Answer?>()
    /** The site's video (full screen, preview frames); the device part decodes it as 60 s of 1920x1080. */
    private val video = ByteArray(1_500_000) { (it % 251).toByte() }
    private val server by lazy {
        Serve { r ->
            when {
                r.path == "/app" || r.path.startsWith("/app/") -> Serve.Answer("<!doctype html><title>Aurora</title>", "text/html")
                r.path == "/video.mp4" -> { videoReads++; Serve.ranged(r, video, "video/mp4") }
                else -> routes.firstNotNullOfOrNull { it(r) }
            }
        }
    }
    val base: String get() = server.base
    /** What the page read as the device identity at its last load. */
    var identity = ""
    /** Requests the site's video got. */
    @Volatile var videoReads = 0
    /** Escapes the page received. */
    var escapes = 0
    /** The lists the page hands to showNativeTv; "{site}" in the data file stands for the site base. */
    var tvLists: () -> String = {
        File("stubs/data/tv.json").takeIf { it.exists() }?.readText()?.replace("{site}", base)
            ?: """{"section":"tv","categories":[{"id":"c1","name":"Geral","count":1}],
                "channels":[{"id":"101","name":"Canal 1","num":1,"urls":["$base/video.mp4"],"cats":["c1"]}]}"""
    }

    override fun setUp() { System.setProperty("aurora.site", base) }

    /** The engine finished loading [url]: the app page boots, any other page of the site leaves the root. */
    fun loaded(host: Host, url: String) {
        if (!url.startsWith(base)) return
        host.atRoot = Uri.parse(url).path == "/app"
        if (!host.atRoot) return
        identity = host.page("getDevice") as String
        val h = Handler(Looper.getMainLooper())
        step(host, "Conectando", "Verificando o aparelho", 0.2)
        h.postDelayed({ step(host, "Carregando canais", "Listas de TV", 0.6) }, 500)
        h.postDelayed({ host.page("showNativeTv", tvLists()); step(host, "Quase pronto", "Abrindo a TV", 0.9) }, 1000)
        h.postDelayed({ host.page("onBootState", """{"loading":false}"""); host.page("revealSite") }, 1500)
    }

    private fun step(host: Host, title: String, hint: String, progress: Double) {
        host.page("onBootState", JSONObject().put("loading", true).put("title", title).put("hint", hint)
            .put("progress", progress).toString())
    }

    /** The page got Escape: it goes back to its root. */
    fun escape(host: Host) { escapes++; host.atRoot = true }
}
