// Stand-in for the update server: version JSON and APK served under the site base (Site's server on 127.0.0.1).
// At start it serves the app's own version (nothing to offer). Launcher lines: `update` (serve the data file's newer
// version), `update VERSIONCODE` (the version served), `update off` (the server is down).
package br.com.elbefen.aurora.stubs

import java.io.File
import org.json.JSONObject

object UpdateSite : Host.Area {
    private val data = File("stubs/data")
    /** The versionCode served; null while the server is down. */
    var versionCode: Int? = null
    /** How many times the app asked for the version JSON. */
    @Volatile var asked = 0

    private val route = { req: Serve.Request ->
        val code = versionCode
        if (req.path == "/update.json") asked++
        when {
            req.path != "/update.json" && req.path != "/updates/aurora.apk" -> null
            code == null -> Serve.Answer(503, "text/plain", "down".toByteArray())
            req.path == "/update.json" -> Serve.Answer(JSONObject(File(data, "update.json").readText()).put("versionCode", code).toString())
            else -> Serve.Answer(200, "application/vnd.android.package-archive", File(data, "update.apk").readBytes())
        }
    }

    override fun setUp() {
        versionCode = br.com.elbefen.aurora.BuildConfig.VERSION_CODE
        if (route !in Site.routes) Site.routes += route
    }

    override fun command(host: Host, words: List<String>): Boolean {
        if (words.firstOrNull() != "update") return false
        versionCode = if (words.size == 1) JSONObject(File(data, "update.json").readText()).getInt("versionCode")
            else words[1].toIntOrNull()
        return true
    }
}
