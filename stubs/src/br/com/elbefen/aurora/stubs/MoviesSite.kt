// Stand-in for the site's movies and series part: catalogue answers and videos served on 127.0.0.1.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject
import java.io.File

object MoviesSite : Host.Area {
    private var serve: Serve? = null

    override fun setUp() {
        // Every video is the same few bytes; the device part decides what plays.
        if (serve == null) serve = Serve { r -> if (r.path.startsWith("/v/")) Serve.Answer(200, "video/mp4", ByteArray(4096)) else null }
    }

    private fun data(name: String) = File("stubs/data/$name.json").readText().replace("{base}", serve!!.base)

    override fun answer(host: Host, event: JSONObject): Boolean {
        val (what, file) = when (event.optString("type")) {
            "movies:catalog" -> event.optString("section").let { it to if (it == "series") "movies-series" else "movies" }
            "movies:episodes" -> "episodes" to "movies-episodes-${event.optString("id")}"
            else -> return false
        }
        val json = data(file)
        // The page answers through AuroraNative; before the bridge has the method, straight to NativeTv.
        try { host.page("onMoviesData", what, json) } catch (e: NoSuchElementException) { host.tv.onMoviesData(what, json); host.idle() }
        return true
    }

    override fun command(host: Host, words: List<String>): Boolean {
        if (words.firstOrNull() !in listOf("movies", "series", "library")) return false
        host.tv.setSection(words[0])
        host.idle()
        return true
    }
}
