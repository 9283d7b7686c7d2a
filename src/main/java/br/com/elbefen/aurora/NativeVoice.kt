/*
 * Captures one spoken phrase and hands it to a callback. listen first makes sure RECORD_AUDIO is
 * granted. It then runs an in-app SpeechRecognizer behind a modal overlay (orb, title, hint,
 * status), or falls back to the system recognition activity. The pending callback onText is the
 * shared state: listen sets it, each path clears it before calling it or when giving up, and
 * onPermission and onActivityResult do nothing without it. The hosting activity must forward
 * permission results to onPermission and activity results to onActivityResult.
 */
package br.com.elbefen.aurora

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Busca por voz (NativeTv.voice). */
class NativeVoice(private val tv: NativeTv) {
    private val act: Activity get() = tv.activity
    /**
     * Non-null while a capture waits for its result; cleared before the callback runs, so a late
     * or repeated result finds nothing to deliver.
     */
    private var onText: ((String) -> Unit)? = null
    private var title = ""
    private var hint = ""
    /**
     * Created by build on the first show and afterwards only switched between VISIBLE and GONE, so
     * isOpen stays false until the first in-app capture.
     */
    private var layer: FrameLayout? = null
    /**
     * These lateinit views are set only in build; start calls show before creating the recognizer,
     * so listener callbacks find them assigned.
     */
    private lateinit var orb: VoiceOrb
    private lateinit var titleView: TextView
    private lateinit var hintView: TextView
    private lateinit var status: TextView
    private var recognizer: SpeechRecognizer? = null
    /**
     * The view that had focus when the overlay opened; close gives focus back to it.
     */
    private var opener: View? = null

    val isOpen: Boolean get() = layer?.visibility == View.VISIBLE

    /**
     * Order matters: without permission the request is made and onPermission resumes later; with a
     * recognition service the overlay path runs; otherwise the system activity is used, with title
     * as its prompt.
     */
    fun listen(title: String, hint: String, onText: (String) -> Unit) {
        this.title = title; this.hint = hint; this.onText = onText
        when {
            ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_PERMISSION)
            SpeechRecognizer.isRecognitionAvailable(act) -> start()
            else -> askActivity()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes belong to other callers; a cancelled or empty answer only shows the
        // MISSED toast.
        if (requestCode != REQ_ACTIVITY) return
        val cb = onText ?: return
        onText = null
        val said = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (resultCode == Activity.RESULT_OK && !said.isNullOrBlank()) cb(said)
        else toast(MISSED)
    }

    fun onPermission(granted: Boolean) {
        if (onText == null) return
        // A denied permission and a missing recognition service both fall back to the system
        // activity.
        if (granted && SpeechRecognizer.isRecognitionAvailable(act)) start() else askActivity()
    }

    /** Tecla de busca do controle: a voz do teclado de busca à vista, ou a busca de canais por voz. */
    fun fromRemote() {
        // A visible movies keyboard takes the key for its own voice input, and return skips the
        // channel search.
        tv.movies.keyboard?.takeIf { it.view.isShown }?.let { it.startVoice(); return }
        listen("Buscar canais", "Diga o nome do canal.") { said ->
            val ch = bestChannel(said)
            if (ch != null) tv.selectChannel(ch) else toast("Nenhum canal encontrado para \"$said\".")
        }
    }

    /** Voltar com a escuta aberta: fecha a camada. NativeTv.handleBack pergunta aqui primeiro. */
    fun back(): Boolean {
        // Clearing onText first means nothing reaches the caller once the layer is closed; false
        // lets the caller handle Back itself.
        if (!isOpen) return false
        onText = null
        close()
        return true
    }

    /** O canal cujo nome (sem qualidade nem acentos) contém o que foi dito; o nome mais curto vence. */
    private fun bestChannel(said: String): TvChannel? {
        val q = GameChannels.key(said)
        // Every key contains the empty string, so an empty query would match every channel; it
        // yields null instead.
        if (q.isEmpty()) return null
        // Example: for q "abc", keys "abcd", "xabc" and "abc 2" have lengths 4, 4 and 5. The two
        // length-4 keys tie, and "abcd" wins because false from !startsWith sorts before true.
        // Full ties keep channel order, since minWithOrNull keeps the first minimum.
        return tv.channels.map { it to GameChannels.key(it.name) }.filter { it.second.contains(q) }
            .minWithOrNull(compareBy({ it.second.length }, { !it.second.startsWith(q) }))?.first
    }

    private fun askActivity() {
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANG)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, title)
        // If the activity cannot start, for example because no app handles the intent, the
        // callback is dropped and the user is told.
        runCatching { act.startActivityForResult(i, REQ_ACTIVITY) }
            .onFailure { onText = null; toast("Busca por voz indisponível neste aparelho.") }
    }

    private fun start() {
        // A previous recognizer is destroyed so only one listens at a time.
        show()
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(act).apply {
            setRecognitionListener(listener)
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANG))
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { orb.mode = VoiceOrb.LISTEN }
        override fun onBeginningOfSpeech() { orb.mode = VoiceOrb.LISTEN }
        // O rms vem em dB, de cerca de -2 (silêncio) a 10 (voz alta).
        override fun onRmsChanged(rmsdB: Float) { orb.level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f) }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { orb.mode = VoiceOrb.THINK }
        // Errors leave the overlay open with MISSED shown and the callback still pending; back()
        // closes it.
        override fun onError(error: Int) { missed() }
        override fun onResults(results: Bundle?) {
            val said = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            val cb = onText
            // A blank result is treated like an error and keeps the overlay open.
            if (said.isNullOrBlank() || cb == null) { missed(); return }
            onText = null
            // close runs before the callback, so any focus change the callback makes comes after
            // the focus restore.
            close()
            cb(said)
        }
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun missed() {
        orb.mode = VoiceOrb.IDLE
        status.text = MISSED
    }

    private fun show() {
        if (layer == null) build()
        titleView.text = title; hintView.text = hint; status.text = ""
        orb.mode = VoiceOrb.LISTEN; orb.level = 0f
        // Only the first show of an open session records the opener; a repeat show would otherwise
        // record a view inside the layer.
        if (!isOpen) opener = tv.view.findFocus()
        layer!!.visibility = View.VISIBLE
        layer!!.bringToFront()
        // Focus on the layer sends remote keys to its key listener, which keeps them from the
        // views beneath.
        layer!!.requestFocus()
    }

    private fun close() {
        recognizer?.destroy(); recognizer = null
        layer?.visibility = View.GONE
        val op = opener; opener = null
        // If the opener was detached meanwhile, tv.refocus chooses the target instead.
        if (op != null && op.isAttachedToWindow) op.requestFocus() else tv.refocus()
    }

    private fun build() {
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = tv.cardBg()
            setPadding(tv.px(44), tv.px(30), tv.px(44), tv.px(36))
        }
        orb = VoiceOrb(act, tv.accent, tv.sp(1))
        titleView = tv.text("", 38, Color.WHITE, true)
        hintView = tv.text("", 26, tv.muted)
        status = tv.text("", 24, Color.parseColor("#FF4D4D"), true).apply { setPadding(0, tv.px(12), 0, 0) }
        card.addView(orb, LinearLayout.LayoutParams(tv.px(560), tv.px(320)))
        card.addView(titleView); card.addView(hintView); card.addView(status)
        layer = FrameLayout(act).apply {
            visibility = View.GONE
            isClickable = true
            isFocusable = true; isFocusableInTouchMode = true
            setBackgroundColor(Color.parseColor("#B3000000"))
            // -2 is WRAP_CONTENT: the card has a fixed width and is as tall as its content.
            addView(card, FrameLayout.LayoutParams(tv.px(760), -2, Gravity.CENTER))
            // Modal: Voltar fecha, as demais teclas ficam aqui.
            setOnKeyListener { _, code, ev -> if (code == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_DOWN) back() else true }
        }
        // -1 is MATCH_PARENT both ways, so the layer covers the whole of tv.view.
        tv.view.addView(layer, FrameLayout.LayoutParams(-1, -1))
    }

    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

    companion object {
        const val REQ_PERMISSION = 7411
        const val REQ_ACTIVITY = 7412
        private const val LANG = "pt-BR"
        // Shown as the overlay's status text and as the toast after the system activity.
        private const val MISSED = "Não entendi. Tente novamente."
    }
}
