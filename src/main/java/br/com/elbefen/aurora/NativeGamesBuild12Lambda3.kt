package br.com.elbefen.aurora

/**
 * Always answers false, whatever state the caller is in.
 */
internal object NativeGamesBuild12Lambda3 : () -> Boolean {
    override fun invoke(): Boolean = false
}
