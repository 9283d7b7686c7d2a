package br.com.elbefen.aurora

/**
 * Empty back handler. Invoking it has no effect on any state.
 */
internal val mdl_on_back: () -> Unit get() = {}
