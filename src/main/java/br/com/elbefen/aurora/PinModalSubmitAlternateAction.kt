package br.com.elbefen.aurora

/**
 * Alternate submit action. Same body as pinModalSubmitAction, calling submit.
 */
internal fun pinModalSubmitAlternateAction(m: NativeSettings.PinModal): () -> Unit = { m.submit() }
