package br.com.elbefen.aurora

/**
 * Status text is kept while busy. The refresh itself runs in either case.
 */
internal fun m_refresh_action(m: NativeSettings.PinModal): () -> Unit = {
    if (!m.busy) {
        m.status.text = ""
    }
    m.refresh()
}
