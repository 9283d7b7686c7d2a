package br.com.elbefen.aurora

/**
 * Takes an Int and discards it. Invoking it does nothing.
 */
internal val build_unit: (Int) -> Unit get() = {}
