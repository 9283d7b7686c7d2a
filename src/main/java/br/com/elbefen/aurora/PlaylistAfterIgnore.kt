/*
 * Callback that accepts a string result and ignores it.
 */
package br.com.elbefen.aurora

internal val playlistAfterIgnore: (String) -> Unit get() = { _ -> }
