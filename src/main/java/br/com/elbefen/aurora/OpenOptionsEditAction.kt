/*
 * Opens the options form, first collecting the playlist PIN when checkPin is set.
 */
package br.com.elbefen.aurora

import org.json.JSONObject

internal fun NativeSettings.openOptionsEditAction(checkPin: Boolean, options: JSONObject): () -> Unit = {
        if (checkPin) askPlaylistPin(options) { p -> openForm(options, p) } else openForm(options)
    }
