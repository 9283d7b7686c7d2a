/*
 * Closes the modal, then saves vl under row.id, as an Int when nm is true.
 */
package br.com.elbefen.aurora

internal fun NativeSettings.panelRowChoiceAction(row: NativeSettings.PRow, nm: Boolean, vl: String): () -> Unit = {
        closeModal()
        put(row.id, if (nm) Integer.parseInt(vl) else vl)
    }
