/*
 * Getter that returns a callback which ignores its Int and does nothing.
 */
package br.com.elbefen.aurora

internal val channelFocusNoOp: (Int) -> Unit get() = {}
