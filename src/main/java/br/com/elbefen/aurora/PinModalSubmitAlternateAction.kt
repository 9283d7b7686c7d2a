package br.com.elbefen.aurora

/**
 * Alternate submit action. Same body as m_submit_action, calling submit.
 */
internal fun m_submit_alt(m: NativeSettings.PinModal): () -> Unit = { m.submit() }
