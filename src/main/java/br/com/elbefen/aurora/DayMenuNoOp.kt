/*
 * Getter that returns a callback with no arguments that does nothing.
 */
package br.com.elbefen.aurora

internal val dayMenuNoOp: () -> Unit get() = {}
