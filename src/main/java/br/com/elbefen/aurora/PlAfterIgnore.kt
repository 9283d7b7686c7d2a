package br.com.elbefen.aurora

/**
 * Takes the passed string and discards it. It has no effect.
 */
internal val fill_pl_ok: (String) -> Unit get() = { _ -> }
