/*
 * Clears the activity's image cache if one is given, shows a long toast, then calls fill().
 */
package br.com.elbefen.aurora

import android.widget.Toast

internal fun NativeSettings.fillCacheImageAction(act: MainActivity?): () -> Unit = {
        act?.clearImageCache()
        Toast.makeText(a, "Cache de fotografias limpo.", Toast.LENGTH_LONG).show()
        fill()
    }
