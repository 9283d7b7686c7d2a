package br.com.elbefen.aurora

/**
 * Closes the current modal. Same body as m_close_alt.
 */
internal val NativeSettings.m_close_action: () -> Unit get() = { closeModal() }
