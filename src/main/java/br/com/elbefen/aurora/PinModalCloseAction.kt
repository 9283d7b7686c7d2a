package br.com.elbefen.aurora

/**
 * Closes the current modal. Same body as pinModalCloseAlternateAction.
 */
internal val NativeSettings.pinModalCloseAction: () -> Unit get() = { closeModal() }
