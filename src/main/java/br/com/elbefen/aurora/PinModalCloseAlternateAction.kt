package br.com.elbefen.aurora

/**
 * Alternate close action. Same body as m_close_action, calling closeModal.
 */
internal val NativeSettings.m_close_alt: () -> Unit get() = { closeModal() }
