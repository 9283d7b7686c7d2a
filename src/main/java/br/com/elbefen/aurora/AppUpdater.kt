/*
 * Checks the site's update.json off the UI thread and, when it lists a newer versionCode, shows a
 * card over root. If the user accepts, it downloads the APK into cache/updates with a progress
 * line and hands the file to the system installer. Control runs onOpen → offer → show, then the
 * Update button → download → downloaded → install, and onResume installs again until the installed
 * version reaches pendingCode. Background threads only reach the class fields through
 * runOnUiThread. The checking, downloading and layer flags stop a second check, a second download
 * or a second card from starting. status, updateBtn and later are assigned in show, so download
 * and downloaded can only run after show has built the card.
 */
package br.com.elbefen.aurora

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Verifica, baixa e instala novas versões do app. */
class AppUpdater(private val act: MainActivity, private val base: String, private val root: FrameLayout, private val onClose: () -> Unit) {
    /** Um APK baixado (ou baixando) para uma versão ainda não instalada: cache/updates/ não pode ser apagada. */
    var hasPending = false
        /**
         * Only this class changes it: it becomes true when a download starts, and false when that
         * download fails or when onResume finds the installed version at or above pendingCode.
         */
        private set
    /**
     * One client serves both the update.json request and the APK download.
     */
    private val http = OkHttpClient()
    /**
     * True while the update.json request is in flight; it is reset on the UI thread even when the
     * request fails, so the next onOpen can try again.
     */
    private var checking = false
    /**
     * True from the moment download starts until downloaded runs. onOpen refuses to check,
     * download ignores repeat presses, and onResume refuses to install while it is set.
     */
    private var downloading = false
    /**
     * The last versionCode shown. Each version is offered at most once per AppUpdater, even after
     * "Agora não" closes the card.
     */
    private var offered = 0
    /**
     * The versionCode being downloaded or installed; onResume compares the installed version
     * against it.
     */
    private var pendingCode = 0
    /**
     * Set only after a download is fully renamed to .apk, so onResume never installs a partial
     * file.
     */
    private var apk: File? = null
    /**
     * The overlay currently attached to root; non-null means the card is on screen.
     */
    private var layer: FrameLayout? = null
    private lateinit var status: TextView
    private lateinit var updateBtn: TextView
    private lateinit var later: TextView

    fun isOpen(): Boolean = layer != null

    /**
     * Returns false when no card is open, so a back handler can fall through. A download keeps
     * running after dismiss; progress and the failure path check layer before touching the views.
     */
    fun dismiss(): Boolean {
        val l = layer ?: return false
        root.removeView(l)
        layer = null
        onClose()
        return true
    }

    /** De volta do instalador ou da permissão: instala de novo enquanto houver pendência; limpa quando instalou. */
    fun onResume() {
        // No finished APK yet means there is nothing to install or clean up.
        val f = apk ?: return
        if (!hasPending || downloading) return
        // If the installed version is at or above the pending one, the installer succeeded. For
        // example, with pendingCode 42 and 42 now installed, the file is deleted and the flags are
        // cleared. Otherwise the user came back without installing, or from the permission screen,
        // and install is asked again.
        if (installedCode() >= pendingCode) {
            f.delete(); apk = null; hasPending = false
        } else install(f)
    }

    /** Pergunta ao site pela versão mais nova, fora da thread de UI. */
    fun onOpen() {
        // Only one check at a time, and none while downloading or while the card is shown.
        if (checking || downloading || layer != null) return
        checking = true
        thread(name = "aurora-update") {
            // runCatching turns network errors, non-2xx replies and bad JSON into null, so a
            // failed check just shows nothing.
            val info = runCatching {
                // trimEnd makes a base with or without a trailing slash give exactly one slash
                // before update.json.
                http.newCall(Request.Builder().url(base.trimEnd('/') + "/update.json").build()).execute()
                    .use { r -> if (r.isSuccessful) JSONObject(r.body!!.string()) else null }
            }.getOrNull()
            // checking is cleared before offer runs so that a failed check never blocks later
            // ones.
            act.runOnUiThread { checking = false; if (info != null) offer(info) }
        }
    }

    private fun offer(o: JSONObject) {
        // optInt gives 0 when versionCode is missing, which the next test always rejects.
        val code = o.optInt("versionCode")
        // The offer needs a code newer than the running build, not offered before, no card already
        // open, and an activity that is not finishing.
        if (code <= BuildConfig.VERSION_CODE || code == offered || layer != null || act.isFinishing) return
        offered = code
        val notes = o.optJSONArray("notes")
        // Each note becomes a line starting with "• ". A missing notes array gives an empty
        // string.
        val lines = (0 until (notes?.length() ?: 0)).joinToString("\n") { "• " + notes!!.optString(it) }
        // The Update action captures this code and url, so a retry downloads the same version.
        show("Nova versão ${o.optString("versionName")} disponível", lines) { download(code, o.optString("url")) }
    }

    private fun download(code: Int, url: String) {
        // A second press while a download runs is ignored.
        if (downloading) return
        val dir = File(act.cacheDir, "updates").apply { mkdirs() }
        // The download goes to a .part file and is renamed only when complete, so a .apk name
        // always means a whole file.
        val f = File(dir, "aurora-$code.apk")
        val part = File(dir, "aurora-$code.part")
        // hasPending turns true before any byte is written, so cache/updates is kept while the
        // download runs.
        downloading = true; hasPending = true; pendingCode = code
        // The Update button is hidden, so focus moves to "Agora não" first instead of staying on a
        // gone view.
        later.requestFocus(); updateBtn.visibility = View.GONE
        status.setTextColor(Color.WHITE); status.text = "Baixando... 0%"
        thread(name = "aurora-update-apk") {
            val ok = runCatching {
                // resolve accepts a url relative to base or an absolute one. An unresolvable url
                // gives null, and the !! throws inside runCatching, which ends on the failure
                // path.
                http.newCall(Request.Builder().url(base.toHttpUrl().resolve(url)!!).build()).execute().use { r ->
                    check(r.isSuccessful)
                    val body = r.body!!
                    // contentLength is -1 when the server sends no length.
                    val total = body.contentLength()
                    var got = 0L
                    // Starts at -1 so the first computed percentage is always posted.
                    var shown = -1
                    part.outputStream().use { out ->
                        body.byteStream().use { input ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                got += n
                                // Example: total 2,000,000 and got 500,000 give 25. With an
                                // unknown total every chunk gives -1; progress ignores it, so the
                                // text stays at "Baixando... 0%".
                                val pct = if (total > 0) (got * 100 / total).toInt() else -1
                                // Posts to the UI only when the percentage changes, so at most 101
                                // posts for a known length.
                                if (pct != shown) { shown = pct; act.runOnUiThread { progress(pct) } }
                            }
                        }
                    }
                    // A failed rename counts as a failed download.
                    check(part.renameTo(f))
                }
            }.isSuccess
            // The part file is passed along so the failure path can delete whatever was written.
            act.runOnUiThread { downloaded(if (ok) f else null, code, url, part) }
        }
    }

    private fun progress(pct: Int) {
        // Late updates are dropped once the card is closed or the download has ended.
        if (layer != null && downloading && pct >= 0) status.text = "Baixando... $pct%"
    }

    private fun downloaded(f: File?, code: Int, url: String, part: File) {
        downloading = false
        // On failure the partial file goes away and nothing is pending. If the user already closed
        // the card the failure stays silent; otherwise a red message and a retry button with the
        // same code and url appear.
        if (f == null) {
            part.delete(); hasPending = false
            if (layer == null) return
            status.setTextColor(Color.parseColor("#FF4D4D")); status.text = "Não foi possível baixar a atualização."
            updateBtn.text = "Tentar novamente"
            updateBtn.setOnClickListener { download(code, url) }
            updateBtn.visibility = View.VISIBLE
            updateBtn.requestFocus()
            return
        }
        // On success the file is kept for onResume, the card closes, and installation starts.
        apk = f
        dismiss()
        install(f)
    }

    /** Pede ao sistema que instale [f]; sem permissão de instalar deste app, abre antes essa configuração. */
    private fun install(f: File) {
        // From API 26 on, installing needs this app's own unknown-sources permission. Without it
        // the settings screen for this package opens and install returns; onResume tries again
        // when the user comes back.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            runCatching { act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))) }
            return
        }
        // The authority is packageName + ".fileprovider". FileProvider throws if no provider with
        // that authority covers the cache/updates folder.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", f)
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Failing to start the installer is swallowed; onResume will try again.
        runCatching { act.startActivity(i) }
    }

    /**
     * Uses the long version code of the installed package, so onResume compares it with
     * pendingCode as Long against Int.
     */
    @Suppress("DEPRECATION")
    private fun installedCode(): Long =
        PackageInfoCompat.getLongVersionCode(act.packageManager.getPackageInfo(act.packageName, 0))

    // ----- aviso -----
    private val scale = act.resources.displayMetrics.let { minOf(it.widthPixels / 1920f, it.heightPixels / 1080f) }
    /**
     * Scales a value on a 1920×1080 grid by the smaller screen ratio. For example, 1280×720 gives
     * 0.667, so px(30) is 20.
     */
    private fun px(v: Int) = Math.round(v * scale)

    /**
     * The text size is in raw pixels times scale, so the text follows the same grid as the
     * paddings.
     */
    private fun label(s: String, size: Int, color: Int, bold: Boolean = false) = TextView(act).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Also focusable in touch mode so remote focus and touch behave the same.
     */
    private fun button(s: String, onClick: () -> Unit) = label(s, 28, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        isFocusable = true; isFocusableInTouchMode = true
        setPadding(px(30), px(16), px(30), px(16))
        background = StateListDrawable().apply {
            // StateListDrawable uses the first matching state. The focused ring must come before
            // the empty state set, which matches everything.
            addState(intArrayOf(android.R.attr.state_focused), LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(0x33FFFFFF); cornerRadius = px(14).toFloat() },
                GradientRing(px(4).toFloat(), px(14).toFloat(), Color.parseColor("#8B6CF6"), Color.parseColor("#22C7E8")))))
            addState(intArrayOf(), GradientDrawable().apply { setColor(0x1AFFFFFF); cornerRadius = px(14).toFloat() })
        }
        setOnClickListener { onClick() }
    }

    /**
     * Builds the card and assigns status, updateBtn and later, which download and downloaded need
     * afterwards.
     */
    private fun show(title: String, notes: String, onUpdate: () -> Unit) {
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(GamesTheme.PANEL); cornerRadius = px(22).toFloat()
                setStroke(px(2), Color.parseColor("#33FFFFFF"))
            }
            setPadding(px(44), px(36), px(44), px(30))
        }
        card.addView(label(title, 38, Color.WHITE, true))
        card.addView(label(notes, 25, Color.parseColor("#8E98B3")).apply { setPadding(0, px(14), 0, 0) })
        status = label("", 25, Color.WHITE, true).apply { setPadding(0, px(14), 0, 0) }
        card.addView(status)
        updateBtn = button("Atualizar", onUpdate)
        later = button("Agora não") { dismiss() }
        val row = LinearLayout(act).apply { gravity = Gravity.END; setPadding(0, px(26), 0, 0) }
        row.addView(later, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(18) })
        row.addView(updateBtn)
        card.addView(row)
        // O foco fica nos botões do aviso: só esquerda/direita entre eles.
        val keys = View.OnKeyListener { v, code, ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) return@OnKeyListener false
            // Left always goes to "Agora não". Right goes to Update only while it is visible,
            // which it is not during a download. Up and down are consumed, so focus cannot leave
            // the card for the views behind it.
            when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { later.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (updateBtn.visibility == View.VISIBLE) updateBtn.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> false
            }
        }
        later.setOnKeyListener(keys); updateBtn.setOnKeyListener(keys)
        val l = FrameLayout(act).apply {
            // Clickable so touches on the dimmed backdrop do not reach the views underneath.
            isClickable = true
            setBackgroundColor(Color.parseColor("#B3000000"))
            addView(card, FrameLayout.LayoutParams(px(860), -2, Gravity.CENTER))
        }
        // layer is set before the view is added, so isOpen and onOpen see the card at once.
        layer = l
        root.addView(l, FrameLayout.LayoutParams(-1, -1))
        updateBtn.requestFocus()
    }
}
