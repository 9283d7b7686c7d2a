package br.com.elbefen.aurora

/** Biblioteca: o que foi assistido (NativeTv.library). */
class NativeLibrary(private val tv: NativeTv) {
    fun markReturn() {}
}
