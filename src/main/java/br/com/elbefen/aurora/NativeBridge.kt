package br.com.elbefen.aurora

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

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
)
