/*
 * Do-nothing callback used where a modal's back action needs no work.
 */
package br.com.elbefen.aurora

internal val modalBackNoOp: () -> Unit get() = {}
