/*
 * Do-nothing callback for when nothing should run after a password step.
 */
package br.com.elbefen.aurora

internal val passwordAfterNoOp: () -> Unit get() = {}
