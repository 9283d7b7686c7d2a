package br.com.elbefen.aurora

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/** TV se o modo de UI for televisão, ou se houver leanback, ou se não houver tela de toque. */
fun isTelevision(activity: Activity): Boolean {
    // If the service is unavailable, as? yields null and the mode check is skipped.
    val ui = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val pm = activity.packageManager
    // Devices without a touchscreen count as TV even without leanback.
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

/** Objeto JS "AuroraNative": a página chama estes métodos. */
class NativeBridge(
    private val act: MainActivity,
    private val store: DeviceStore,
    private val host: String,
    private val pageHost: () -> String?,
    private val siteReady: () -> Unit,
    private val showNativeTv: (String) -> Unit,
    private val hideNativeTv: () -> Unit,
    private val isTv: Boolean,
    private val setEpg: (String) -> Unit,
    private val showReminder: (String) -> Unit,
    private val onMoviesData: (String, String) -> Unit,
    private val onBootState: (String) -> Unit,
    private val revealSite: () -> Unit,
) {
    /** Só a página do próprio site fala com o aparelho. */
    private fun allowed() = host.isNotEmpty() && pageHost()?.equals(host, ignoreCase = true) == true

    /** Trabalho de tela vai para a thread de UI; JSON inválido da página é descartado. */
    private fun ui(what: String, f: () -> Unit) {
        if (!allowed()) return
        act.runOnUiThread {
            try { f() } catch (e: JSONException) { Log.w("AuroraNative", "$what: JSON inválido", e) }
        }
    }

    /** Identidade do aparelho: {"mac":…,"secret":…}; vazio fora do site ou em falha. */
    @JavascriptInterface
    fun getDevice(): String {
        if (!allowed()) return ""
        val (mac, secret) = runCatching { store.get() }.getOrNull() ?: return ""
        return JSONObject().put("mac", mac).put("secret", secret).toString()
    }

    @JavascriptInterface fun isTelevision(): Boolean = allowed() && isTv
    @JavascriptInterface fun siteReady() = ui("siteReady", siteReady)
    @JavascriptInterface fun showNativeTv(json: String) = ui("showNativeTv") { showNativeTv.invoke(json) }
    @JavascriptInterface fun hideNativeTv() = ui("hideNativeTv", hideNativeTv)
    @JavascriptInterface fun setEpg(json: String) = ui("setEpg") { setEpg.invoke(json) }
    @JavascriptInterface fun showReminder(json: String) = ui("showReminder") { showReminder.invoke(json) }
    @JavascriptInterface fun onMoviesData(what: String, json: String) = ui("onMoviesData") { onMoviesData.invoke(what, json) }
    @JavascriptInterface fun onBootState(json: String) = ui("onBootState") { onBootState.invoke(json) }
    @JavascriptInterface fun revealSite() = ui("revealSite", revealSite)
}
