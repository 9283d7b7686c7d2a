package br.com.elbefen.aurora

/**
 * Delegates to the modal's submit. Same body as m_submit_alt.
 */
internal fun m_submit_action(m: NativeSettings.PinModal): () -> Unit = { m.submit() }
