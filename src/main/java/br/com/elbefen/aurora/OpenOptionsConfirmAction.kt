/*
 * Opens the options confirm view, asking the playlist PIN first when checkPin is set.
 */
package br.com.elbefen.aurora

import org.json.JSONObject

internal fun NativeSettings.openOptionsConfirmAction(checkPin: Boolean, options: JSONObject): () -> Unit = {
        if (checkPin) askPlaylistPin(options) { p -> openConfirm(options, p) } else openConfirm(options)
    }
