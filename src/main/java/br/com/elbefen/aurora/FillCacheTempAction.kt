/*
 * Clears the temp cache when an activity is given, emits a settings:cache event, shows a toast,
 * then calls fill().
 */
package br.com.elbefen.aurora

import android.widget.Toast

import org.json.JSONObject

internal fun NativeSettings.fillCacheTempAction(act: MainActivity?): () -> Unit = {
        act?.clearTempCache()
        tv.emit(JSONObject().put("type", "settings:cache"))
        Toast.makeText(a, "Cache limpo.", Toast.LENGTH_LONG).show()
        fill()
    }
