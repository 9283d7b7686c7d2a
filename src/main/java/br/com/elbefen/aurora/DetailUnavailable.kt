package br.com.elbefen.aurora

import android.widget.LinearLayout

/**
 * Works like UnavailableMessage, but always passes the fixed not-yet-available message.
 */
class DetailUnavailable(private val unavailable: (LinearLayout, String) -> Unit) : (LinearLayout) -> Unit { override fun invoke(it: LinearLayout) { unavailable(it, "As informações detalhadas desta partida ainda não estão disponíveis.") } }
