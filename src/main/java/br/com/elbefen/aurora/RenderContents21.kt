package br.com.elbefen.aurora

import android.widget.LinearLayout

/**
 * Works like RenderContents11, but always passes the fixed not-yet-available message.
 */
class RenderContents21(private val unavailable: (LinearLayout, String) -> Unit) : (LinearLayout) -> Unit { override fun invoke(it: LinearLayout) { unavailable(it, "As informações detalhadas desta partida ainda não estão disponíveis.") } }
