/*
 * Binds a fixed message, so invoking with a layout calls unavailable(layout, msg).
 */
package br.com.elbefen.aurora

import android.widget.LinearLayout

class UnavailableMessage(private val unavailable: (LinearLayout, String) -> Unit, private val msg: String) : (LinearLayout) -> Unit { override fun invoke(it: LinearLayout) { unavailable(it, msg) } }
