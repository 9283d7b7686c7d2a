/*
 * Clears the status text unless the modal is busy, then refreshes.
 */
package br.com.elbefen.aurora

internal fun pinModalRefreshAction(m: NativeSettings.PinModal): () -> Unit = {
    if (!m.busy) {
        m.status.text = ""
    }
    m.refresh()
}
