package br.com.elbefen.aurora

/**
 * OK callback that takes the entered string and discards it.
 */
internal val m_ok_ignore: (String) -> Unit get() = { _ -> }
