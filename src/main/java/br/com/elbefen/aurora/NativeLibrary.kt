package br.com.elbefen.aurora

/** Biblioteca: o que foi assistido (NativeTv.library). */
class NativeLibrary(private val tv: NativeTv) {
    val view: android.view.View by lazy { android.widget.FrameLayout(tv.activity) }
    fun enter() {}
    fun refocus() {}
    fun handleBack(): Boolean = false
    fun markReturn() {}
}
