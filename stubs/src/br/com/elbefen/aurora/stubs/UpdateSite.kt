// Stand-in for the update server: version JSON and APK served on 127.0.0.1, under the site base.
// Launcher lines: `update VERSIONCODE` (the version served), `update off` (the server is down).
package br.com.elbefen.aurora.stubs

import java.io.File
import org.json.JSONObject

object UpdateSite : Host.Area {
    private val data = File("stubs/data")
    /** The versionCode served; null while the server is down. */
    var versionCode: Int? = null
    /** How many times the app asked for the version JSON. */
    @Volatile var asked = 0

    private val server by lazy { Serve(::route) }

    fun route(req: Serve.Request): Serve.Answer? {
        if (req.path == "/update.json") asked++
        val code = versionCode ?: return Serve.Answer(503, "text/plain", "down".toByteArray())
        return when (req.path) {
            "/update.json" -> Serve.Answer(JSONObject(File(data, "update.json").readText()).put("versionCode", code).toString())
            "/updates/aurora.apk" -> Serve.Answer(200, "application/vnd.android.package-archive", File(data, "update.apk").readBytes())
            else -> null
        }
    }

    override fun setUp() {
        versionCode = JSONObject(File(data, "update.json").readText()).getInt("versionCode")
        System.setProperty("aurora.site", server.base)
    }

    override fun command(host: Host, words: List<String>): Boolean {
        if (words.firstOrNull() != "update") return false
        versionCode = words.getOrNull(1)?.toIntOrNull()
        return true
    }
}
