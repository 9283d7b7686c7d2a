package br.com.elbefen.aurora

/**
 * Alternate close action. Same body as pinModalCloseAction, calling closeModal.
 */
internal val NativeSettings.pinModalCloseAlternateAction: () -> Unit get() = { closeModal() }
