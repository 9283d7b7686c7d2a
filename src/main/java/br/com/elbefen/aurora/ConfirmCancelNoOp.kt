/*
 * Supplies a do-nothing callback for a confirm dialog's cancel path.
 */
package br.com.elbefen.aurora

internal val confirmCancelNoOp: () -> Unit get() = {}
