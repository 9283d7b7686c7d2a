/*
 * PIN OK callback that accepts the entered string and discards it.
 */
package br.com.elbefen.aurora

internal val pinModalOkIgnore: (String) -> Unit get() = { _ -> }
