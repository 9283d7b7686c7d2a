package br.com.elbefen.aurora

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import coil.Coil
import java.io.File
import org.json.JSONObject

@Suppress("SetJavaScriptEnabled")
class MainActivity : Activity() {

    private var bootSplash: BootSplash? = null
    /**
     * Written on the page-load callbacks and read by NativeBridge through a lambda, possibly from
     * a thread other than the UI thread, so it is volatile.
     */
    @Volatile private var pageHost: String? = null
    /** Base do site; a propriedade aurora.site aponta para outro (o stand-in local). */
    private val site: String = System.getProperty("aurora.site") ?: "https://aurora-iptv.example"
    private val siteUri: Uri by lazy { Uri.parse(site) }
    private lateinit var api: LocalApi
    lateinit var updater: AppUpdater
    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var nativeTv: NativeTv
    private var splash: View? = null
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var failed = false
    private var lastBackAt = 0L
    private var webLoading = false
    private var nativeShownInCycle = false
    private var bootReveal: Runnable? = null
    private val bootHandler = Handler(Looper.getMainLooper())
    private var gamesReady = false

    // Marca de início do boot, para medir em logcat onde o tempo se gasta
    // (filtro: adb logcat -s AuroraBoot).
    private val bootT0 = SystemClock.elapsedRealtime()
    private fun bootLog(msg: String): Int {
        val dt = SystemClock.elapsedRealtime() - bootT0
        return Log.i("AuroraBoot", "+${dt} ms  $msg")
    }

    // ----- gestão do cache de imagens do Coil (memória + disco) -----
    private fun imageCacheDir() = File(cacheDir, "image_cache")
    /**
     * Recursive. An unreadable or missing directory counts as 0 bytes.
     */
    private fun dirSize(f: File): Long =
        if (f.isFile) f.length() else f.listFiles()?.sumOf { dirSize(it) } ?: 0L
    /** (temp, imagens) em bytes: pasta cache/ inteira menos image_cache/ → temp. */
    fun cacheSizes(): Pair<Long, Long> {
        val images = dirSize(imageCacheDir())
        // The two sizes come from separate directory walks, and files can change in between. The
        // result is clamped so temp is never negative.
        val temp = (dirSize(cacheDir) - images).coerceAtLeast(0L)
        return temp to images
    }
    /** Limpa o cache temporário (cache HTTP do WebView e arquivos em cache/),
     *  preservando image_cache/ e a pasta de atualização baixada. */
    fun clearTempCache() {
        // true also removes the WebView's disk cache, not just memory.
        web.clearCache(true)
        cacheDir.listFiles()?.forEach { f ->
            if (f.name == "image_cache") return@forEach
            // The downloaded update is kept only while the updater still has it pending; otherwise
            // it is deleted like any other temp file.
            if (f.name == "updates" && updater.hasPending) return@forEach
            f.deleteRecursively()
        }
    }
    /** Limpa o cache de imagens da galeria (memória + disco do Coil) — força
     *  re-download das imagens ao reabrir o app. */
    fun clearImageCache() {
        val loader = Coil.imageLoader(this)
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }

    /**
     * trimEnd avoids a double slash if the base ends with "/".
     */
    private val appUrl: String
        get() = site.trimEnd('/') + "/app"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        api = LocalApi(site)

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(web)

        // Sobreposicao nativa de TV. Quando visivel, o foco do
        // controle vai para ela e o WebView (web) para de receber setas/OK.
        nativeTv = NativeTv(this) { ev ->
            val js = "window.__auroraTvEvent&&window.__auroraTvEvent($ev)"
            // Bridge callbacks may arrive off the UI thread, and evaluateJavascript must run on
            // it.
            runOnUiThread { web.evaluateJavascript(js, null) }
        }
        // Trava o foco da TV nativa enquanto o aviso de atualização está aberto.
        nativeTv.setFocusLocked { updater.isOpen() }
        root.addView(nativeTv.view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))

        // Auto-updater (nao depende de WebView; recebe seu proprio overlay).
        // Ao fechar o aviso/listas, o foco volta ao fluxo correto: a sobreposicao
        // nativa de TV (se estiver visivel) ou o WebView.
        updater = AppUpdater(this, site, root) {
            if (nativeTv.isShowing) nativeTv.refocus() else {
                web.isFocusable = true; web.requestFocus()
            }
        }

        // Boot: na TV mostra a tela de início nativa enquanto os jogos são
        // pré-carregados; nos demais aparelhos, uma tela de abertura simples.
        if (isTelevision(this)) {
            bootSplash = BootSplash(this, nativeTv)
            root.addView(bootSplash!!.view, FrameLayout.LayoutParams(-1, -1))
            // Trava de segurança: se algo travar no caminho, libera sem prender.
            bootHandler.postDelayed({ bootSplash?.hide() }, 45000)
            // Pré-carrega os jogos para a galeria abrir rapida.
            nativeTv.games.preload { gamesReady = true; bootLog("jogos prontos") }
            // Se os jogos não ficarem prontos a tempo, não prende a tela de início.
            bootHandler.postDelayed({ gamesReady = true }, 8000)
        } else {
            splash = buildSplash()
            root.addView(splash!!)
        }
        setContentView(root)
        hideSystemBars()
        keepAboveKeyboard()

        web.settings.apply {
            javaScriptEnabled = true
            // Na TV renderiza em largura de "desktop" e escala para caber.
            // Não afeta o telefone.
            if (isTelevision(this@MainActivity)) {
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            domStorageEnabled = true                 // localStorage/sessionStorage (sessao do painel)
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false // <video> autoplay
            // Libera conteúdo misto passivo (imagens e mídia http dentro da página https).
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Adds an app tag and the device make and model, URL-encoded. For example "Acme" and
            // "Box One" become "Acme_Box%20One".
            userAgentString = "$userAgentString AuroraAndroid/1.46.33 " +
                "AuroraModel/${Uri.encode(Build.MANUFACTURER + "_" + Build.MODEL)}"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // The main WebView refuses third-party cookies; only the site's own cookies are
            // stored.
            setAcceptThirdPartyCookies(web, false)
        }

        // Bridge do gate: dispositivo nativo <-> gate da pagina
        web.addJavascriptInterface(
            NativeBridge(
                this, DeviceStore(this), siteUri.host ?: "",
                { pageHost },
                { siteReady() },
                { json -> showNativeTv(json) },
                { hideNativeTv() },
                isTelevision(this),
                { json -> nativeTv.setEpg(json) },
                { json -> nativeTv.showReminder(json) },
                { what, json -> nativeTv.onMoviesData(what, json) },
                { json -> onBootState(json) },
                { revealSite() }
            ),
            "AuroraNative"
        )

        web.webViewClient = client
        web.webChromeClient = chrome

        // State is restored first, so the app URL is loaded only on a fresh start with no restored
        // page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        if (web.url == null) web.loadUrl(appUrl)
    }

    private fun buildSplash(): View = FrameLayout(this).apply {
        setBackgroundColor(Color.parseColor("#0A0F24"))
        isClickable = true
    }

    /** Site carregado e liberado pelo gate; some a tela de abertura nativa. */
    fun siteReady() = runOnUiThread { hideSplash() }

    private fun hideSplash() {
        val s = splash ?: return
        splash = null
        // splash is cleared before the fade, so later calls do nothing. That covers the 6 s and 4
        // s timers, siteReady and errors.
        s.animate().alpha(0f).setDuration(180).withEndAction { root.removeView(s) }.start()
    }

    private val client = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            api.handle(request)

        override fun onPageCommitVisible(view: WebView, url: String?) {
            // Após o primeiro desenho, recolhe a tela de abertura em até 6 s.
            view.postDelayed({ hideSplash() }, 6000)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Rede de segurança caso o site nunca avise que está pronto.
            bootLog("pagina terminou de carregar")
            view.postDelayed({ hideSplash() }, 4000)
        }
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            bootLog("pagina comecou a carregar")
            failed = false
            // pageHost is set only when the new URL's scheme matches the site's scheme; any other
            // URL leaves it null. A "data:" or "about:" page is an example.
            pageHost = Uri.parse(url.orEmpty()).takeIf {
                it.scheme.equals(siteUri.scheme, ignoreCase = true)
            }?.host
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource failures are ignored. Only a failed main page shows the local error page
            // and drops both splashes.
            if (!request.isForMainFrame) return
            failed = true
            hideSplash()
            bootSplash?.hide()
            view.loadDataWithBaseURL(null, errorPage(), "text/html", "utf-8", null)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Only URLs with the same host and scheme as siteUri stay in the WebView. Other https
            // links go to an external app, and failures there are swallowed. Every other scheme is
            // dropped.
            if (
                request.url.host.equals(siteUri.host, ignoreCase = true) &&
                request.url.scheme.equals(siteUri.scheme, ignoreCase = true)
            ) return false // legitimo
            if (request.url.scheme == "https") {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            }
            return true
        }

        // Renderer morreu: recria a activity em vez de fechar o app
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true keeps the app process alive after the renderer dies. The activity is
            // rebuilt with a new WebView, because the old one can no longer be used.
            runOnUiThread { recreate() }
            return true // consumido
        }
    }

    private val chrome = object : WebChromeClient() {
        // Mensagens [boot] do console -> logcat também (filtro: adb logcat -s AuroraBoot)
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            if (cm.message().startsWith("[boot]")) bootLog(cm.message())
            return super.onConsoleMessage(cm)
        }

        // Vídeo em tela cheia.
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one fullscreen view at a time: a second request is refused by hiding it at once
            // through its own callback.
            if (customView != null) { callback.onCustomViewHidden(); return }
            customView = view
            customCallback = callback
            root.addView(view, FrameLayout.LayoutParams(-1, -1))
            web.visibility = View.GONE
            hideSystemBars()
        }

        override fun onHideCustomView() {
            customView?.let { root.removeView(it) }
            customView = null
            customCallback?.onCustomViewHidden()
            customCallback = null
            web.visibility = View.VISIBLE
        }

        // Every page permission request is refused, including camera and microphone.
        override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
    }

    /** Pagina local mostrada se o site oficial nao responder. */
    private fun errorPage(): String = """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
        <body style="margin:0;background:#05070d;color:#e6ebf5;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center">
        <style>#b{font-size:22px;padding:14px 34px;border-radius:12px;border:3px solid transparent;background:#2f7bff;color:#fff;outline:none}
        </style>
        <div style="padding:24px"><h2>Sem conexão com o servidor</h2>
        <p style="opacity:.7">Verifique a internet do aparelho. O aplicativo tentará reconectar automaticamente, ou pressione OK para tentar agora.</p>
        <button id="b" autofocus>Tentar novamente</button>
        <p id="s" style="opacity:.7;min-height:24px"></p></div>
        <script>
        var b=document.getElementById('b'),s=document.getElementById('s'),busy=false;
        function tentar(){
          if(busy)return;busy=true;s.textContent='Tentando conectar...';
          fetch('$appUrl',{mode:'no-cors',cache:'no-store'}).then(function(){location.replace('$appUrl')}).catch(function(){busy=false;s.textContent='Ainda sem conexão. Uma nova tentativa será feita em instantes.'});
        }
        b.onclick=tentar;b.focus();setInterval(tentar,10000);
        </script></body>"""

    /** Empurra o conteudo pela altura do teclado virtual, para o formulario
     *  nao ficar oculto embaixo dele. */
    private fun keepAboveKeyboard() {
        val decor = window.decorView
        decor.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect(); decor.getWindowVisibleDisplayFrame(r)
            // Keyboard height is the root height minus the visible frame bottom. Example: root
            // 1920, visible bottom 1200 gives 720, which is above 288 (15%), so the padding is
            // 720. A 126 px navigation bar stays under 15% and gets no padding.
            val kb = decor.rootView.height - r.bottom
            val pad = if (kb > decor.rootView.height * 0.15) kb else 0
            // Padding is set only when it changes, because setPadding inside a global-layout
            // listener triggers another layout pass.
            if (root.paddingBottom != pad) root.setPadding(0, 0, 0, pad)
        }
    }

    private fun hideSystemBars() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be cleared while the window loses focus, for example by a dialog, so
        // they are reapplied when focus returns.
        if (hasFocus) hideSystemBars()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Traduz os botoes A/B de gamepad para OK/Voltar.
        return super.dispatchKeyEvent(
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> KeyEvent(
                    event.downTime, event.eventTime, event.action,
                    KeyEvent.KEYCODE_DPAD_CENTER, event.repeatCount, event.metaState,
                    event.deviceId, 0, event.flags, event.source
                )
                KeyEvent.KEYCODE_BUTTON_B -> KeyEvent(
                    event.downTime, event.eventTime, event.action,
                    KeyEvent.KEYCODE_BACK, event.repeatCount, event.metaState,
                    event.deviceId, 0, event.flags, event.source
                )
                else -> event
            }
        )
    }

    /** Etapas do boot informadas pelo site; atualizam a tela de início. */
    private fun onBootState(json: String) {
        // Only TV has a bootSplash, so boot states are dropped on other devices.
        val s = bootSplash ?: return  // não-TV ignora
        val o = JSONObject(json)
        val loading = o.optBoolean("loading")
        bootLog("etapa: loading=$loading \"${o.optString("title")}\" " +
            "${(o.optDouble("progress", 0.0) * 100).toInt()}%")
        // Cancela a revelação pendente; uma nova etapa reinicia o ciclo.
        bootReveal?.let { bootHandler.removeCallbacks(it) }
        if (loading) {
            // The "native shown" flag is reset only when loading starts, not on every loading
            // step. A showNativeTv inside the same cycle therefore still shortens the final wait.
            if (!webLoading) nativeShownInCycle = false
            webLoading = true
            s.show()
            s.update(o.optString("title"), o.optString("hint"),
                o.optDouble("progress", 0.0).toFloat())
        } else {
            // Concluiu as etapas: espera curta se a TV nativa já abriu neste
            // ciclo, mais longa se não.
            webLoading = false
            val r = Runnable { hideBootWhenReady() }
            bootReveal = r
            // Wait 600 ms if the native TV already opened in this cycle, otherwise 3500 ms. Any
            // later boot step cancels this through bootReveal.
            bootHandler.postDelayed(r, if (nativeShownInCycle) 600L else 3500L)
        }
    }

    /** Só recolhe o splash quando a galeria está pronta (senão tenta de novo em 200 ms). */
    private fun hideBootWhenReady() {
        // Polls every 200 ms. The 8000 ms timer in onCreate forces gamesReady, so this loop cannot
        // run forever.
        if (gamesReady) { bootSplash?.hide() }
        else bootHandler.postDelayed({ hideBootWhenReady() }, 200)
    }

    /** Site terminou o boot: cancela a revelação pendente e recolhe a tela de início. */
    private fun revealSite() {
        // Unlike hideBootWhenReady, this hides the boot screen without waiting for gamesReady.
        bootReveal?.let { bootHandler.removeCallbacks(it) }
        webLoading = false
        bootSplash?.hide()
    }

    /** App mostra a sobreposicao nativa de TV e entrega as listas do painel. */
    private fun showNativeTv(json: String) {
        bootLog("TV nativa recebeu os canais")
        nativeShownInCycle = true
        nativeTv.show(json)
        // Se o site não está carregando, recolhe a tela de início em breve.
        if (!webLoading) {
            // Replaces any pending reveal, so only the latest schedule runs.
            bootReveal?.let { bootHandler.removeCallbacks(it) }
            val r = Runnable { hideBootWhenReady() }
            bootReveal = r
            bootHandler.postDelayed(r, 600)
        }
        // Tira o foco do WebView para as setas do controle nao rolarem o gate.
        web.isFocusable = false
        web.isFocusableInTouchMode = false
        web.clearFocus()
    }

    /** Esconde a sobreposicao nativa e devolve o foco ao WebView. */
    private fun hideNativeTv() {
        nativeTv.hide()
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        web.requestFocus()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) { chrome.onHideCustomView(); return true }
            if (updater.dismiss()) return true     // fecha listas primeiro
            // On the local error page, Back falls through to the default behaviour instead of the
            // SPA logic.
            if (failed) return super.onKeyDown(keyCode, event)

            // Gate capturou o controle: Voltar fecha a overlay nativa primeiro e
            // so depois sai.
            if (nativeTv.isShowing) {
                if (!nativeTv.handleBack()) {
                    val now = System.currentTimeMillis()
                    // Exit only if Back is pressed again within 2500 ms. Otherwise the time is
                    // recorded and a hint is shown.
                    if (now - lastBackAt < 2500) finish()
                    else { lastBackAt = now; Toast.makeText(this, "Pressione Voltar novamente para sair", Toast.LENGTH_SHORT).show() }
                }
                return true
            }

            // Le o marcador que a SPA mantem em window: na raiz, Voltar duas
            // vezes sai.
            web.evaluateJavascript("(function(){return window.__auroraAtRoot===true})()") { res ->
                if (res == "true") {
                    val now = System.currentTimeMillis()
                    if (now - lastBackAt < 2500) finish()
                    else { lastBackAt = now; Toast.makeText(this, "Pressione Voltar novamente para sair", Toast.LENGTH_SHORT).show() }
                } else {
                    // SPA: envia Escape ao elemento focado da pagina.
                    web.evaluateJavascript(
                        "(function(){var t=document.activeElement||document.body;" +
                        "var e=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27," +
                        "bubbles:true,cancelable:true});t.dispatchEvent(e);})()", null
                    )
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    // Entrega resultados de permissão/ditado de voz à NativeTv
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only these request codes are forwarded to the voice handler; any other result is ignored
        // here.
        if (requestCode == NativeVoice.REQ_ACTIVITY) nativeTv.voice.onActivityResult(requestCode, resultCode, data)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grant array, such as a cancelled request, counts as denied.
        if (requestCode == NativeVoice.REQ_PERMISSION) nativeTv.voice.onPermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun onResume() {
        super.onResume()
        updater.onResume()
        // Runs 3 s after each resume, not only the first launch.
        web.postDelayed({ updater.onOpen() }, 3000) // checa update após voltar a abrir
    }
    override fun onPause() {
        if (::nativeTv.isInitialized) nativeTv.saveProgress()
        // Writes the site's session cookies to disk so they survive the process being killed.
        super.onPause(); CookieManager.getInstance().flush()
    }
    // Ciclo de vida para o player nativo: ao ir para segundo plano pausa;
    // ao voltar retoma de onde parou.
    override fun onStart() {
        super.onStart()
        if (::nativeTv.isInitialized) nativeTv.resumeFromBackground()
    }
    override fun onStop() {
        if (::nativeTv.isInitialized) nativeTv.pauseForBackground()
        // Pausa as mídias do site ao ir para segundo plano.
        web.evaluateJavascript(
            "document.querySelectorAll('video,audio').forEach(function(m){try{m.pause()}catch(e){}})",
            null
        )
        super.onStop()
    }
    override fun onDestroy() {
        // nativeTv and the views are released before the WebView is destroyed, so the WebView is
        // already detached from the layout when it is destroyed. Pending boot timers go with them.
        bootHandler.removeCallbacksAndMessages(null)
        nativeTv.release(); root.removeAllViews(); web.destroy(); super.onDestroy()
    }
}
