package br.com.elbefen.aurora

import android.widget.FrameLayout

/** Verifica, baixa e instala novas versões do app. */
class AppUpdater(private val act: MainActivity, private val base: String, private val root: FrameLayout, private val onClose: () -> Unit) {
    var hasPending = false
        private set
    fun isOpen(): Boolean = false
    fun dismiss(): Boolean = false
    fun onResume() {}
    fun onOpen() {}
}
