package br.com.elbefen.aurora

/**
 * Delegates to the modal's submit. Same body as pinModalSubmitAlternateAction.
 */
internal fun pinModalSubmitAction(m: NativeSettings.PinModal): () -> Unit = { m.submit() }
