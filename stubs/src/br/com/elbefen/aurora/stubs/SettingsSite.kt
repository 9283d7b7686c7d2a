// Stand-in for the site's settings part: parental password, categories, playlists and their PINs
// (stubs/data/settings.json). It answers the settings:* events as the page would, through onMoviesData("settings", ...).
package br.com.elbefen.aurora.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object SettingsSite : Host.Area {
    /** What the site holds; reloaded at each start, so tests may change it after Host.start(). */
    var data = JSONObject()

    /** Blocked at first: the categories the TV list marks locked. */
    override fun setUp() {
        data = JSONObject(File("stubs/data/settings.json").readText())
        val cats = tvList()?.optJSONArray("categories") ?: return
        data.put("blocked", JSONArray((0 until cats.length()).map { cats.getJSONObject(it) }.filter { it.optBoolean("locked") }.map { it.optString("id") }))
    }

    /** The site's TV list (Site.tvLists) once stubs/data/tv.json holds one; until then settings.json's categories. */
    private fun tvList(): JSONObject? = if (File("stubs/data/tv.json").exists()) JSONObject(Site.tvLists()) else null

    /** The state the app is handed: the categories of the TV list (or of settings.json), PINs only as flags. */
    fun state(): JSONObject {
        val o = JSONObject(data.toString())
        o.put("parental", data.optString("password").isNotEmpty()).remove("password")
        tvList()?.optJSONArray("categories")?.let { cats ->
            o.put("categories", JSONArray((0 until cats.length()).map { JSONObject().put("id", cats.getJSONObject(it).optString("id")).put("name", cats.getJSONObject(it).optString("name")) }))
        }
        val pls = o.getJSONArray("playlists")
        for (i in 0 until pls.length()) pls.getJSONObject(i).let { it.put("pin", it.optString("pin").isNotEmpty()) }
        return o
    }

    private fun result(purpose: String, ok: Boolean, message: String) =
        JSONObject().put("purpose", purpose).put("ok", ok).put("message", message)

    private fun send(host: Host, o: JSONObject) = to(host, "onMoviesData", "settings", o.toString())

    /** Calls the page's AuroraNative method; until NativeBridge has it, NativeTv's matching entry point. */
    private fun to(host: Host, method: String, vararg args: String) {
        val bridge = runCatching { host.page(method, *args) }
        if (bridge.isFailure) {
            if (method == "showNativeTv") host.tv.show(args[0]) else host.tv.onMoviesData(args[0], args[1])
            host.idle()
        }
    }

    /** The next TV list carries the choices: hidden categories (and channels only in them) gone, blocked ones locked. */
    private fun resendTv(host: Host) {
        val tv = tvList() ?: JSONObject().put("categories", data.getJSONArray("categories")).put("channels", JSONArray())
        tv.remove("section")
        val hidden = data.getJSONArray("hidden").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val blocked = data.getJSONArray("blocked").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val cats = tv.getJSONArray("categories")
        tv.put("categories", JSONArray((0 until cats.length()).map { cats.getJSONObject(it) }
            .filter { it.optString("id") !in hidden }.map { it.put("locked", it.optString("id") in blocked) }))
        val chs = tv.optJSONArray("channels") ?: JSONArray()
        tv.put("channels", JSONArray((0 until chs.length()).map { chs.getJSONObject(it) }.filter { ch ->
            val c = ch.optJSONArray("cats") ?: JSONArray()
            c.length() == 0 || (0 until c.length()).any { c.getString(it) !in hidden }
        }))
        to(host, "showNativeTv", tv.toString())
    }

    override fun answer(host: Host, event: JSONObject): Boolean {
        val type = event.optString("type")
        if (!type.startsWith("settings:")) return false
        when (type) {
            "settings:get" -> send(host, state())
            "settings:set" -> data.getJSONObject("values").put(event.getString("key"), event.get("value"))
            "settings:verifyparental" -> send(host, JSONObject().put("result",
                if (event.optString("password") == data.optString("password")) result(event.optString("purpose"), true, "")
                else result(event.optString("purpose"), false, "Senha parental incorreta.")))
            "settings:setparental" -> {
                data.put("password", event.getString("password"))
                send(host, state().put("result", result("setparental", true, "")))
            }
            "settings:categories" -> {
                data.put(event.getString("kind"), event.getJSONArray("ids"))
                send(host, state())
                if (event.getString("kind") != "kids") resendTv(host)
            }
            "settings:playlist" -> playlist(host, event)
        }
        return true
    }

    private fun playlist(host: Host, event: JSONObject) {
        val op = event.optString("op")
        val pls = data.getJSONArray("playlists")
        val i = (0 until pls.length()).firstOrNull { pls.getJSONObject(it).optString("id") == event.optString("id", event.optJSONObject("playlist")?.optString("id")) }
        val pl = i?.let { pls.getJSONObject(it) }
        val pinOk = pl != null && pl.optString("pin").let { it.isEmpty() || it == event.optString("pin") }
        val purpose = if (op == "check") "pin" else "playlist"
        if (!pinOk) return send(host, JSONObject().put("result", result(purpose, false, if (pl == null) "Lista não encontrada." else "PIN incorreto. Tente novamente.")))
        val message = when (op) {
            "save" -> { val p = event.getJSONObject("playlist"); p.keys().forEach { pl!!.put(it, p.get(it)) }; "Lista salva." }
            "remove" -> { pls.remove(i!!); "Lista removida." }
            "pin" -> { pl!!.put("pin", event.optString("newPin")); "PIN salvo." }
            else -> ""
        }
        send(host, state().put("result", result(purpose, true, message)))
    }
}
