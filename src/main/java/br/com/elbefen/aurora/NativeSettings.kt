package br.com.elbefen.aurora

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.json.JSONObject

/** Seção de configurações. */
class NativeSettings(val tv: NativeTv) {
    val a: Activity get() = tv.activity

    class Panel(val id: String)
    class PRow(val id: String)
    class Modal(val desc: TextView)
    inner class PinModal(val m: Modal, val entry: PinEntry, val status: TextView) {
        var busy = false
        var step = 1
        var first = ""
        fun refresh() {}
        fun submit() {}
        fun setOkLabel(s: String) {}
    }

    val view: View by lazy { android.widget.FrameLayout(a) }
    fun enter() {}
    fun refocus() {}
    fun handleBack(): Boolean = false
    fun onData(o: JSONObject) {}

    fun fill() {}
    fun refreshForm() {}
    fun openPanel(p: Panel) {}
    fun closeModal() {}
    fun put(id: String, value: Any) {}
    fun askPlaylistPin(options: JSONObject, onPin: (String) -> Unit) {}
    fun openConfirm(options: JSONObject, pin: String? = null) {}
    fun openForm(options: JSONObject, pin: String? = null) {}
    fun openSetPassword(after: (() -> Unit)?) {}
    fun openHide(kind: String) {}
    fun hasParental(): Boolean = false
    fun askConfirm(title: String, message: String, ok: String, danger: Boolean, onOk: () -> Unit) {}
    fun closeAll() {}
    fun askPassword(purpose: String, onOk: () -> Unit) {}
    fun mMove(v: View, dr: Int, dc: Int) {}
}
