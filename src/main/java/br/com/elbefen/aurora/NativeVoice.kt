package br.com.elbefen.aurora

import android.content.Intent

/** Busca por voz (NativeTv.voice). */
class NativeVoice(private val tv: NativeTv) {
    fun listen(title: String, hint: String, onText: (String) -> Unit) {}
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    fun onPermission(granted: Boolean) {}
    /** Tecla de busca do controle: a voz do teclado aberto, ou a busca de canais por voz. */
    fun fromRemote() {}
}
